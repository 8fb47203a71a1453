/*
 * Builds a card-style message item in code. An outer LinearLayout with the window background
 * colour and side padding wraps containerView, a vertical card. The card holds a header row (bold
 * one-line title taking spare width, grey subtitle, red dot) above a bottom row (a shadow-framed
 * cover image, then time text). Like the sibling message views, the constructor builds the tree
 * and then records each touch's local X and raw screen Y. setImageUrl hands the cover to
 * MessageViews.loadAnimImage at the fixed cover size. setContainerPadding switches the card's
 * bottom padding between two values.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimImageView;

import zalverel.push2.MessageViews;

public class MsgReadMsgView extends LinearLayout {
	public static final int smallMargin = Util.dipToPixel2(6);
	public static final int titleLeftPadding = Util.dipToPixel2(7);
	/**
	 * Several constants are reused for unrelated spacing. redDotSize is also the dot's right
	 * margin, the bottom row's top margin and the short card bottom padding; leftMargin is also
	 * the time text's right padding.
	 */
	public static final int redDotSize = Util.dipToPixel2(8);
	public static final int leftMargin = Util.dipToPixel2(13);
	public static final int containerPadding = Util.dipToPixel2(16);
	public static final int sidePadding = Util.dipToPixel2(20);
	public static final int imageWidth = Util.dipToPixel2(47);
	/**
	 * The cast truncates the converted 62.67 dp height to whole pixels.
	 */
	public static final int imageHeight = (int) Util.dipToPixel4(62.67f);
	public TextView titleView;
	public int touchX;
	public LinearLayout bottomRow;
	public LinearLayout containerView;
	public int touchRawY;
	public AnimImageView coverImage;
	public FrameLayout coverFrame;
	public TextView subtitleView;
	public View redDot;
	public TextView timeView;

	public MsgReadMsgView(Context context) {
		this(context, null);
	}

	public MsgReadMsgView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MsgReadMsgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		buildLayout(context);
		// Record the last touch position; the event is not consumed.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MsgReadMsgView.storeTouchX(MsgReadMsgView.this, (int) event.getX());
				MsgReadMsgView.storeTouchRawY(MsgReadMsgView.this, (int) event.getRawY());
				return false;
			}
		});
	}

	public static int storeTouchX(MsgReadMsgView view, int x) {
		view.touchX = x;
		return x;
	}

	public static int storeTouchRawY(MsgReadMsgView view, int rawY) {
		view.touchRawY = rawY;
		return rawY;
	}

	private void buildLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Only the left side is inset. The red dot's right margin supplies the gap at the row's
		// right end.
		layout.setPadding(containerPadding, 0, 0, 0);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setTextColor(0xff222222);
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		// Weight 1 lets the title absorb leftover width, so the subtitle and dot stay at the right
		// and a long title ellipsizes first.
		titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) titleView.getLayoutParams()).weight = 1;
		subtitleView = new TextView(context);
		subtitleView.setTextColor(0xff9b9b9b);
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		subtitleView.setMaxLines(1);
		subtitleView.setEllipsize(TextUtils.TruncateAt.END);
		// The margins, set just below, give 13 dp before the subtitle and 6 dp between it and the
		// red dot.
		subtitleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) subtitleView.getLayoutParams()).leftMargin = leftMargin;
		((LayoutParams) subtitleView.getLayoutParams()).rightMargin = smallMargin;

		redDot = new View(context);
		redDot.setBackgroundResource(R.drawable.message_red_point);
		// The dot is a fixed 8 dp square whose right margin equals its own size.
		redDot.setLayoutParams(new LayoutParams(redDotSize, redDotSize));
		((LayoutParams) redDot.getLayoutParams()).rightMargin = redDotSize;

		layout.addView(titleView);
		layout.addView(subtitleView);
		layout.addView(redDot);

		bottomRow = new LinearLayout(context);
		bottomRow.setOrientation(LinearLayout.HORIZONTAL);
		bottomRow.setGravity(Gravity.CENTER_VERTICAL);
		// The top margin set below separates this row from the header by redDotSize. The left
		// margin is containerPadding minus the item_book_shadow_lr dimension, so the framed cover
		// starts that much further left than the header's inset. If the dimension is larger than
		// containerPadding, the margin goes negative.
		bottomRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) bottomRow.getLayoutParams()).topMargin = redDotSize;
		((LayoutParams) bottomRow.getLayoutParams()).leftMargin = containerPadding - getResources().getDimensionPixelSize(R.dimen.item_book_shadow_lr);

		coverFrame = new FrameLayout(context);
		// Any padding declared by the shadow background drawable becomes the frame's padding, so
		// the wrap-content frame is the cover size plus that padding.
		coverFrame.setBackgroundResource(R.drawable.base_shadow_bg);
		coverFrame.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		coverImage = new AnimImageView(context);
		// The float cast avoids integer division. With sizes of 125 and 94, the ratio is about
		// 1.33 instead of 1.
		coverImage.setHWRatio((float) imageHeight / imageWidth);
		coverImage.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageHeight));
		coverFrame.addView(coverImage);

		timeView = new TextView(context);
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		timeView.setTextColor(0xff4a4a4a);
		// The time text gets 7 dp before it and 13 dp after it.
		timeView.setPadding(titleLeftPadding, 0, leftMargin, 0);
		bottomRow.addView(coverFrame);
		bottomRow.addView(timeView);

		containerView = new LinearLayout(context);
		containerView.setOrientation(LinearLayout.VERTICAL);
		containerView.setBackgroundResource(R.drawable.message_list_item_bg_corner);
		containerView.addView(layout);
		containerView.addView(bottomRow);
		// The default card padding is 16 dp top and bottom; setContainerPadding can later shrink
		// the bottom.
		containerView.setPadding(0, containerPadding, 0, containerPadding);
		containerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setBackgroundColor(getResources().getColor(R.color.windowBackground));
		// The outer padding is 20 dp on each side, 16 dp on top and none on the bottom, so stacked
		// items are separated only by each item's top padding, showing the window background
		// colour.
		setPadding(sidePadding, containerPadding, sidePadding, 0);
		addView(containerView);
	}

	public int getTouchX() {
		return touchX;
	}

	public void setImageUrl(String url) {
		// Passes the fixed cover pixel size along with the URL. Handling of a null or empty URL is
		// left to MessageViews.
		MessageViews.loadAnimImage(coverImage, url, imageWidth, imageHeight);
	}

	public int getTouchRawY() {
		return touchRawY;
	}

	/**
	 * The top padding is always 16 dp. The bottom is 8 dp (redDotSize) when hasWord is true and 16
	 * dp otherwise, and all four sides are set on each call, so repeated calls do not accumulate.
	 */
	public void setContainerPadding(boolean hasWord) {
		if (hasWord) {
			containerView.setPadding(0, containerPadding, 0, redDotSize);
		} else {
			containerView.setPadding(0, containerPadding, 0, containerPadding);
		}
	}
}
