/*
 * Binds a Note to a row of the notes list: it shows the author's avatar, name, VIP and level
 * badges, the note text, the quoted chapter and the like and reply counts, then tints the row with
 * the panel's text and background colors. Clicking the row or the reply area opens the note's rel
 * page, and a row click also sends an analytics event; the author block opens a profile page. A
 * like click shows the new state at once and posts a signed request. The main-thread callback then
 * either commits the change to the Note or redraws the row from the unchanged Note. Avatar loads
 * check the view tag so that late bitmaps for a reused row are dropped.
 */
package app.reader.note.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.Quotation;
import com.torbedor.iReader.idea.bean.User;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.view.widget.FixedImageView;
import com.torbedor.net.HttpChannel;

import zalverel.account.BaseLoginTask;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.idea2.UiItem;
import app.plugin.PageRouter;
import app.chm.reader.BaseBookReader;
import app.util2.BitmapUtils;
import zalverel.wonderfulnotes.WonderfulNotesPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteItemHolder extends ItemHolder<UiItem> implements View.OnClickListener {
  /**
   * Count color for the not-liked state. applyColorTheme sets it, and applyLikeChange and
   * refreshLikeOnMain reuse it when they show an unliked note.
   */
  public int normalLikeColor;
  /**
   * Set only by the panel constructor. reportClickEvent reads the local ideas and the book id from
   * it.
   */
  public BaseBookReader readingContext;
  /**
   * Panel font color. Zero means no theme, so the layout's own text colors stay.
   */
  public int textColor;
  /**
   * Panel background color, the source of the dimmed icon tint. Zero turns tinting off.
   */
  public int bgColor;
  /**
   * The Note last bound. It is not cleared when a later bind gets a null or non-Note item.
   */
  public Note cmtItem;

  public View briefInfo;
  public AnimateCircleImageView avatar;
  public TextView nameView;
  public ImageView vipIcon;
  public TextView levelView;
  public TextView dateView;
  public FixedImageView authorIcon;
  public TextView contentView;
  public TextView chapterName; //章节名
  public TextView quotationView;
  public ImageView likeIcon;
  public TextView likeCountView;
  public TextView likeCountPlus;
  public View likeRoot;
  public View replyRoot;
  public TextView replyCount;
  public View divider;
  public View verticalDivider;

  /**
   * Like-request results are posted here so that the Note and the like views change on the main
   * thread.
   */
  public Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * The panel colors are copied only after this() returns. Until then initViews sees textColor and
   * bgColor as 0.
   */
  public NoteItemHolder(Context context, WonderfulNotesPanel notesPanel) {
    this(context, View.inflate(context, R.layout.wonderful_note_item_layout, null));
    if (notesPanel != null) {
      readingContext = notesPanel.getBookContext();
      textColor = notesPanel.getFontColor();
      bgColor = notesPanel.getBgColor();
    }

  }

  public NoteItemHolder(Context context, View rootView) {
    super(context, rootView);
  }

  @Override
  public void initViews(View rootView) {
    rootView.setOnClickListener(this);
    briefInfo = rootView.findViewById(R.id.brief_info);
    briefInfo.setOnClickListener(this);
    avatar = rootView.findViewById(R.id.avatar);
    // On either constructor bgColor is still 0 at this point, so the mask color passed here is 0.
    avatar.setMaskColor(getDimmedAvatarColor());
    avatar.setDefBitmap(R.drawable.icon_photo_cover);
    nameView = rootView.findViewById(R.id.name);
    vipIcon = rootView.findViewById(R.id.vip);
    levelView = rootView.findViewById(R.id.level);
    dateView = rootView.findViewById(R.id.date);
    authorIcon = rootView.findViewById(R.id.is_author);
    contentView = rootView.findViewById(com.kwad.sdk.R.id.content);
    chapterName = rootView.findViewById(R.id.chapter_name);
    quotationView = rootView.findViewById(R.id.quotation);
    replyRoot = rootView.findViewById(R.id.reply_root);
    replyRoot.setOnClickListener(this);
    replyCount = rootView.findViewById(R.id.reply_count);
    likeRoot = rootView.findViewById(R.id.like_root);
    likeRoot.setOnClickListener(this);
    likeIcon = rootView.findViewById(R.id.like_icon);
    likeCountView = rootView.findViewById(R.id.like_count);
    likeCountPlus = rootView.findViewById(R.id.like_count_plus);
    divider = rootView.findViewById(R.id.divider);
    verticalDivider = rootView.findViewById(R.id.vertical_divider);
  }

  @Override
  public void bindData(UiItem item, int position) {
    super.bindData(item, position);
    // On a null or non-Note item every view keeps what the previous bind showed.
    if (item == null || !(item instanceof Note)) {
      return;
    }
    cmtItem = (Note) item;
    User user = cmtItem.getUser();
    if (user != null) {
      loadAvatar(user, avatar);
      nameView.setText(user.getNick());
      if (user.isVip()) {
        vipIcon.setVisibility(View.VISIBLE);
      } else {
        vipIcon.setVisibility(View.GONE);
      }
      // For example, level 5 shows "LV5". A level of 0 or below hides the badge.
      if (user.getLevel() > 0) {
        levelView.setText("LV" + user.getLevel());
        levelView.setVisibility(View.VISIBLE);
      } else {
        levelView.setVisibility(View.GONE);
      }
    } else {
      nameView.setText(null);
      vipIcon.setVisibility(View.GONE);
      levelView.setVisibility(View.GONE);
    }

    // An empty timestamp makes the date INVISIBLE rather than GONE, so its space in the row is
    // kept.
    if (!TextUtils.isEmpty(cmtItem.getTs())) {
      dateView.setText(cmtItem.getTs());
      dateView.setVisibility(View.VISIBLE);
    } else {
      dateView.setVisibility(View.INVISIBLE);
    }

    if (cmtItem.isAuthor()) {
      authorIcon.setVisibility(View.VISIBLE);
    } else {
      authorIcon.setVisibility(View.INVISIBLE);
    }

    // The preformatted remark takes precedence over the raw content when it is present.
    contentView.setText(cmtItem.remarkFormat == null ? cmtItem.getContent() : cmtItem.remarkFormat);
    if (cmtItem.getExt() != null && cmtItem.getExt().getQuotation() != null) {
      Quotation quotation = cmtItem.getExt().getQuotation();
      // The chapter name is wrapped by the book_brackets format string. The text is cleared when
      // there is no quotation, because the view may be reused.
      chapterName.setText(String.format(context.getResources().getString(R.string.book_brackets), quotation.getChapterName()));
      quotationView.setText(quotation.getSummary());
    } else {
      chapterName.setText(null);
      quotationView.setText(null);
    }

    // The liked state shows the pressed icon and the accent count color. Otherwise it shows the
    // plain icon and the secondary color.
    if (cmtItem.isLiked()) {
      likeIcon.setImageResource(R.drawable.up_press);
      likeCountView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
    } else {
      likeIcon.setImageResource(R.drawable.unlike);
      likeCountView.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
    }
    // Counts of zero or less hide the count instead of showing 0.
    if (cmtItem.getLikeNum() > 0) {
      likeCountView.setText(Util.getFormatNum(cmtItem.getLikeNum()));
      likeCountView.setVisibility(View.VISIBLE);
    } else {
      likeCountView.setVisibility(View.GONE);
    }
    if (cmtItem.getReplyNum() > 0) {
      replyCount.setText(Util.getFormatNum(cmtItem.getReplyNum()));
      replyCount.setVisibility(View.VISIBLE);
    } else {
      replyCount.setVisibility(View.GONE);
    }
    // Runs last, so that when textColor is set its medium color replaces the like count color
    // chosen above.
    applyColorTheme();
  }

  @Override
  public void applyColorTheme() {
    int textColor = this.textColor;
    if (textColor != 0) {
      // The alpha is read with an unsigned shift, giving a value from 0 to 255, and each shade
      // keeps the RGB with a scaled alpha. For textColor 0xFF333333 the shades are 25 (10%), 178
      // (70%) and 127 (50%), giving 0x19333333, 0xB2333333 and 0x7F333333.
      int alpha = (textColor >>> 24);
      int shownAlpha1 = (int) (alpha * 0.1f);
      int faintColor = (shownAlpha1 << 24) + (textColor & 0x00FFFFFF);

      int shownAlpha2 = (int) (alpha * 0.7f);
      int mediumColor = (shownAlpha2 << 24) + (textColor & 0x00FFFFFF);

      int shownAlpha3 = (int) (alpha * 0.5f);
      int intermediateColor = (shownAlpha3 << 24) + (textColor & 0x00FFFFFF);

      nameView.setTextColor(mediumColor);
      dateView.setTextColor(intermediateColor);
      contentView.setTextColor(this.textColor);
      chapterName.setTextColor(mediumColor);
      quotationView.setTextColor(intermediateColor);
      replyCount.setTextColor(mediumColor);
      likeCountView.setTextColor(mediumColor);
      divider.setBackgroundColor(faintColor);
      verticalDivider.setBackgroundColor(faintColor);
      normalLikeColor = mediumColor;
    } else {
      // With no theme the like color is whatever the count shows now, which after bindData is the
      // accent or the secondary color.
      normalLikeColor = likeCountView.getCurrentTextColor();
    }
    int dimmedAvatarColor = getDimmedAvatarColor();
    // The VIP icon, the author icon and the level badge's background and text are tinted only when
    // the background color is nonzero.
    if (dimmedAvatarColor != 0) {
      vipIcon.setColorFilter(dimmedAvatarColor);
      authorIcon.setColorFilter(dimmedAvatarColor);
      Drawable bg = levelView.getBackground();
      if (bg != null) {
        bg.setColorFilter(dimmedAvatarColor, PorterDuff.Mode.SRC_ATOP);
        // The tinted drawable is set back so the badge background shows the new filter.
        levelView.setBackgroundDrawable(bg);
      }
      // The filter on the text paint tints the level text itself, not only its background.
      levelView.getPaint().setColorFilter(new PorterDuffColorFilter(dimmedAvatarColor, PorterDuff.Mode.SRC_ATOP));
    }
  }

  /**
   * Keeps the background RGB at 30% of its alpha. For example, 0xFFFFFFFF gives alpha 76 (0x4C),
   * so the result is 0x4CFFFFFF. A zero background returns 0, which callers treat as no tint.
   */
  private int getDimmedAvatarColor() {
    int dimmedAvatarColor = bgColor;
    if (dimmedAvatarColor != 0) {
      final float AVATAR_DISPLAY_ALPHA = 0.3f;
      int alpha = (int) ((dimmedAvatarColor >>> 24) * AVATAR_DISPLAY_ALPHA);
      dimmedAvatarColor = (alpha << 24) + (dimmedAvatarColor & 0x00FFFFFF);
    }
    return dimmedAvatarColor;
  }

  @Override
  public void onClick(View v) {
    // Only a row click reports the analytics event. A click on the reply area opens the same page
    // without one.
    if (v == rootView) {
      openNoteDetail();
      reportClickEvent();
    } else if (v == briefInfo) {
      openUserProfile();
    } else if (v == likeRoot) {
      handleLikeClick();
    } else if (v == replyRoot) {
      openNoteDetail();
    }
  }

  private void handleLikeClick() {
    // A network type of -1 is treated as offline. The toast matches the intended action, and
    // neither the view nor the Note changes.
    if (cmtItem != null && DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
      if (cmtItem.isLiked()) {
        PluginRely.showToast(R.string.detail_vote_cancel_fail);
      } else {
        PluginRely.showToast(R.string.detail_vote_fail);
      }
      return;
    }

    // Only notes with a circle can be liked, because the circle id is a required request
    // parameter.
    if (cmtItem != null && cmtItem.getCircle() != null) {
      applyLikeChange();
      sendLikeRequest();
    }
  }

  private void applyLikeChange() {
    // Stays disabled until the HTTP callback turns it back on, so no second request starts while
    // one is pending.
    likeRoot.setClickable(false);
    // Shows the opposite of the Note's current state. For example, an unliked note with 12 likes
    // shows 13, and the Note is only updated after the server reports success.
    if (cmtItem.isLiked()) {
      likeIcon.setImageResource(R.drawable.unlike);
      likeCountView.setTextColor(normalLikeColor);
      likeCountView.setText(Util.getFormatNum(cmtItem.getLikeNum() - 1));
    } else {
      likeCountPlus.setVisibility(View.VISIBLE);
      likeCountView.setVisibility(View.VISIBLE);
      likeCountView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
      likeCountView.setText(Util.getFormatNum(cmtItem.getLikeNum() + 1));
      likeIcon.setImageResource(R.drawable.up_press);
      // The "+1" label rises 20dp and fades out over 300 ms.
      int offset = Util.dipToPixel2(APP.getAppContext(), 20);
      ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
      anim.setDuration(300);
      anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          // At an animated value of 0.5, the label sits half the offset up and is at half opacity.
          likeCountPlus.setTranslationY(-offset * ((float) (animation.getAnimatedValue())));
          likeCountPlus.setAlpha(1 - ((float) (animation.getAnimatedValue())));
        }
      });
      anim.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          // Hidden again at the end, ready for the next like.
          likeCountPlus.setVisibility(View.INVISIBLE);
        }
      });
      anim.start();
    }
  }

  private void sendLikeRequest() {
    if (cmtItem.getCircle() != null) {
      // The circle id and the note id are signed by BaseLoginTask before they are posted.
      Map<String, String> map = new HashMap<>();
      map.put("circleId", cmtItem.getCircle().getId());
      map.put("topicId", cmtItem.getId() + "");
      BaseLoginTask.signParams(map);
      HttpChannel httpChannel = new HttpChannel();
      //添加http任务的回调监听
      httpChannel.setHttpEventListener(new HttpEventCallback() {
        @Override
        public void onHttpEvent(HttpRequest request, int msgID, final Object msgValue) {
          // Runs on every callback event, before the message type is checked.
          likeRoot.setClickable(true);
          if (msgID == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
            //请求完成
            if (msgValue != null) {
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  try {
                    JSONObject jo = new JSONObject((String) msgValue);
                    // optInt returns 0 when "code" is missing, so such a response counts as
                    // success, while any nonzero code triggers the redraw.
                    if (jo.optInt("code") == 0) {
                      // success
                      toggleLikeOnMain();
                    } else {
                      // fail
                      refreshLikeOnMain();
                    }
                  } catch (JSONException e) {
                    LOG.e(e);
                    // A body that is not valid JSON is handled like a server failure.
                    refreshLikeOnMain();
                  }
                }
              });
            }
          } else if (msgID == PluginRely.HTTP_EVENT_ON_ERROR) {
            //请求失败
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                refreshLikeOnMain();
              }
            });
          }
        }
      });
      // The URL is built without a signature, because the signature is already in the posted
      // parameters.
      String url = URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA);
      httpChannel.post(url, map);
    }
  }

  /**
   * Commits the change to the Note after success. The views already show it from applyLikeChange,
   * so only the Note and a toast change here.
   */
  private void toggleLikeOnMain() {
    boolean isLiked = cmtItem.isLiked();
    if (isLiked) {
      cmtItem.setLiked(false);
      APP.showToast(R.string.detail_vote_cancel_success);
      cmtItem.setLikeNum(cmtItem.getLikeNum() - 1);
    } else {
      cmtItem.setLiked(true);
      APP.showToast(R.string.detail_vote_success);
      cmtItem.setLikeNum(cmtItem.getLikeNum() + 1);
    }
  }

  /**
   * Redraws the like views from the unchanged Note. A Note that is still liked means an unlike
   * failed, so the cancel-failure toast is shown; otherwise the like-failure toast is shown.
   */
  private void refreshLikeOnMain() {
    likeCountView.setText(Util.getFormatNum(cmtItem.getLikeNum()));
    boolean isLiked = cmtItem.isLiked();
    if (isLiked) {
      likeIcon.setImageResource(R.drawable.up_press);
      likeCountView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
      APP.showToast(R.string.detail_vote_cancel_fail);
    } else {
      likeIcon.setImageResource(R.drawable.unlike);
      likeCountView.setTextColor(normalLikeColor);
      APP.showToast(R.string.detail_vote_fail);
    }
  }

  private void openNoteDetail() {
    if (cmtItem != null && context != null && context instanceof Activity) {
      String rel = cmtItem.getRel();
      // The note's rel value is opened as a web page through the router, which needs an Activity
      // context.
      PageRouter.openUrlWebOption((Activity) context, rel, null, -1, true);
    }
  }

  private void reportClickEvent() {
    // Traced: with position 5 and 2 local ideas, resPos is 5 - 2 - 1 = 2 and blockPos is 3. With
    // no local ideas, resPos is 4 and blockPos is 0.
    ArrayList<LocalIdeaBean> ideaList = readingContext.getLocalIdeas();
    int resPos = position;
    int blockPos = 0;
    if (ideaList != null && ideaList.size() != 0) {
      resPos = resPos - ideaList.size();
    }
    resPos = resPos - 1;
    if (ideaList != null && ideaList.size() != 0) {
      blockPos = ideaList.size() + 1;
    }
    ArrayMap<String, String> argsMap = new ArrayMap<>();
    argsMap.put("page_type", "read_note");
    argsMap.put("page_name", "阅读页目录想法");
    argsMap.put("page_key", String.valueOf(readingContext.getBookItem().mBookID));
    argsMap.put("cli_res_type", "note");
    argsMap.put("cli_res_name", "");
    argsMap.put("cli_res_id", String.valueOf(cmtItem.getId()));
    argsMap.put("cli_res_pos", String.valueOf(resPos));
    argsMap.put("block_type", "note");
    argsMap.put("block_name", "精彩想法");
    // A note without a circle reports an empty block id.
    argsMap.put("block_id", cmtItem.getCircle() != null ? cmtItem.getCircle().getId() : "");
    argsMap.put("block_pos", String.valueOf(blockPos));
    BEvent.clickEvent(argsMap, true, null);
  }

  /**
   * Opens the PersonalFragment page of the book-detail plugin, passing the author's name, avatar
   * and avatar frame in the Bundle.
   */
  private void openUserProfile() {
    if (cmtItem != null && context != null && context instanceof Activity && cmtItem.getUser() != null) {
      Bundle b = new Bundle();
      b.putString("userName", cmtItem.getUser().getName());
      b.putString("userIcon", cmtItem.getUser().getAvatar());
      b.putString("avatarFrame", cmtItem.getUser().getAvatarFrame());
      String userUrl = PageRouter.buildPluginUrl("pluginwebdiff_bookdetail") + "/PersonalFragment";
      PageRouter.openUrlWebOption((Activity) context, userUrl, b, -1, true);
    }
  }

  /**
   * Checks the cache first and otherwise starts an async load. The view tag holds the expected
   * file path, and a response is applied only when its cache key matches that tag. A reused row
   * rebound to another user therefore ignores the older bitmap, and load errors leave the view as
   * it is.
   */
  private void loadAvatar(User cmt, AnimateCircleImageView iv) {
    if (!TextUtils.isEmpty(cmt.getAvatarFrame())) {
      iv.setFrame(cmt.getAvatarFrame());
    }
    // Clears the bitmap so that a reused row does not show the previous user's avatar while the
    // new one loads.
    iv.setImageBitmap(null, false);
    final String filePath = PluginRely.getDownloadFullIconPathHashCode(cmt.getAvatar());
    Bitmap cache = VolleyLoader.getInstance().getCachedBitmap(filePath);
    final AnimateCircleImageView finalIv = iv;
    if (BitmapUtils.isBitmapInvalid(cache)) {
      finalIv.setTag(filePath);
      VolleyLoader.getInstance().get(cmt.getAvatar(), filePath, new ImageListener() {
        @Override
        public void onErrorResponse(ErrorVolley error) {
        }

        @Override
        public void onResponse(ImageContainer response, boolean isImmediate) {
          Object tag = finalIv.getTag();
          if (tag != null && tag instanceof String) {
            String tagName = (String) tag;
            String name = response.mCacheKey;
            if (name.equals(tagName)) {
              if (BitmapUtils.isBitmapInvalid(response.mBitmap)) {
                // An invalid bitmap in the response leaves the view empty.
                return;
              }
              finalIv.setImageBitmap(response.mBitmap, true);
            }
          }
        }
      });
    } else {
      // Setting the tag on a cache hit as well makes any older pending load for this view fail the
      // tag check.
      iv.setTag(filePath);
      iv.setImageBitmap(cache, false);
    }
  }
}
