/*
 * Builds a notification list row entirely in code. The row is a vertical LinearLayout holding a
 * padded horizontal row above an inset hairline divider. The horizontal row holds an avatar with a
 * red dot laid over it, a two-line title that takes the spare width, and a one-line subtitle at
 * the right end. The constructor builds the view tree first, then installs a touch listener that
 * copies each event's local X and screen raw Y into touchX and touchRawY, which getTouchX and
 * getTouchRawY return. The child views are exposed as public fields; nothing in this class fills
 * them with content.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimImageView;

public class MsgNotificationView extends LinearLayout {
	/**
	 * The cast drops any fractional pixel, so the avatar box is the truncated result of the 41.33
	 * dp conversion.
	 */
	public static final int avatarSize = (int) Util.dipToPixel4(41.33f);
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
	 * example, a converted value of 0.99 becomes 1.49 and casts to 1, where a plain cast would
	 * give 0 and hide the divider.
	 */
	public static final int dividerHeight = (int) (Util.dipToPixel4(0.33f) + 0.5f);
	/**
	 * In dp, 23 left padding plus 41.33 avatar plus 13 title padding gives 77.33, so the divider
	 * starts under the title text rather than under the avatar.
	 */
	public static final int dividerLeftMargin = (int) Util.dipToPixel4(77.33f);
	public static final int textPadding = Util.dipToPixel2(13);
	public static final int verticalPadding = Util.dipToPixel2(16);
	public static final int rightPadding = Util.dipToPixel2(20);
	public static final int leftPadding = Util.dipToPixel2(23);
	public static final int redDotSize = Util.dipToPixel2(8);
	public static final int redDotTopMargin = Util.dipToPixel2(2);
	public AnimImageView avatarImage;
	/**
	 * Stays 0 until the first touch event arrives and is relative to this view's left edge.
	 */
	public int touchX;
	public View redDot;
	public View divider;
	public TextView titleView;
	/**
	 * Taken from getRawY, so it is in screen coordinates, not view coordinates.
	 */
	public int touchRawY;
	public TextView subtitleView;

	public MsgNotificationView(Context context) {
		this(context, null);
	}

	public MsgNotificationView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MsgNotificationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		buildLayout(context);
		// Record the last touch position; the event is not consumed.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The int casts drop fractional pixel positions.
				MsgNotificationView.storeTouchX(MsgNotificationView.this, (int) event.getX());
				MsgNotificationView.storeTouchRawY(MsgNotificationView.this, (int) event.getRawY());
				return false;
			}
		});
	}

	/**
	 * Writes the field and returns the same value; the listener ignores the return.
	 */
	public static int storeTouchX(MsgNotificationView view, int x) {
		view.touchX = x;
		return x;
	}

	public static int storeTouchRawY(MsgNotificationView view, int rawY) {
		view.touchRawY = rawY;
		return rawY;
	}

	public int getAvatarSize() {
		return avatarSize;
	}

	private void buildLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(leftPadding, verticalPadding, rightPadding, verticalPadding);
		// The row fills the width and wraps its height.
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		avatarImage = new AnimImageView(context);
		avatarImage.setHWRatio(1);
		// RelativeLayout params are needed because the avatar's parent is the RelativeLayout
		// imageContainer built below.
		avatarImage.setLayoutParams(new RelativeLayout.LayoutParams(avatarSize, avatarSize));
		redDot = new View(context);
		redDot.setLayoutParams(new RelativeLayout.LayoutParams(redDotSize, redDotSize));
		((RelativeLayout.LayoutParams) redDot.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		((RelativeLayout.LayoutParams) redDot.getLayoutParams()).topMargin = redDotTopMargin;
		redDot.setBackgroundResource(R.drawable.message_red_point);
		RelativeLayout imageContainer = new RelativeLayout(context);
		imageContainer.setLayoutParams(new LayoutParams(avatarSize, avatarSize));
		imageContainer.addView(avatarImage);
		// The red dot is added after the avatar, so it draws on top of it. The rules set above pin
		// the dot to the container's right edge, redDotTopMargin down from the top.
		imageContainer.addView(redDot);

		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		titleView.setTextColor(0xff222222);
		titleView.setMaxLines(2);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setPadding(textPadding, 0, textPadding, 0);
		// With weight 1 set just after, the title takes all leftover row width. That pushes the
		// subtitle to the right end and makes a long title wrap to two lines and ellipsize before
		// the subtitle.
		titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) titleView.getLayoutParams()).weight = 1;
		subtitleView = new TextView(context);
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		// The 0x58 alpha makes the subtitle a translucent form of the title colour. Because no
		// layout params are set, addView gives it LinearLayout's default wrap-content params.
		subtitleView.setTextColor(0x58222222);
		subtitleView.setMaxLines(1);
		subtitleView.setEllipsize(TextUtils.TruncateAt.END);

		// Add order is left-to-right order: avatar container, then title, then subtitle.
		layout.addView(imageContainer);
		layout.addView(titleView);
		layout.addView(subtitleView);

		divider = new View(context);
		// An alpha of 0x1a gives a faint line of the same base colour as the text.
		divider.setBackgroundColor(0x1a222222);
		divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
		((LayoutParams) divider.getLayoutParams()).leftMargin = dividerLeftMargin;

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Vertical orientation stacks the content row above the divider.
		setOrientation(LinearLayout.VERTICAL);
		addView(layout);
		addView(divider);
		// The background drawable covers the whole item, divider included.
		setBackgroundResource(R.drawable.message_list_item_bg);
	}

	/**
	 * Returns 0 if the view has not been touched yet.
	 */
	public int getTouchX() {
		return touchX;
	}

	public int getTouchRawY() {
		return touchRawY;
	}
}
