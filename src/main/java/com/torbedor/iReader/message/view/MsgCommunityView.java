/*
 * Builds a message-list row in code. On the left is a 48dp avatar box holding two 32dp avatars,
 * and on the right is a column with a title-and-tag line, a subtitle, a badge, a detail line and a
 * hairline divider. The constructor builds the tree through initViews and then records each
 * touch's position without consuming the event, so the row's press point can be read later through
 * the getters. bindAvatars runs after construction. It chooses between one large avatar and an
 * overlapping pair of small bordered avatars, then hands each image to loadAvatar. loadAvatar tags
 * the view with its url so that a late response meant for an earlier binding is dropped.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.tools.Util;

import image.loader.ImageUtil;
import app.util2.StringUtils;

public class MsgCommunityView extends LinearLayout {
    /**
     * Pixel sizes are computed once from dp values when the class loads and are shared by every
     * instance and by any caller that reads them.
     */
    public static final int spacingTiny = Util.dipToPixel2(4);
    public static final int spacingSmall = Util.dipToPixel2(5);
    public static final int spacingMedium = Util.dipToPixel2(8);
    public static final int marginBottomSmall = Util.dipToPixel2(9);
    public static final int paddingLeft = Util.dipToPixel2(12);
    public static final int topMarginLarge = Util.dipToPixel2(15);
    public static final int bottomPadding16 = Util.dipToPixel2(16);
    public static final int spacingLarge = Util.dipToPixel2(20);

    public static final int avatarSize = Util.dipToPixel2(32);
    public static final int avatarSizeLarge = Util.dipToPixel2(48);

    /**
     * The 0.5 is added before the int cast so the value is rounded rather than truncated. For
     * example, a conversion of 0.99 gives 1 instead of 0, while anything under 0.5 gives 0.
     */
    public static final int dividerHeight = (int) (0.5f + Util.dipToPixel4(0.33f));

    /**
     * These hold the last touch position and are overwritten on every touch event. touchX is
     * relative to this view and touchRawY is relative to the screen.
     */
    public int touchX;
    public int touchRawY;

    public MsgCommunityView(Context context) {
        this(context, null);
    }

    public MsgCommunityView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgCommunityView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        // The listener returns false, so the event still reaches the normal click and long-press
        // handling. The coordinates are therefore already stored when those handlers run.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = (int) event.getX();
                touchRawY = (int) event.getRawY();
                return false;
            }
        });
    }

    public int getTouchX() {
        return touchX;
    }

    public int getTouchRawY() {
        return touchRawY;
    }

    /**
     * Children are created in initViews and left public so that binding code can set their text
     * and visibility directly.
     */
    public TextView tagLabel;
    public TextView badgeView;
    public AvatarWithPointView leftAvatar;
    public AvatarWithPointView rightAvatar;
    public TextView titleView;
    public TextView subtitleView;
    public TextView detailView;
    public LinearLayout tagRow;
    public View divider;

    private void initViews(Context context) {
        // 头像
        RelativeLayout avatarContainer = new RelativeLayout(context);
        // The box is the large avatar size. The two 32dp avatars sit in opposite corners, the left
        // one at bottom-left and the right one at top-right, so they overlap diagonally by 16dp
        // each way.
        avatarContainer.setLayoutParams(new LayoutParams(avatarSizeLarge, avatarSizeLarge));
        ((LayoutParams) avatarContainer.getLayoutParams()).topMargin = topMarginLarge;

        {
            // left avatar
            leftAvatar = new AvatarWithPointView(context);
            leftAvatar.setLayoutParams(new RelativeLayout.LayoutParams(avatarSize, avatarSize));
            ((RelativeLayout.LayoutParams) leftAvatar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // right avatar
            rightAvatar = new AvatarWithPointView(context);
            rightAvatar.setLayoutParams(new RelativeLayout.LayoutParams(avatarSize, avatarSize));
            ((RelativeLayout.LayoutParams) rightAvatar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            avatarContainer.addView(leftAvatar);
            avatarContainer.addView(rightAvatar);
            // Both avatars start hidden until bindAvatars chooses a mode, so a row that is never
            // bound shows an empty avatar area.
            rightAvatar.setVisibility(INVISIBLE);
            leftAvatar.setVisibility(INVISIBLE);
        }

        // title
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // Colors are ARGB. An alpha of 0xA5 (165 of 255) draws the title at about 65% opacity over
        // the row background.
        titleView.setTextColor(0xA5101010);
        titleView.setIncludeFontPadding(false);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tagLabel = new TextView(context);
        tagLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tagLabel.setTextColor(0x58101010);
        tagLabel.setMaxLines(1);
        tagLabel.setIncludeFontPadding(false);
        tagLabel.setEllipsize(TextUtils.TruncateAt.END);
        tagLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) tagLabel.getLayoutParams()).leftMargin = spacingTiny;

        // title行
        tagRow = new LinearLayout(context);
        tagRow.setOrientation(HORIZONTAL);
        tagRow.addView(titleView);
        tagRow.addView(tagLabel);
        // The 20dp right padding keeps the line clear of the row's right edge, and the 8dp bottom
        // padding separates it from the subtitle.
        tagRow.setPadding(0, 0, spacingLarge, spacingMedium);

        // subtitle
        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        subtitleView.setTextColor(0xFF222222);
        subtitleView.setMaxLines(1);
        subtitleView.setIncludeFontPadding(false);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setPadding(0, 0, spacingLarge, spacingMedium);

        // badge
        badgeView = new TextView(context);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        badgeView.setTextColor(0x58222222);
        badgeView.setMaxLines(1);
        badgeView.setIncludeFontPadding(false);
        badgeView.setEllipsize(TextUtils.TruncateAt.END);
        // Padding sits inside the tinted background so the text has room within it, while the
        // margins sit outside and space the badge from its neighbours.
        badgeView.setBackgroundColor(0x09222222);
        badgeView.setPadding(spacingSmall, spacingSmall, spacingSmall, spacingSmall);
        badgeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) badgeView.getLayoutParams()).rightMargin = spacingLarge;
        ((LayoutParams) badgeView.getLayoutParams()).bottomMargin = marginBottomSmall;
        ((LayoutParams) badgeView.getLayoutParams()).topMargin = spacingTiny;

        // detail
        detailView = new TextView(context);
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        detailView.setTextColor(0x59222222);
        detailView.setMaxLines(1);
        detailView.setIncludeFontPadding(false);
        detailView.setEllipsize(TextUtils.TruncateAt.END);
        detailView.setPadding(0, 0, 0, bottomPadding16);
        detailView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // divider
        divider = new View(context);
        divider.setBackgroundColor(0x1A222222);
        // The divider is the last child of the content column, so it spans only the text column
        // and starts after the 12dp indent, not under the avatar.
        divider.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));

        // content
        LinearLayout contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(VERTICAL);
        contentContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentContainer.setPadding(paddingLeft, spacingLarge, 0, 0);
        contentContainer.addView(tagRow);
        contentContainer.addView(subtitleView);
        contentContainer.addView(badgeView);
        contentContainer.addView(detailView);
        contentContainer.addView(divider);

        // These params let the row fill its parent's width when it is added without params of its
        // own; params passed by the parent replace them.
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        setPadding(spacingLarge, 0, 0, 0);
        addView(avatarContainer);
        addView(contentContainer);
        // init background
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    /**
     * The right avatar is visible in both avatar modes, so its dot can be toggled whichever mode
     * bindAvatars chose.
     */
    public void setRightAvatarPoint(boolean hasDot) {
        if (null != rightAvatar) {
            rightAvatar.setPointVisible(hasDot);
        }
    }

    /**
     * An empty personAvatar gives a single unbordered 48dp right avatar that fills the box, with
     * the left avatar GONE. Otherwise both avatars are 32dp with a 1dp white border so their
     * overlapping edges stay apart. The size is written on every call because a row bound in one
     * mode may later be bound in the other.
     */
    public void bindAvatars(String avatar, String personAvatar) {
        // without a second avatar only one large avatar is shown
        if (StringUtils.isEmpty(personAvatar)) {
            ((RelativeLayout.LayoutParams) rightAvatar.getLayoutParams()).width = avatarSizeLarge;
            ((RelativeLayout.LayoutParams) rightAvatar.getLayoutParams()).height = avatarSizeLarge;
            rightAvatar.setVisibility(VISIBLE);
            leftAvatar.setVisibility(GONE);
            rightAvatar.setBorder(0, 0);
            loadAvatar(rightAvatar, avatar, avatarSizeLarge, avatarSizeLarge);
        } else {
            ((RelativeLayout.LayoutParams) rightAvatar.getLayoutParams()).width = avatarSize;
            ((RelativeLayout.LayoutParams) rightAvatar.getLayoutParams()).height = avatarSize;
            rightAvatar.setVisibility(VISIBLE);
            rightAvatar.setBorder(Color.WHITE, Util.dipToPixel2(1));
            leftAvatar.setVisibility(VISIBLE);
            leftAvatar.setBorder(Color.WHITE, Util.dipToPixel2(1));
            loadAvatar(rightAvatar, avatar, avatarSize, avatarSize);
            loadAvatar(leftAvatar, personAvatar, avatarSize, avatarSize);
        }
    }

    /**
     * Image Loader
     */
    private void loadAvatar(final AvatarWithPointView imageView, String url, int w, int h) {
        // Clearing the bitmap first stops a reused row from showing its previous image while the
        // new one loads.
        imageView.setImageBitmap(null);
        // The tag stores the url this view currently expects. If the view is rebound before the
        // response arrives, the tag no longer matches and the old bitmap is ignored.
        imageView.setTag(url);
        ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener() {
            @Override
            public void onResponse(final Bitmap bitmap, String imageUrl, boolean immediate) {
                Object tag = imageView.getTag();
                // The bitmap is applied only when the tag still equals the response url and
                // ImageUtil does not flag the bitmap as invalid; otherwise the view stays cleared.
                if (tag != null && tag instanceof String && tag.equals(imageUrl)
                        && !ImageUtil.isInvalid(bitmap)) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            // On error the view keeps the cleared image from before the request.
            @Override
            public void onError(Exception e, String imageUrl, Drawable errorDrawable) {
            }
        }, w, h);
    }
}
