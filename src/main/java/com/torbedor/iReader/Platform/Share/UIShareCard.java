/*
 * Builds a bottom dialog that turns a highlighted passage into a shareable card image. A comment
 * share instead skips the dialog and opens the share sheet directly. The constructor inflates the
 * layout, copies the argument Bundle into fields and builds the page views: four card styles for
 * ideas, or one page for a comment. Each page is bound to account info, idea text, digest, book
 * info and a QR code, and the cover is then loaded from cache or downloaded and painted into every
 * page. Tapping share builds a fresh off-screen page for the current style and hands it, wrapped
 * in a MessageReqNote, to UIShare. Public notes are checked by the server before the dialog
 * appears, and the result decides whether the idea text is shown.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelor.cata.bkyd.R;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.SharePageView;
import com.torbedor.iReader.View.box.NightShadowImageView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DashTextView;
import com.torbedor.iReader.ui.view.MultiShapeView;
import com.torbedor.iReader.ui.view.StarView;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.account.BaseLoginTask;
import app.file2.ShareStyleDrawable;
import app.util2.BitmapUtils;
import app.util2.QrCodeBitmaps;
import app.util2.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements the tab host interface so the tab strip can move the pager through scrollToPage. The
 * pager's page listener calls tabView.selectTab, so both selections stay in step whichever one the
 * user touches.
 */
public class UIShareCard extends Dialog implements ShareTabView.ShareTabHostInterface {
    /**
     * Keys for the arguments Bundle. createArguments writes them, readArguments and the share
     * button read them, and the whole Bundle is also passed to ShareUtil.getReqFromBundle.
     */
    public static final String imagePathKey = "ImagePath";
    public static final String bookUrlKey = "BookUrl";
    public static final String bookNameKey = "BookName";
    public static final String authorKey = "Author";
    public static final String digestKey = "Digest";
    public static final String ideaTypeKey = "IdeaType";
    public static final String imageUrlKey = "ImageUrl";
    public static final String bookIdKey = "BookId";
    public static final String ideaKey = "Idea";
    public static final String voteNumKey = "VoteNum";
    public static final String titleKey = "Title";
    public static final String chapterIdKey = "ChapterId";
    /**
     * Used by drawQrCode both as a dip amount for the QR padding and as a raw pixel count taken
     * off the right padding.
     */
    public static final int unitValue = 1;
    /**
     * Created by the first buildQrBitmap call and returned as-is afterwards, so every page and
     * every share page gets the same bitmap.
     */
    public Bitmap qrBitmap;
    /**
     * gravity and windowAnimation are fixed in the constructor and applied to the window the first
     * time show() runs.
     */
    public int pageIndex, gravity, windowAnimation;
    public TextView cancelButton, shareButton;
    /**
     * noteContent keeps a public note's original text while idea stays blank until the server
     * check passes. shareImageUrl is the JPEG target returned by buildShareRequest, rewritten if
     * the cover arrives later.
     */
    public String bookId, idea, imagePath, digest, bookName, author, imageUrl, shareImageUrl, noteContent;
    /**
     * HTML-parsed form of idea; bindIdeaText prefers it over the plain string whenever it is
     * non-null.
     */
    public CharSequence ideaSpanned;
    public List<View> pages;
    public LinearLayout buttonLayout;
    public ViewPager viewPager;
    public FrameLayout rootLayout;
    public UIShare.OnShareListener callback;
    public ShareContentType contentType;
    public Bundle arguments;
    public ShareAdapter adapter;
    /**
     * checking is true only while the note-check request is outstanding and blocks the share
     * button. checkStarted stays true after a successful check, so the next show() displays the
     * dialog instead of starting another request.
     */
    public boolean coverLoaded = true, publicNote = false, nightMode, checking = false, checkStarted = false;
    public ShareTabView tabView;
    public SharePageView sharePageView;
    public int ideaType;
    public Activity activity;

    /**
     * The fields must be assigned before initViews, because readArguments, bindPage and
     * getPageViews all read contentType and arguments.
     */
    public UIShareCard(Activity context, int pageIndex, UIShare.OnShareListener callback, Bundle bundle, ShareContentType contentType) {
        super(context, R.style.DialogYesDimEnabled);
        activity = context;
        windowAnimation = R.style.Animation_menuAnim;
        gravity = Gravity.BOTTOM;
        this.pageIndex = pageIndex;
        this.callback = callback;
        arguments = bundle;
        this.contentType = contentType;
        initViews(context);
    }

    /**
     * Input handled by the dialog's window does not reach the activity, so this forwards it and
     * keeps the activity's onUserInteraction hook informed while the card is open.
     */
    private void notifyUserInteraction() {
        activity.onUserInteraction();
    }

    private void setupListeners() {
        tabView.setOnTabClickListener(this);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics only; the same page fields are reused by every event in this class,
                // with the block name telling the card dialog apart from the share sheet.
                EventMapData mapData = new EventMapData();
                mapData.page_type = "reading";
                mapData.page_name = bookName;
                mapData.page_key = bookId;
                mapData.cli_res_type = "cancel_share";
                mapData.block_type = "window";
                mapData.block_name = "划线主题弹窗";
                Util.clickEvent(mapData);
                UIShareCard.this.dismiss();
                // Releases the Share singleton's state together with closing the card.
                Share.getInstance().recycle();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventMapData mapData = new EventMapData();
                mapData.page_type = "reading";
                mapData.page_name = bookName;
                mapData.page_key = bookId;
                mapData.cli_res_type = "card_share";
                mapData.block_type = "window";
                mapData.block_name = "划线主题弹窗";
                Util.clickEvent(mapData);
                // Refuses to share while the public-note check runs, because idea and the cards
                // are only rebound once the result arrives.
                if (checking) {
                    APP.showToast(R.string.share_note_is_checking);
                    return;
                }
                UIShare uiShare = new UIShare(activity);
                // The off-screen page is built for the pager's current style. Here the view
                // argument is null, whereas the comment path in show() passes the first page.
                uiShare.setShareData(null, buildShareRequest());
                uiShare.show();
                // This listener only records analytics, and on a completed share dismisses the
                // card. Cancelling the share sheet leaves the card open.
                uiShare.setOnShareListener(new UIShare.OnShareListener() {
                    @Override
                    public void onCancel() {
                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "reading";
                        mapData.page_name = bookName;
                        mapData.page_key = bookId;
                        mapData.cli_res_type = "cancel_share";
                        mapData.block_type = "window";
                        mapData.block_name = "分享弹窗";
                        Util.clickEvent(mapData);
                    }

                    @Override
                    public void onShare(int platformId) {
                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "reading";
                        mapData.page_name = bookName;
                        mapData.page_key = bookId;
                        mapData.cli_res_type = "share";
                        mapData.block_type = "window";
                        mapData.block_name = "分享弹窗";

                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("share_type", ShareUtil.getShareType(platformId));
                        mapData.ext = map;
                        Util.clickEvent(mapData);
                        UIShareCard.this.dismiss();
                    }
                });
                // For idea shares readArguments always blanks idea, and only a passed public-note
                // check restores it. So "type" here is "xiangfa" only after a passed check, and
                // "shuzhai" otherwise.
                ArrayMap<String, String> events = new ArrayMap<>();
                final String chapterId = arguments.getString(UIShareCard.chapterIdKey);
                events.put("bid", TextUtils.isEmpty(bookId) ? "" : bookId);
                events.put("cid", TextUtils.isEmpty(chapterId) ? "" : chapterId);
                if (contentType != null && contentType == ShareContentType.SHARE_TYPE_COMMENT) {
                    events.put("type", "pic");
                } else {
                    events.put("type", TextUtils.isEmpty(idea) ? "shuzhai" : "xiangfa");
                }
                // The pager index doubles as the template id: 0 to 3 for ideas, always 0 for the
                // single comment page.
                events.put("tpl_id", String.valueOf(viewPager.getCurrentItem()));
                BEvent.event("cpl_share", events);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                EventMapData mapData = new EventMapData();
                mapData.page_type = "reading";
                mapData.page_name = bookName;
                mapData.page_key = bookId;
                mapData.cli_res_type = "line_theme";
                mapData.cli_res_id = String.valueOf(position);
                mapData.cli_res_name = "style-" + position;
                Util.clickEvent(mapData);
                // Keeps the tab highlight in step with swipes. The reverse direction goes through
                // scrollToPage.
                UIShareCard.this.tabView.selectTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Called from the cover download callback with (true, false), from downloadCover with a cached
     * file with (false, false), and from buildShareRequest with (false, true). The work is posted
     * to the UI thread because the download callback may arrive on another thread.
     */
    private void loadCoverBitmap(final boolean saveImage, final boolean refresh) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // coverLoaded ends up false whenever the real cover could not be decoded and the
                // default drawable is used instead.
                coverLoaded = true;
                Bitmap bitmap = VolleyLoader.getInstance().get(imagePath, 0, 0);
                if (bitmap == null) {
                    coverLoaded = false;
                    bitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.img_book_cover_default);
                }
                // refresh is true only from buildShareRequest, where the pager pages already have
                // their cover and just the new share page needs it.
                if (!refresh) {
                    for (int index = 0, count = pages.size(); index < count; index++) {
                        // Each page is a SharePageView whose layout must contain id_book as a
                        // MultiShapeView, or this cast fails.
                        MultiShapeView img = (MultiShapeView) pages.get(index).findViewById(R.id.id_book);
                        img.setImageBitmap(bitmap);
                        applyBlurBackground(((SharePageView) pages.get(index)).getBackground(), imagePath, index);
                    }
                }
                if (sharePageView != null) {
                    ((MultiShapeView) sharePageView.findViewById(R.id.id_book)).setImageBitmap(bitmap);
                    applyBlurBackground(sharePageView.getBackground(), imagePath, viewPager.getCurrentItem());
                    // When the download finishes after the user already tapped share, this
                    // re-captures the share page with the real cover and overwrites the JPEG at
                    // shareImageUrl.
                    if (saveImage && !TextUtils.isEmpty(shareImageUrl)) {
                        BitmapUtils.saveJpegDefault(BitmapUtils.captureViewAfterMeasure(sharePageView), shareImageUrl);
                    }
                }
            }
        });
    }

    /**
     * Only the style at index 2 uses a blurred cover background. The single comment page is
     * configured as position 2, and comment shares always qualify. The bitmap is reloaded here and
     * falls back to a different default image than loadCoverBitmap uses. The blur runs on the
     * caller's thread and only the drawable update is posted.
     */
    private void applyBlurBackground(final ShareStyleDrawable drawable, String imagePath, int index) {
        if (index == 2 || contentType == ShareContentType.SHARE_TYPE_COMMENT) {
            Bitmap bitmap = VolleyLoader.getInstance().get(imagePath, 0, 0);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.share_book_default_cover_icon);
            }
            final Bitmap blurBitamp = ImageBlur.blurBitmap(bitmap, 30, 40, 5);
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (drawable != null && blurBitamp != null) {
                        drawable.setContentBitmap(blurBitamp);
                    }
                }

            });
        }
    }

    /**
     * inner is true only for style 3 in day mode; it is computed here and passed on to drawQrCode.
     */
    private void bindQrCode(SharePageView pageView, int position) {
        if (pageView != null) {
            boolean day = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            boolean inner = day && position == 3;
            drawQrCode((ImageView) pageView.findViewById(R.id.id_iv_qr_code), position, inner);
        }
    }

    /**
     * Rebinds every pager page with the current field values, which matters after a note check
     * changes idea.
     */
    private void rebuildPages(boolean need_to_download_cover) {
        if (TextUtils.isEmpty(imagePath)) {
            // The same cache-path formula as in downloadCover, so both methods point at one cover
            // file.
            imagePath = PATH.getCacheDir() + imageUrl.hashCode();
        }
        for (int i = 0; i < pages.size(); i++) {
            bindPage((SharePageView) pages.get(i), nightMode, i);
        }
    }

    /**
     * Clearing checkStarted means a later show() would send the check again. The card itself is
     * closed if it was already visible.
     */
    private void showCheckFailed() {
        checkStarted = false;
        APP.hideProgressDialog();
        PluginRely.showToast(R.string.share_note_check_fail);
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * A body value of 1 means the note passed, and only then is the text restored from
     * noteContent. Any other value leaves idea empty, so bindIdeaText hides the idea block. The
     * final show() passes the public-note gate because checkStarted is still true, so it reaches
     * super.show().
     */
    private void showCheckedResult(final int checkedCode) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean checkResult = checkedCode == 1;
                idea = checkResult ? noteContent : "";
                if (!StringUtils.isNullString(idea)) {
                    ideaSpanned = ZyEditorHelper.fromHtml(idea);
                }
                rebuildPages(false);
                adapter.notifyDataSetChanged();
                if (!checkResult) {
                    APP.showToast(R.string.share_note_check_not_pass);
                }
                UIShareCard.this.show();
            }
        });
    }

    /**
     * An empty idea hides the whole idea block. Style 3 additionally gets about 6.6 dp of bottom
     * padding under the text.
     */
    private void bindIdeaText(SharePageView pageView, int position) {
        if (pageView != null) {
            TextView ideaText = (DashTextView) pageView.findViewById(R.id.id_book_idea);
            if (StringUtils.isNullString(idea)) {
                pageView.ideaLayout.setVisibility(View.GONE);
            } else {
                if (null == ideaSpanned) {
                    ideaText.setText(idea);
                } else {
                    ideaText.setText(SpannableStringBuilder.valueOf(ideaSpanned));
                }

                if (position == 3) {
                    ideaText.setPadding(0, 0, 0, Util.dipToPixel(getContext(), 6.6f));
                }

                pageView.ideaLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Comments show a star rating out of 5 in place of the user header. The digest view shown here
     * is decided again by bindDigest, which bindPage calls afterwards.
     */
    private void bindVoteScore(SharePageView pageView, int score) {
        if (pageView != null) {
            pageView.userInfoLayout.setVisibility(View.GONE);
            pageView.digestView.setVisibility(View.VISIBLE);
            ((StarView) pageView.findViewById(R.id.id_share_comment)).setScore(5.0f, score);
        }
    }

    /**
     * Used for idea shares. Hiding the digest here is likewise overridden by bindDigest, which
     * runs later in bindPage.
     */
    private void bindUserInfo(SharePageView pageView, String iconUrl, String nickName, String time) {
        if (pageView != null) {
            pageView.digestView.setVisibility(View.GONE);
            pageView.userInfoLayout.setVisibility(View.VISIBLE);
            Util.setCover((MultiShapeView) pageView.findViewById(R.id.id_user_cover), iconUrl);
            ((TextView) pageView.findViewById(R.id.id_user_name)).setText(nickName);
            ((TextView) pageView.findViewById(R.id.id_share_time)).setText(time);
        }
    }

    /**
     * An empty digest hides the view; otherwise the text is shown as given.
     */
    private void bindDigest(SharePageView pageView, String digest) {
        if (pageView != null) {
            if (!TextUtils.isEmpty(digest)) {
                pageView.digestView.setVisibility(View.VISIBLE);
                pageView.digestView.setText(digest);
            } else {
                pageView.digestView.setVisibility(View.GONE);
            }
        }
    }

    private void bindBookInfo(SharePageView pageView, String bookName, String author) {
        if (pageView != null) {
            ((TextView) pageView.findViewById(R.id.id_book_name)).setText(bookName);
            ((TextView) pageView.findViewById(R.id.id_book_author)).setText(author);
        }
    }

    /**
     * With an empty bookId or "0" the QR encodes the base URL alone. Otherwise it adds the share
     * path for the book, the user name and the device id. The cache path comes from the URL's hash
     * with a "_dr" suffix. Padding is 1 dip on three sides and 1 dip minus one pixel on the right.
     * If 1 dip converts to 3 px, the padding is 3, 3, 2, 3.
     */
    private void drawQrCode(ImageView iv_QrCode, int index, boolean inner) {
        StringBuilder sb = new StringBuilder(URL.URL_SHARE_BASE);
        if (!TextUtils.isEmpty(bookId) && !bookId.equals("0")) {
            sb.append("/share/").append(bookId)
                    .append("?shareUsr=").append(Account.getInstance().getUserName())
                    .append("&isCode=1")
                    .append("&logCa=share_show")
                    .append("&p2=").append(Device.deviceId);
        }

        String url = sb.toString();
        String cache = PATH.getCacheDir() + url.hashCode() + "_dr";
        int padding = Util.dipToPixel(getContext(), unitValue);
        iv_QrCode.setPadding(padding, padding, padding - unitValue, padding);
        iv_QrCode.setBackgroundColor(getContext().getResources().getColor(R.color.fcfcfc));
        iv_QrCode.setImageBitmap(buildQrBitmap(url, cache, index));
    }

    /**
     * bindDigest runs after the header binders so its visibility decision is the final one.
     */
    private void bindPage(SharePageView pageView, boolean nightMode, int index) {
        if (pageView == null) return;
        if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
            bindVoteScore(pageView, arguments.getInt(voteNumKey));
        } else {
            // The display name falls back from nickname to user name to a fixed default. Its
            // suffix depends on whether idea is empty, so idea shares without a passed check get
            // the excerpt wording.
            String name = (TextUtils.isEmpty(Account.getInstance().getNickName()) ? TextUtils.isEmpty(Account
                    .getInstance().getUserName()) ? "我" :
                    Account.getInstance().getUserName() : Account
                    .getInstance().getNickName()) + (TextUtils.isEmpty(idea) ? "的摘录" : "的读书手札");
            // The date comes from the DRM server time rather than the device clock.
            bindUserInfo(pageView, Account.getInstance().getIconUrl(), name,
                    Util.getDateStr(new Date(DRMHelper.getServerTime())));
        }
        bindIdeaText(pageView, index);
        bindDigest(pageView, digest);
        bindBookInfo(pageView, bookName, author);
        bindQrCode(pageView, index);
    }

    /**
     * Builds a 50 dp square QR code with the lowest error-correction level. Any Throwable is
     * logged and leaves qrBitmap null, so the next call tries again. Once built, later url and
     * cachePath arguments have no effect.
     */
    private Bitmap buildQrBitmap(String url, String cachePath, int index) {
        if (null == qrBitmap) {
            try {
                int qrWidth = Util.dipToPixel(getContext(), 50);
                qrBitmap = QrCodeBitmaps.createQrBitmap(url, qrWidth, qrWidth,
                        getContext().getResources().getColor(R.color.fcfcfc),
                        getContext().getResources().getColor(R.color.item_h1_text_color),
                        null, cachePath, ErrorCorrectionLevel.L);
            } catch (Throwable throwable) {
                LOG.e(throwable);
            }
        }
        return qrBitmap;
    }

    /**
     * The note text is signed and posted as a form-encoded body. Every callback event clears
     * checking, even events that do not end the check. A "code" other than 0, a non-string finish
     * or an HTTP error all count as a failed check. A "code" of 0 passes the integer "body" to
     * showCheckedResult.
     */
    private void requestNoteCheck() {
        checking = true;
        checkStarted = true;
        String url = URL.appendURLParam(URL.URL_SHARE_NOTE_CHECK);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("content", noteContent);
        BaseLoginTask.signParams(params);
        PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int tag, Object resType, Object... args) {
                checking = false;
                switch (tag) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        if (resType != null && resType instanceof String) {
                            JSONObject result = JSON.parseObject((String) resType);
                            if (result != null) {
                                int errorCode = result.getIntValue("code");
                                if (errorCode != 0) {
                                    showCheckFailed();
                                } else {
                                    int checkResult = result.getIntValue("body");
                                    showCheckedResult(checkResult);
                                }
                            }
                        } else {
                            showCheckFailed();
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        showCheckFailed();
                        break;
                }
            }
        };
        try {
            // The checked exception comes from the post call; if it is thrown, the check is
            // treated as failed.
            PluginRely.postUrlString(false, url, httpListener, null, buildQueryString(params));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
            showCheckFailed();
        }
    }

    /**
     * Missing keys give null strings and 0 ints. Idea shares always blank idea. Only ideaType 2
     * keeps the text in noteContent and marks the note public. With ideaType 1, for example, the
     * cards show no idea and show() gives the private-note toast once. Comment shares keep idea
     * and parse it as HTML.
     */
    private void readArguments() {
        bookId = arguments.getString(bookIdKey);
        idea = arguments.getString(ideaKey);
        imagePath = arguments.getString(imagePathKey);
        digest = arguments.getString(digestKey);
        bookName = arguments.getString(bookNameKey);
        imageUrl = arguments.getString(imageUrlKey);
        author = arguments.getString(authorKey);
        ideaType = arguments.getInt(ideaTypeKey);
        if (ShareContentType.SHARE_TYPE_IDEA == contentType) {
            if (2 == ideaType) {
                // 公开笔记分享前需要服务端检测
                noteContent = idea;
                publicNote = true;
            }
            idea = "";
        } else if (ShareContentType.SHARE_TYPE_COMMENT == contentType) {
            if (!StringUtils.isNullString(idea)) {
                ideaSpanned = ZyEditorHelper.fromHtml(idea);
            }
        }
    }

    /**
     * Steps the pager one item at a time toward the target. From 0 to 3, offset is 3 and the pager
     * moves to 1, 2 and then 3. With at most four pages, current % 4 equals current.
     */
    @Override
    public void scrollToPage(int position) {
        int offset = position - viewPager.getCurrentItem() % 4;
        for (int i = 0, size = offset > 0 ? offset : -offset; i < size; i++) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + (offset > 0 ? 1 : -1));
        }
    }

    private void initViews(Context context) {

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.share_card, null);
        setContentView(frameLayout);
        rootLayout = frameLayout;
        buttonLayout = (LinearLayout) frameLayout.findViewById(R.id.share_btn_layout);
        tabView = (ShareTabView) frameLayout.findViewById(R.id.share_book_tabhost);
        cancelButton = (TextView) frameLayout.findViewById(R.id.tv_cancel);
        shareButton = (TextView) frameLayout.findViewById(R.id.tv_share);
        viewPager = (ViewPager) frameLayout.findViewById(R.id.share_book_viewpager);
        // A limit of 4 keeps every style page attached, so show() can read layout positions from
        // whichever page is current.
        viewPager.setOffscreenPageLimit(4);

        nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        // The decorative shadow appears only in day mode.
        frameLayout.findViewById(R.id.view_shadow).setVisibility(nightMode ? View.GONE : View.VISIBLE);

        // A null type is treated as an idea share. Comment shares hide the root layout because
        // their card dialog is never shown.
        if (contentType == null) {
            contentType = ShareContentType.SHARE_TYPE_IDEA;
        } else if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
            rootLayout.setVisibility(View.GONE);
        }
        // readArguments must come before getPageViews, because page binding reads bookId, idea,
        // digest and the other fields it fills.
        readArguments();
        setupListeners();

        // getPageViews builds the pages and starts the cover load as a side effect.
        adapter = new ShareAdapter(getPageViews());
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        notifyUserInteraction();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTrackballEvent(ev);
    }

    /**
     * Does nothing until pages exist, because loadCoverBitmap walks the page list. A cover URL is
     * derived from bookId only when imageUrl is empty. After a download callback reporting an
     * error or event code 7, the cover is painted and the share JPEG may be re-saved. If the file
     * is unreadable, loadCoverBitmap falls back to the default image.
     */
    private void downloadCover() {
        if (null == this.pages || this.pages.size() < 1) {
            return;
        }
        if (TextUtils.isEmpty(imagePath)) {
            imagePath = PATH.getCacheDir() + imageUrl.hashCode();
        }
        if (!FILE.isExist(imagePath)) {
            String coverURL = imageUrl;
            if (TextUtils.isEmpty(coverURL) && !TextUtils.isEmpty(bookId)) {
                coverURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookId);
            }
            HttpChannel channel = new HttpChannel();
            channel.setListener2(new HttpEventCallback() {

                @Override
                public void onHttpEvent(HttpRequest paramHttpRequest, int paramInt, Object paramObject) {
                    switch (paramInt) {
                        case PluginRely.HTTP_EVENT_ON_ERROR:
                        case 7:
                            loadCoverBitmap(true, false);
                            break;
                    }
                }
            });
            channel.downloadFile(coverURL, imagePath);
        } else {
            // A cached cover needs no JPEG re-save.
            loadCoverBitmap(false, false);
        }
    }

    /**
     * Built lazily and only once. A comment share gets one page configured as position 2, the
     * blurred style, with its scroll padding removed. An idea share gets styles 0 to 3.
     * downloadCover runs after the list is filled because it returns early on an empty list.
     */
    public List<View> getPageViews() {
        if (this.pages == null) {
            this.pages = new ArrayList<View>();
            int pageCount = contentType == ShareContentType.SHARE_TYPE_COMMENT ? 1 : 4;

            for (int i = 0; i < pageCount; i++) {
                SharePageView pageView = new SharePageView(activity);
                int position = contentType == ShareContentType.SHARE_TYPE_COMMENT ? 2 : i;
                pageView.configure(false, contentType == ShareContentType.SHARE_TYPE_COMMENT, nightMode, position);
                if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
                    pageView.findViewById(R.id.share_book_scroll_layout).setPadding(0, 0, 0, 0);
                }
                bindPage(pageView, nightMode, position);
                this.pages.add(pageView);
            }

            downloadCover();
        }
        return this.pages;
    }

    /**
     * Each call creates a new off-screen page in day colours, whatever the reader's night setting,
     * and binds it the same way as the pager pages. The request's image URL is kept so a cover
     * that arrives later can overwrite the saved image.
     */
    public MessageReqNote buildShareRequest() {
        sharePageView = new SharePageView(getContext());
        int position = this.contentType == ShareContentType.SHARE_TYPE_COMMENT ? 2 : viewPager.getCurrentItem();
        sharePageView.configure(true, contentType == ShareContentType.SHARE_TYPE_COMMENT, false, position);

        bindPage(sharePageView, false, position);
        loadCoverBitmap(false, true);

        MessageReqNote result = ShareUtil.getReqFromBundle(sharePageView, arguments);
        shareImageUrl = result.mImageURL;
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * For comments the dialog itself never appears; the first page and a share request go straight
     * to UIShare, and nothing happens if no pages exist. For ideas, the window is sized
     * full-screen at the bottom only when not yet showing, and a one-time guide and toast are
     * scheduled.
     */
    @Override
    public void show() {
        if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
            if (null == pages || pages.size() < 1) {
                return;
            }
            UIShare uiShare = new UIShare(activity);
            uiShare.setShareData(this.pages.get(0), buildShareRequest());
            uiShare.show();
        } else {
            if (false == this.isShowing()) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = gravity;
                getWindow().setAttributes(lp);

                if (windowAnimation != 0) {
                    getWindow().setWindowAnimations(windowAnimation);
                }

                if (contentType == ShareContentType.SHARE_TYPE_IDEA) {
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The guide overlay is shown once; the preference flag is set as soon
                            // as it has been added.
                            if (isShowing() && !SPHelperTemp.getInstance().getBoolean("guideNew13", false)) {
                                final FrameLayout container = new FrameLayout(activity);
                                ImageView image = new NightShadowImageView(activity);
                                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                image.setImageResource(R.drawable.guide_idea_share_center);
                                container.setOnTouchListener(new View.OnTouchListener() {

                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        // Any touch removes the overlay. Returning false lets the
                                        // touch continue to the views below.
                                        if (container.getParent() != null) {
                                            BookSHUtil.removeFromParent(container);
                                        }
                                        return false;
                                    }
                                });

                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.WRAP_CONTENT, Util.dipToPixel2(APP.getAppContext(), 64));
                                View v = pages.get(viewPager.getCurrentItem()).findViewById(R.id.share_book_scroll_layout);
                                // If the gap between the card's scroll area and the button row is
                                // under 10 dp, the guide is centred. Otherwise it is centred on
                                // the scroll area. For example, with pager top 100, scroll top 20,
                                // height 400 and a guide height of 192 px: 100 + 20 + 200 - 96 =
                                // 224.
                                if (buttonLayout.getTop() - viewPager.getTop() - v.getBottom() < Util.dipToPixel2(APP.getAppContext(), 10)) {
                                    params.gravity = Gravity.CENTER;
                                } else {
                                    params.topMargin = viewPager.getTop() + v.getTop() + v.getHeight() / 2 - params.height / 2;
                                    params.gravity = Gravity.CENTER_HORIZONTAL;
                                }
                                container.addView(image, params);
                                rootLayout.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                                SPHelperTemp.getInstance().setBoolean("guideNew13", true);
                            }

                            // The private-note hint appears once, and only for notes that are not
                            // public.
                            if (isShowing() && !publicNote && !SPHelperTemp.getInstance().getBoolean("privateNoe", false)) {
                                APP.showToast(R.string.share_note_private);
                                SPHelperTemp.getInstance().setBoolean("privateNoe", true);
                            }
                        }
                    }, 250);
                }
            }

            // Both cancel and dismiss close the navigation bar again when the host is the TXT
            // reader activity.
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (activity != null) {
                        if (activity instanceof Activity_BookBrowser_TXT) {
                            SystemBarUtil.closeNavigationBar(activity);
                        }
                    }
                }
            });

            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (activity != null) {
                        if (activity instanceof Activity_BookBrowser_TXT) {
                            SystemBarUtil.closeNavigationBar(activity);
                        }
                    }
                }
            });

            // The first show of a public note starts the server check behind a progress dialog and
            // returns without showing the card. The card then appears from showCheckedResult, or
            // not at all on failure.
            if (publicNote && !TextUtils.isEmpty(noteContent) && !checkStarted) {
                requestNoteCheck();
                APP.showProgressDialog("");
            } else {
                APP.hideProgressDialog();
                super.show();
            }
        }
    }

    /**
     * Skips null entries and empty keys or values, URL-encodes each value and joins the pairs with
     * '&', dropping the trailing one. {content: "a b"} becomes "content=a+b", and an empty map
     * gives "". The order follows the map's iteration order.
     */
    public static String buildQueryString(Map<String, String> map) {
        StringBuilder sb = new StringBuilder(10);
        sb.setLength(0);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey(), value = entry.getValue();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
            }
        }
        String str = sb.toString();
        if (str.length() < 1) {
            return "";
        }
        return str.substring(0, str.length() - 1);
    }

    /**
     * Every string except chapterId is replaced by "" when StringUtils.isNullString reports it, so
     * readers of these keys get non-null text. chapterId is stored as given.
     */
    public static Bundle createArguments(String title, String bookName,
                                         String bookId, String chapterId, String content, String digest,
                                         String author, String bookUrl, String coverUrl,
                                         String coverPath, int voteNum, int ideaType) {
        Bundle param = new Bundle();
        param.putString(titleKey, StringUtils.isNullString(title) ? "" : title);
        param.putString(bookNameKey, StringUtils.isNullString(bookName) ? "" : bookName);
        param.putString(bookIdKey, StringUtils.isNullString(bookId) ? "" : bookId);
        param.putString(chapterIdKey, chapterId);
        param.putString(ideaKey, StringUtils.isNullString(content) ? "" : content);
        param.putString(digestKey, StringUtils.isNullString(digest) ? "" : digest);
        param.putString(authorKey, StringUtils.isNullString(author) ? "" : author);
        param.putString(bookUrlKey, StringUtils.isNullString(bookUrl) ? "" : bookUrl);
        param.putString(imageUrlKey, StringUtils.isNullString(coverUrl) ? "" : coverUrl);
        param.putString(imagePathKey, StringUtils.isNullString(coverPath) ? "" : coverPath);
        param.putInt(voteNumKey, voteNum);
        param.putInt(ideaTypeKey, ideaType);
        return param;
    }

    /**
     * IDEA builds the four-style card dialog; COMMENT builds a single page and opens the share
     * sheet directly.
     */
    public enum ShareContentType {
        SHARE_TYPE_IDEA, SHARE_TYPE_COMMENT
    }
}
