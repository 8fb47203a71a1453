/*
 * Builds a fixed list row in code with a 46.67dp avatar followed by a relative box of text. In
 * that box, the content line is placed below the title by id, the divider below the content, and a
 * 7x12dp arrow is pinned to the right and centred vertically. The title and content text views are
 * public so callers can fill them. setAvatarUrl passes the avatar to MessageViews.loadImage at the
 * avatar's own pixel size. Both ids must be on their views by the time the box lays out, because
 * the BELOW rules resolve against them.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import zalverel.push2.MessageViews;

public class  MsgGroupView extends LinearLayout {
    /**
     * The float dp value is converted and then truncated by the cast, so the avatar is a whole
     * number of pixels no larger than the exact size.
     */
    public static final int avatarSize = (int) Util.dipToPixel4(46.67f);
    public static final int rightPadding20 = Util.dipToPixel2(20);
    public static final int leftPadding = Util.dipToPixel2(12);
    public static final int arrowWidth = Util.dipToPixel2(7);
    public static final int arrowHeight = Util.dipToPixel2(12);

    public static final int contentTopMargin = Util.dipToPixel2(8);
    public static final int titleTopMargin = Util.dipToPixel2(21);
    /**
     * Both text lines end 35dp from the right. The arrow uses 7dp plus a 20dp margin, which is
     * 27dp, so an ellipsized line stops 8dp short of the arrow.
     */
    public static final int textRightMargin = Util.dipToPixel2(35);

    public static final int dividerHeight = (int) (0.5f + Util.dipToPixel4(0.33f));

    public MsgGroupView(Context context) {
        this(context, null);
    }

    public MsgGroupView(Context context, @Nullable AttributeSet attrs) {
        this(context, null, 0);
    }

    public MsgGroupView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public AvatarWithPointView avatarView;
    public TextView titleView;
    public TextView contentView;
    public View divider;

    private void initViews(Context context) {

        avatarView = new AvatarWithPointView(context);
        avatarView.setLayoutParams(new LayoutParams(avatarSize, avatarSize));
        // CENTER_CROP fills the square avatar and crops non-square images instead of leaving bars.
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);


        RelativeLayout contentContainor = new RelativeLayout(context);
        contentContainor.setPadding(leftPadding, 0, 0, 0);
        contentContainor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentContainor.setGravity(Gravity.CENTER_VERTICAL);

        // title
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(0xFF222222);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The id lets contentView's BELOW rule find the title.
        titleView.setId(R.id.id_tv_title);
        titleView.setIncludeFontPadding(false);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).topMargin = titleTopMargin;
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).rightMargin = textRightMargin;

        // content
        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        contentView.setTextColor(0xA5222222);
        contentView.setMaxLines(1);
        contentView.setIncludeFontPadding(false);
        contentView.setEllipsize(TextUtils.TruncateAt.END);
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_tv_title);
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).topMargin = contentTopMargin;
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).rightMargin = textRightMargin;
        // Setting the id after adding the rule that points to the title is fine, because rules are
        // resolved at layout. The divider's BELOW rule depends on this id.
        contentView.setId(R.id.id_tv_content);

        // divider
        divider = new View(context);
        divider.setBackgroundColor(0x1A222222);
        divider.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
        ((RelativeLayout.LayoutParams) divider.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_tv_content);
        ((RelativeLayout.LayoutParams) divider.getLayoutParams()).topMargin = titleTopMargin;

        // arrow
        ImageView arrow = new ImageView(context);
        arrow.setLayoutParams(new RelativeLayout.LayoutParams(arrowWidth, arrowHeight));
        arrow.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.arrow_next));
        ((RelativeLayout.LayoutParams) arrow.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) arrow.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) arrow.getLayoutParams()).rightMargin = rightPadding20;

        contentContainor.addView(titleView);
        contentContainor.addView(contentView);
        contentContainor.addView(divider);
        // The arrow is positioned by parent-aligned rules, so its order among the children does
        // not affect where it sits.
        contentContainor.addView(arrow);

        // The 20dp left padding comes before the avatar and the 12dp container padding comes after
        // it. There is no right padding, so the divider runs to the row's right edge.
        setPadding(rightPadding20, 0, 0, 0);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        addView(avatarView);
        addView(contentContainor);
        // init background
        setBackgroundResource(R.drawable.message_list_item_bg);

    }


    /**
     * The image is requested at exactly avatarSize in both dimensions, matching the view's layout
     * size.
     */
    public void setAvatarUrl(String avatarUrl) {
        MessageViews.loadImage(avatarView, avatarUrl, avatarSize, avatarSize);
    }
}
