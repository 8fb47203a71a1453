/*
 * Builds one entry of the reader's more menu in code. It holds an icon inside a padded container
 * that shows a rounded background only while selected, and a title centered under that container.
 * Two hidden overlays, a number bubble and a new badge, are placed with left margins from the
 * icon. All children are created once in the constructor, and the public fields let the owner set
 * the icon, title text and overlay visibility afterwards.
 */
package com.torbedor.iReader.knowledge.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AlphaImageView;

import zalverel.c7JatnSX4O.ColorUtils2;

/**
 * 阅读器更多菜单项
 */
public class ReadMoreMenuItem extends RelativeLayout {

	
	/**
	 * The number bubble and the new badge both start GONE; the owner shows them through these
	 * public fields.
	 */
	public TextView	   redPointNum;
	public AlphaImageView newBadge;
	public TextView menuTitle;
	public AlphaImageView menuIcon;
	public RelativeLayout menuItemLayout;
	
	public ReadMoreMenuItem(Context context) {
		this(context, null);
	}

	public ReadMoreMenuItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Each constructor funnels here, so the child views exist as soon as any constructor returns.
	 */
	public ReadMoreMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initViews(context);
	}

	private void initViews(Context context){
		// All sizes are converted from dp to pixels once here; the icon is a 48dp square with 12dp
		// padding on every side, leaving about 24dp for the drawable under CENTER_INSIDE.
		int iconSize = Util.dipToPixel(context, 48);
		
		int badgeLeftMargin = Util.dipToPixel(context, 33);
		
		int layoutTopMargin = Util.dipToPixel(context, 20);
		
		int badgeSize = Util.dipToPixel(context, 25);
		
		int iconPadding = Util.dipToPixel(context, 12);
		
		int redPointMarginTop = Util.dipToPixel(context, 10);
		int titleMarginTop = Util.dipToPixel(context, 6);
		int badgeMarginTop = Util.dipToPixel(context, 5);
		int innerPadding = Util.dipToPixel(context, 3);
		
		// The 20dp top padding leaves room above the container, and turning off child and padding
		// clipping lets overlays that sit in that padding or past the bounds still draw.
		setPadding(0, layoutTopMargin, 0, 0);
		setClipChildren(false);
		setClipToPadding(false);
		
		//Icon 背景框
		menuItemLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams iconBgLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		iconBgLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		iconBgLp.topMargin = Util.dipToPixel(context, 10);
		menuItemLayout.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
		// The background radius is the icon size plus the inner padding, about 51dp in pixels,
		// because the state drawable is built before the container has any measured size.
		applySelectedBackground(menuItemLayout, iconSize + innerPadding);
		// The id must be set before the title's BELOW rule reads it through getId(); without it
		// the rule would point at no view.
		menuItemLayout.setId(R.id.id_menu_more_item_layout);
		addView(menuItemLayout, iconBgLp);
		
		//Icon
		menuIcon = new AlphaImageView(context);
		menuIcon.setId(R.id.id_menu_more_item_icon);
		menuIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		menuIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
		
		RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(iconSize, iconSize);
		iconLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		menuItemLayout.addView(menuIcon, iconLp);
		
		//Title
		menuTitle = new TextView(context);
		menuTitle.setId(R.id.id_menu_more_item_title);
		menuTitle.setTextColor(context.getResources().getColor(R.color.color_6F6F6F));
		menuTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
		
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.topMargin = titleMarginTop;
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleParams.addRule(RelativeLayout.BELOW, menuItemLayout.getId());
		addView(menuTitle, titleParams);
		
		//红点数字
		redPointNum = new TextView(context);
		redPointNum.setGravity(Gravity.CENTER);
		redPointNum.setTextColor(context.getResources().getColor(R.color.white));
		redPointNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		redPointNum.setBackgroundResource(R.drawable.shape_redpoint_num);
		
		RelativeLayout.LayoutParams redPointParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The top margin is the red point offset minus the container's inner padding, roughly 10dp
		// minus 3dp.
		redPointParams.topMargin = redPointMarginTop  - innerPadding;
		redPointParams.leftMargin = badgeLeftMargin;
		redPointParams.addRule(RelativeLayout.ALIGN_LEFT, menuIcon.getId());
		addView(redPointNum, redPointParams);
		redPointNum.setVisibility(View.GONE);
		
		//新标签
		newBadge = new AlphaImageView(context);
		RelativeLayout.LayoutParams newBadgeParams = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
		newBadgeParams.topMargin = badgeMarginTop;
		newBadgeParams.leftMargin = badgeLeftMargin;
		newBadgeParams.addRule(RelativeLayout.ALIGN_LEFT, menuIcon.getId());
		
		newBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
		newBadge.setImageResource(R.drawable.menu_more_new_icon);
		addView(newBadge, newBadgeParams);
		newBadge.setVisibility(View.GONE);
	}
	
	/** 选中状态下显示圆角背景 */
	private void applySelectedBackground(View v, int radius){
		if(null == v){
			return;
		}
		// Only the selected state gets a drawable, so in every other state the view shows no
		// background, and toggling setSelected switches the rounded frame on and off. A null view
		// is ignored.
		StateListDrawable listDrawable = new StateListDrawable();
		
		Drawable bubbleSelectedBg = Util.getShapeRoundBg(Util.dipToPixel(getContext(), 1), ColorUtils2.getColorWithAlpha(1f), radius, Color.TRANSPARENT);
		listDrawable.addState(new int[]{android.R.attr.state_selected}, bubbleSelectedBg);
		
		v.setBackground(listDrawable);
	}
}
