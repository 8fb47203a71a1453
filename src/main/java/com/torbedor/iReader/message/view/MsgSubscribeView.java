/*
 * Builds a subscription-style message row in code as a vertical stack. The stack holds a header
 * line (padded avatar, one-line name, a grey title that takes the leftover width, a tag badge), a
 * multi-line description, an info line with two grey texts, and an inset divider. The description,
 * info line and divider all start at textIndent, so they line up under the name text rather than
 * the avatar. The constructor builds the tree and then records each touch's local X and raw screen
 * Y, as the sibling message views do. setAvatarUrl loads the avatar image through
 * MessageViews.loadImage.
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
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

import zalverel.push2.MessageViews;

public class MsgSubscribeView extends LinearLayout {
	/**
	 * Adding 0.5 rounds the converted hairline to the nearest pixel, so a value like 0.99 yields 1
	 * rather than 0.
	 */
	public static final int dividerHeight = (int) (Util.dipToPixel4(0.33f) + 0.5f);
	public static final int smallPadding = Util.dipToPixel2(4);
	public static final int lineSpacing = Util.dipToPixel2(7);
	public static final int topPadding = Util.dipToPixel2(8);
	public static final int titleLeftMargin = Util.dipToPixel2(10);
	public static final int infoTopPadding = Util.dipToPixel2(14);
	public static final int sidePadding = Util.dipToPixel2(20);
	public static final int avatarSize = Util.dipToPixel2(28);
	/**
	 * In dp, 18 left padding plus the 28 avatar plus the 10 name margin gives 56, the x position
	 * of the name text.
	 */
	public static final int textIndent = Util.dipToPixel2(56);
	/**
	 * The tag's horizontal and vertical paddings are truncated to whole pixels by the casts.
	 */
	public static final int tagPaddingH = (int) Util.dipToPixel4(4.67f);
	public static final int tagPaddingV = (int) Util.dipToPixel4(3.33f);
	public static final int bottomPadding = Util.dipToPixel2(16);
	public static final int leftPadding = Util.dipToPixel2(18);
	public static final int rightPadding = Util.dipToPixel2(12);
	public AvatarWithPointView avatarView;
	public int touchX;
	public TextView infoView;
	public View divider;
	public int touchRawY;
	public TextView descView;
	public TextView tagView;
	public TextView nameView;
	public TextView extraView;
	public TextView titleView;

	public MsgSubscribeView(Context context) {
		this(context, null);
	}

	public MsgSubscribeView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MsgSubscribeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		buildLayout(context);
		// Record the last touch position; the event is not consumed.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MsgSubscribeView.storeTouchX(MsgSubscribeView.this, (int) event.getX());
				MsgSubscribeView.storeTouchRawY(MsgSubscribeView.this, (int) event.getRawY());
				return false;
			}
		});
	}

	public static int storeTouchX(MsgSubscribeView view, int x) {
		view.touchX = x;
		return x;
	}

	public static int storeTouchRawY(MsgSubscribeView view, int rawY) {
		view.touchRawY = rawY;
		return rawY;
	}

	private void buildLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// The header has no bottom padding; the description's top padding provides the gap below
		// it.
		layout.setPadding(leftPadding, infoTopPadding, sidePadding, 0);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		avatarView = new AvatarWithPointView(context);
		avatarView.setLayoutParams(new LayoutParams(avatarSize, avatarSize));
		// The 4 dp padding on each side leaves 20 dp of content inside the 28 dp avatar box.
		avatarView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);

		nameView = new TextView(context);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		nameView.setTextColor(0xff222222);
		nameView.setMaxLines(1);
		nameView.setEllipsize(TextUtils.TruncateAt.END);
		// The margins, set just below, put 10 dp between avatar and name and 4 dp between name and
		// title.
		nameView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) nameView.getLayoutParams()).leftMargin = titleLeftMargin;
		((LayoutParams) nameView.getLayoutParams()).rightMargin = smallPadding;

		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		titleView.setTextColor(0x59222222);
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		// Weight 1 makes the title fill the space between the name and the tag, so the tag stays
		// at the right end and the title ellipsizes first.
		titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) titleView.getLayoutParams()).weight = 1;

		tagView = new TextView(context);
		tagView.setTextColor(0xffffffff);
		tagView.setBackgroundResource(R.drawable.message_item_tag_bg);
		tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		// Turning off font padding lets tagPaddingV alone set the badge's vertical spacing around
		// the text.
		tagView.setIncludeFontPadding(false);
		tagView.setPadding(tagPaddingH, tagPaddingV, tagPaddingH, tagPaddingV);
		tagView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) tagView.getLayoutParams()).leftMargin = smallPadding;

		layout.addView(avatarView);
		layout.addView(nameView);
		layout.addView(titleView);
		// Add order fixes the left-to-right order: avatar, name, title, tag.
		layout.addView(tagView);

		descView = new TextView(context);
		descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		descView.setTextColor(0xff222222);
		// Adds 7 dp between lines; the multiplier of 1 keeps the font's normal line height.
		descView.setLineSpacing(lineSpacing, 1);
		descView.setIncludeFontPadding(false);
		descView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The padding is the 56 dp indent on the left, 8 dp on top, 20 dp on the right, and 10 dp
		// (titleLeftMargin reused) at the bottom.
		descView.setPadding(textIndent, topPadding, sidePadding, titleLeftMargin);

		LinearLayout infoLayout = new LinearLayout(context);
		infoLayout.setGravity(Gravity.CENTER_VERTICAL);
		infoLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The 16 dp bottom padding is the last space in the item before the divider.
		infoLayout.setPadding(textIndent, 0, sidePadding, bottomPadding);
		infoLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		infoView = new TextView(context);
		infoView.setTextColor(0x59222222);
		infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		// The right padding of 12 dp is the only gap between the info text and the extra text.
		infoView.setPadding(0, 0, rightPadding, 0);
		extraView = new TextView(context);
		extraView.setTextColor(0x59222222);
		extraView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		infoLayout.addView(infoView);
		infoLayout.addView(extraView);

		divider = new View(context);
		divider.setBackgroundColor(0x1a222222);
		// The divider width matches the parent minus the textIndent left margin set below, so it
		// starts under the text column.
		divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
		((LayoutParams) divider.getLayoutParams()).leftMargin = textIndent;

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);
		addView(layout);
		addView(descView);
		addView(infoLayout);
		// Add order stacks header, description, info line and divider from top to bottom.
		addView(divider);
		setBackgroundResource(R.drawable.message_list_item_bg);
	}

	public int getTouchX() {
		return touchX;
	}

	public void setAvatarUrl(String avatarUrl) {
		// sidePadding is passed as both size arguments. In dp it is 20, matching the avatar's 28
		// dp box minus 4 dp padding on each side.
		MessageViews.loadImage(avatarView, avatarUrl, sidePadding, sidePadding);
	}

	/**
	 * Screen coordinate from getRawY, or 0 before any touch.
	 */
	public int getTouchRawY() {
		return touchRawY;
	}
}
