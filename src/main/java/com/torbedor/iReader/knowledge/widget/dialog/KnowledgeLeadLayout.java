/*
 * Builds in code the body of a guide dialog. A close button sits at the top right, followed by a
 * first text with a bold prefix, a divider, two more texts, a width-fitted image and a wide bottom
 * button, each stacked under the previous one with BELOW rules. The layout params of the stacked
 * views are kept in fields so updateLayout can rewrite their margins in place for portrait or
 * landscape and reapply them. The constructor runs updateLayout once, and the owner calls it again
 * after the orientation changes.
 */
package com.torbedor.iReader.knowledge.widget.dialog;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.knowledge.widget.ResizeImageView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AlphaImageView;

/*
 * 引导对话框主体布局
 */
public class KnowledgeLeadLayout extends RelativeLayout {

	public AlphaImageView  closeButton;
	public TextView        text1, text2, text3;
	public View            divider;
	public ResizeImageView leadImage;
	public TextView        bottomButton;
	
	/**
	 * These are held so updateLayout can mutate the same objects rather than rebuild them; the
	 * close button's params stay local because they never change with orientation.
	 */
	public LayoutParams text1LayoutParams;
	public LayoutParams text2LayoutParams;
	public LayoutParams text3LayoutParams;
	public LayoutParams dividerLayoutParams;
	public LayoutParams leadImageLayoutParams;
	public LayoutParams bottomButtonLayoutParams;
	/** 创建引导对话框使用的布局参数 */
	public int horizontalMargin;
	/**
	 * These values are dp converted to pixels; updateLayout overwrites horizontalMargin,
	 * textTopMargin and bottomPadding on each call.
	 */
	public int textTopMargin;
	public int bottomPadding;
	public int btnSideMargin;
	public int btnTopMarginPortrait;
	public int imageTopMarginPortrait;
	public int btnTopMarginLandscape;
	public int imageTopMarginLandscape;
	public int dividerMargin;
	public int closeTopMargin;
	
	public KnowledgeLeadLayout(Context context) {
		this(context, null);
	}

	public KnowledgeLeadLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KnowledgeLeadLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initViews(context);
	}

	private void initViews(Context context){
		horizontalMargin = Util.dipToPixel(context, 25);
		textTopMargin = Util.dipToPixel(context, 68);
		bottomPadding = Util.dipToPixel(context, 46);
		btnSideMargin = Util.dipToPixel(context, 60);
		btnTopMarginPortrait = Util.dipToPixel(context, 57);
		int closeIconSize = Util.dipToPixel(context, 40);
		Util.dipToPixel(context, 36.0F);
		int closePadding = Util.dipToPixel(context, 16);
		btnTopMarginLandscape = Util.dipToPixel(context, 20);
		dividerMargin = Util.dipToPixel(context, 8);
		closeTopMargin = Util.dipToPixel(context, 4);
		
		//头图上边距：竖屏、横屏
		imageTopMarginPortrait = Util.dipToPixel(context, 23);
		// The landscape image margin is negative, pulling the image up by about 10dp toward the
		// third text.
		imageTopMarginLandscape = Util.dipToPixel(context, -10);
		
		//关闭按钮
		closeButton = new AlphaImageView(context);
		closeButton.setId(R.id.id_knowledge_dialog_close_btn);
		closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Padding only on the top and right shrinks the drawn icon within its 40dp square and
		// shifts it toward the bottom-left corner.
		closeButton.setPadding(0, closePadding, closePadding, 0);
		
		LayoutParams closeLayoutParams = new LayoutParams(closeIconSize, closeIconSize);
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeLayoutParams.topMargin = closeTopMargin;
		addView(closeButton, closeLayoutParams);
		closeButton.setImageResource(R.drawable.icon_knowledge_dialog_close);
		
		//文本1
		text1 = new TextView(context);
		text1.setId(R.id.id_knowledge_dialog_text_1);
		text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		text1.setTextColor(context.getResources().getColor(R.color.color_222222));
		text1LayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(text1, text1LayoutParams);
		String text1Text = context.getResources().getString(R.string.knowledge_lead_text1);
		//首先检索第一个逗号
		int firstCommaPos = text1Text.indexOf((char)0xFF0C);
		if(firstCommaPos > 0){
			SpannableString builder = new SpannableString(text1Text);
			// This bolds the four characters before the found character and the character itself:
			// with it at index 10, the span covers 6 up to 11, end exclusive.
			builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), firstCommaPos - 4, firstCommaPos + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			text1.setText(builder);
		}else{
			text1.setText(text1Text);
		}
		
		//分割线
		divider = new View(context);
		divider.setId(R.id.id_knowledge_dialog_divider);
		divider.setBackgroundColor(context.getResources().getColor(R.color.color_book_bottom_shadow));
		// The height is 1 raw pixel, not converted from dp; the same margin is applied on the left
		// and right, and on the top and bottom.
		dividerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		dividerLayoutParams.leftMargin = dividerLayoutParams.rightMargin = horizontalMargin;
		dividerLayoutParams.topMargin = dividerLayoutParams.bottomMargin = dividerMargin;
		dividerLayoutParams.addRule(RelativeLayout.BELOW, text1.getId());
		addView(divider, dividerLayoutParams);
		
		//文本2
		text2 = new TextView(context);
		text2.setId(R.id.id_knowledge_dialog_text_2);
		text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		text2.setTextColor(context.getResources().getColor(R.color.color_222222));
		text2.setText(R.string.knowledge_lead_text2);
		
		text2LayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		text2LayoutParams.addRule(RelativeLayout.BELOW, divider.getId());
		addView(text2, text2LayoutParams);
		
		//文本3
		text3 = new TextView(context);
		text3.setId(R.id.id_knowledge_dialog_text_3);
		text3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		text3.setTextColor(context.getResources().getColor(R.color.color_222222));
		text3.setText(R.string.knowledge_lead_text3);
		
		text3LayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		text3LayoutParams.addRule(RelativeLayout.BELOW, text2.getId());
		addView(text3, text3LayoutParams);
		
		//头图
		leadImage = new ResizeImageView(context);
		leadImage.setId(R.id.id_knowledge_dialog_lead_image);
		leadImage.setImageResId(R.drawable.image_knowledge_dialog_open);
		
		leadImageLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		leadImageLayoutParams.addRule(RelativeLayout.BELOW, text3.getId());
		addView(leadImage, leadImageLayoutParams);
		
		//底部按钮
		bottomButton = new TextView(context){
			// Press状态
			@Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                setAlpha(pressed ? 0.5f : 1f);
            }
		};
		bottomButton.setId(R.id.id_knowledge_dialog_bottom_btn);
		bottomButton.setGravity(Gravity.CENTER);
		bottomButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		bottomButton.setTextColor(context.getResources().getColor(R.color.white));
		bottomButton.getPaint().setFakeBoldText(true);
		bottomButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_knowledge_lead_dialog_btn));
		// The button height reuses the 40dp close icon size.
		bottomButtonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, closeIconSize);
		bottomButtonLayoutParams.addRule(RelativeLayout.BELOW, leadImage.getId());
		addView(bottomButton, bottomButtonLayoutParams);
		bottomButton.setText(context.getResources().getString(R.string.dialog_i_know));
		
		// Applies the orientation-dependent margins at once, so the first layout already matches
		// the current screen.
		updateLayout();
	}
	
	/** 横竖屏切换时更新布局参数 */
	public void updateLayout(){
		// Portrait shows the divider and uses the 25dp side margin; landscape hides it, widens the
		// side margin to 58dp and cuts the bottom padding from 46dp to 10dp.
		if(Util.isScreenPortrait()){
			horizontalMargin = Util.dipToPixel(getContext(), 25);
			textTopMargin = Util.dipToPixel(getContext(), 68);
			bottomPadding = Util.dipToPixel(getContext(), 46);
			
			divider.setVisibility(View.VISIBLE);
			text2LayoutParams.topMargin = 0;
			text3LayoutParams.topMargin = closeTopMargin;
			
			leadImageLayoutParams.topMargin = imageTopMarginPortrait;
			
			bottomButtonLayoutParams.topMargin = btnTopMarginPortrait;
		}else{
			horizontalMargin = Util.dipToPixel(getContext(), 25 + 33);
			textTopMargin = Util.dipToPixel(getContext(), 68);
			bottomPadding = Util.dipToPixel(getContext(), 10);
			
			divider.setVisibility(View.GONE);
			// With the divider GONE, text2 takes the divider margin as its own top gap, and text3
			// drops the small gap it has in portrait.
			text2LayoutParams.topMargin = dividerMargin;
			text3LayoutParams.topMargin = 0;
			
			leadImageLayoutParams.topMargin = imageTopMarginLandscape;
			
			bottomButtonLayoutParams.topMargin = btnTopMarginLandscape;
		}
		
		text1LayoutParams.leftMargin = horizontalMargin;
		text1LayoutParams.rightMargin = horizontalMargin;
		text1LayoutParams.topMargin = textTopMargin;
		text2LayoutParams.leftMargin = horizontalMargin;
		text2LayoutParams.rightMargin = horizontalMargin;
		text3LayoutParams.leftMargin = horizontalMargin;
		text3LayoutParams.rightMargin = horizontalMargin;
		leadImageLayoutParams.leftMargin = horizontalMargin;
		leadImageLayoutParams.rightMargin = horizontalMargin;
		
		bottomButtonLayoutParams.leftMargin = bottomButtonLayoutParams.rightMargin = btnSideMargin;
		
		setPadding(0, 0, 0, bottomPadding);
		
		// The params objects were changed in place; setting them again makes each view request a
		// new layout so the new margins take effect.
		text1.setLayoutParams(text1LayoutParams);
		text2.setLayoutParams(text2LayoutParams);
		text3.setLayoutParams(text3LayoutParams);
		leadImage.setLayoutParams(leadImageLayoutParams);
		bottomButton.setLayoutParams(bottomButtonLayoutParams);
	}
}
