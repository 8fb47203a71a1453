/*
 * A switch preference row with a title and an optional divider whose track and thumb are drawn in
 * code. The constructor reads the title and divider flag from XML and sets the layout. onBindView
 * finds the views, syncs the switch with the stored state without firing the check listener,
 * applies titleAlpha, and rebuilds both drawables. setVipThumb rebuilds the thumb at once when a
 * switch is bound; otherwise the flag takes effect at the next bind. Toggles pass through
 * callChangeListener, and the switch is reverted when the change is refused.
 */
package com.zalverel.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.preference.SwitchPreference;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * 设置界面带开关按钮
 *
 */
public class PreferenceSwitch extends SwitchPreference {

	public Context context;

	public String title;
	public String summary;

	public boolean lineVisible;
	public boolean switchVisible = true;
	public int sourceIndex;

	public View contentView;
	public TextView titleView;
	public SwitchCompat switchButton;
	public View lineView;

	public final PreferenceSwitchCheckListener checkListener = new PreferenceSwitchCheckListener();
	/**
	 * -1 means the title's alpha is left alone; onBindView applies only values of 0 or more.
	 */
	public float titleAlpha = -1;
	/**
	 * When true, the thumb gets a third layer with a tinted bitmap.
	 */
	public boolean vipThumb = false;

	public class PreferenceSwitchCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// If the change is accepted it is stored; if it is refused, the widget is flipped back
			// to its old state.
			if(callChangeListener(isChecked)) {
				setChecked(isChecked);
			}else {
				buttonView.setChecked(!isChecked);
			}
		}
 	}

	public PreferenceSwitch(Context context){
		this(context, null);
	}

	public PreferenceSwitch(Context context, AttributeSet attr){
		this(context, attr, 0);
	}

	public PreferenceSwitch(Context context, AttributeSet attr, int defaultValue){
		super(context, attr, defaultValue);

		// Only styleable indices 1 and 3 are read, into title and lineVisible; other attributes
		// are skipped.
		final TypedArray a = context.obtainStyledAttributes(attr, com.vellelor.iReaderFree.R.styleable.PreferenceCustom, defaultValue, 0);
		final int indexCount = a.getIndexCount();
		for(int i = 0; i < indexCount; i++){
			final int index = a.getIndex(i);
			switch(index){
				case 1:
					title = a.getString(1);
					break;
				case 3:
					lineVisible = a.getBoolean(index,false);
					break;
			}
		}
		// The TypedArray is returned to its pool and must not be used after this.
		a.recycle();

		initLayout(context);
	}

	private void initLayout(Context context){
	    this.context = context;
		setLayoutResource(R.layout.preference_switch);
	}

	public void setTitleText(String text){
		// Null or empty text is ignored; before binding only the field is set, and onBindView
		// shows it later.
		if(!TextUtils.isEmpty(text)){
			title = text;
			if(titleView != null) {
				titleView.setText(text);
			}
		}
	}

	public SwitchCompat getSwitch(){
		return switchButton;
	}

	public void setSwitchVisible(boolean visible){
		// Applied only in the next onBindView.
		switchVisible = visible;
	}

	public void setVipThumb(boolean visible){
		vipThumb = visible;
		// The flag is kept even when no switch is bound yet; updateThumbDrawable then returns
		// early, and the next bind builds the thumb.
		updateThumbDrawable();
	}

	public void setLineVisible(boolean visible){
		lineVisible = visible;
		if(lineView != null){
			if(lineVisible) {
				lineView.setVisibility(View.VISIBLE);
			}else {
				// GONE takes the divider out of the layout entirely.
				lineView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setChecked(boolean check) {
		super.setChecked(check);
		// The widget is updated only when the stored state differs from the requested value.
		if((isChecked() != check)){
			switchButton.setChecked(check);
		}
	}

	@Override
	public CharSequence getSummary(){
		// Returns the public summary field rather than anything kept by the superclass.
		return summary;
	}

	@Override
	public void setTitle(CharSequence title){
		super.setTitle(title);
		setTitleText(title.toString());
	}

	@Override
	public void onBindView(View view){
		super.onBindView(view);

		contentView = view.findViewById(R.id.item_content);
		titleView = (TextView)view.findViewById(R.id.item_title);
		switchButton = (SwitchCompat)view.findViewById(R.id.switch_button);
		switchButton.setVisibility(switchVisible ? View.VISIBLE : View.INVISIBLE);
		lineView = view.findViewById(R.id.item_line);

		setTitleText(title);
		// The listener is detached so syncing the widget does not go through callChangeListener;
		// it is attached again at the next steps.
		switchButton.setOnCheckedChangeListener(null);
		switchButton.setChecked(isChecked());
		setLineVisible(this.lineVisible);
		switchButton.setOnCheckedChangeListener(checkListener);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
			titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
		}
		// Alpha is set only when setTitleAlpha was called with a value of 0 or more, for example
		// 0.5 gives a half-transparent title.
		if(titleAlpha >= 0) {
			titleView.setAlpha(titleAlpha);
		}
		// Both drawables are rebuilt on every bind, because the bound switch can be a new view.
		updateThumbDrawable();
		updateTrackDrawable();
	}

	/**
	 * Builds a two-state track: a solid fill when checked and a top-to-bottom gradient otherwise.
	 * Both are rectangles with an 8 dp transparent stroke, an intrinsic size of 34 by 14 dp, and a
	 * 36 dp corner radius.
	 */
	public void updateTrackDrawable(){
		StateListDrawable selector = new StateListDrawable();
		GradientDrawable select = new GradientDrawable();
		int r = Util.dipToPixel2(8);
		int h = Util.dipToPixel2(36);
		int w = Util.dipToPixel2(34);
		int s = Util.dipToPixel2(14);
		select.setColor(0xA6FF6F2D);
		select.setStroke(r,getContext().getResources().getColor(R.color.transparent));
		select.setSize(w,s);
		select.setShape(GradientDrawable.RECTANGLE);
		select.setCornerRadius(h);

		GradientDrawable unSelect = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFFE7E7E7,0xFFEBEBEB});
		unSelect.setStroke(r,getContext().getResources().getColor(R.color.transparent));
		unSelect.setShape(GradientDrawable.RECTANGLE);
		unSelect.setCornerRadius(h);
		unSelect.setSize(w,s);
		unSelect.setBounds(0,0,h,s);
		int[] checked = new int[]{
				android.R.attr.state_checked
		};
		// An empty state set matches every state. It is added after the checked entry because
		// StateListDrawable uses the first match, so the checked fill still wins.
		int[] unChecked = new int[0];
		selector.addState(checked, select);
		selector.addState(unChecked, unSelect);
		switchButton.setTrackDrawable(selector);
	}

	public void setTitleAlpha(float alpha){
		titleAlpha = alpha;
	}

	/**
	 * Builds the thumb from layers: a 20 dp white oval, then a translucent oval offset by 1 dp,
	 * and, when vipThumb is set, a bitmap.
	 */
	private void updateThumbDrawable(){
		if(switchButton == null){
			return;
		}
		int width = Util.dipToPixel2(20);
		StateListDrawable selector = new StateListDrawable();
		int r = Util.dipToPixel2(1);
		GradientDrawable thumbBg = new GradientDrawable();
		thumbBg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		thumbBg.setBounds(0,0,width,width);
		thumbBg.setColor(Color.WHITE);
		thumbBg.setSize(width,width);
		thumbBg.setShape(GradientDrawable.OVAL);

		GradientDrawable thumbShdow = new GradientDrawable();
		thumbShdow.setColor(0x59FFFFFF);
		thumbShdow.setShape(GradientDrawable.OVAL);
		thumbShdow.setBounds(r,r,width+r,width+r);
		thumbShdow.setSize(width,width);

		Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.ic_read_thumb_vip);
		BitmapDrawable vip = new BitmapDrawable(bitmap);
		// SRC_IN keeps the bitmap's shape and replaces its colors with the filter color.
		vip.setColorFilter(Color.parseColor("#406B6B6B"), PorterDuff.Mode.SRC_IN);

		Drawable[] drawables = null;
		if(vipThumb) {
			drawables = new Drawable[]{thumbBg, thumbShdow, vip};
		}else {
			drawables = new Drawable[]{thumbBg, thumbShdow};
		}
		LayerDrawable layerListSelect = new LayerDrawable(drawables);
		// Both states get the same layers, so the thumb looks the same whether checked or not; the
		// two LayerDrawables share the same child drawables.
		LayerDrawable layerListDefault = new LayerDrawable(drawables);

		int[] checked = new int[]{
				android.R.attr.state_checked
		};
		int[] unChecked1 = new int[0];
		selector.addState(checked, layerListSelect);
		selector.addState(unChecked1, layerListDefault);
		switchButton.setThumbDrawable(selector);
	}

}
