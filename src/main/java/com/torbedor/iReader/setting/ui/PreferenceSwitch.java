/*
 * Shows a settings row with a title, an optional divider and a SwitchCompat whose thumb and track
 * are drawn in code. Title and divider visibility come from the PreferenceCustom styled attributes
 * or from setters, which store values and update views only when bound. onBindView finds the
 * views, applies the stored state, then attaches CheckedListener, which asks the preference change
 * listener through callChangeListener before accepting a toggle and flips the switch back when
 * refused. Thumb and track drawables are rebuilt on every bind, and the thumb also whenever the
 * VIP icon flag changes.
 */
package com.torbedor.iReader.setting.ui;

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

public class PreferenceSwitch extends SwitchPreference{
	
	public View contentView;
	public TextView titleView;
	public SwitchCompat switchButton;
	public View divider;
	/**
	 * One listener instance is reused across binds.
	 */
	public final CheckedListener checkListener = new CheckedListener();
	
    /**
     * Applied only at bind; a hidden switch is INVISIBLE, so it keeps its space in the row.
     */
    public boolean switchVisible = true;
    public String title;
    public String summary;
    public boolean dividerVisible;
    public int itemLayout;
	public Context context;
	/**
	 * -1 leaves the title's alpha untouched; any value of 0 or more is applied at bind.
	 */
	public float titleAlpha = -1;
	public boolean showVipIcon = false;

	/**
	 * Returns false when the change listener rejects newValue.
	 */
	public static boolean dispatchCheckedChange(PreferenceSwitch pref, Object newValue) {
		return pref.callChangeListener(newValue);
	}
	
	private void initContext(Context context){
		this.context = context;
		setLayoutResource(R.layout.preference_switch);
	}
	
    public PreferenceSwitch(Context context) {
    	this(context, null);
	}

	public PreferenceSwitch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PreferenceSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only indices 1 and 3 are read; any other attribute is ignored, and the array is recycled
		// once the loop ends.
		TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.PreferenceCustom, defStyle, 0);
        final int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
        	int attr = a.getIndex(i);
        	// index 1: title text, index 3: divider visibility
        	switch (attr) {
			case 1:
				title = a.getString(attr);
				break;
			case 3:
				dividerVisible = a.getBoolean(attr, false);
				break;
			default:
				break;
			}
        }
        a.recycle();
        
        initContext(context);
	}
	
	/**
	 * Takes effect at once when bound, otherwise at the next bind, since onBindView also rebuilds
	 * the thumb.
	 */
	public void setShowVipIcon(boolean show) {
		showVipIcon = show;
		updateThumbDrawable();
	}

	/**
	 * Does nothing before bind. The thumb is a white oval with a shadow oval behind it, plus the
	 * tinted VIP bitmap when enabled; checked and unchecked layers are identical, so the thumb
	 * looks the same in both states.
	 */
	private void updateThumbDrawable() {
		if (null == switchButton) {
			return;
		}

		int radius = Util.dipToPixel2(20);

		StateListDrawable states = new StateListDrawable();

		int shadowRadiu = Util.dipToPixel2(1);
		int whiteColor = 0xffffffff;
		int shadowColor = 0x59ffffff;

		GradientDrawable mGradienBackground = new GradientDrawable();
		mGradienBackground.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		mGradienBackground.setBounds(0, 0, radius, radius);
		mGradienBackground.setColor(whiteColor);
		mGradienBackground.setSize(radius, radius);
		mGradienBackground.setShape(GradientDrawable.OVAL);

		GradientDrawable shadowBackground = new GradientDrawable();
		shadowBackground.setColor(shadowColor);
		shadowBackground.setShape(GradientDrawable.OVAL);
		// The shadow is shifted right and down by shadowRadiu: with a 20dp radius it spans 1dp to
		// 21dp.
		shadowBackground.setBounds(shadowRadiu, shadowRadiu, radius + shadowRadiu, radius + shadowRadiu);
		shadowBackground.setSize(radius, radius);

		Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_read_thumb_vip);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
		bitmapDrawable.setColorFilter(Color.parseColor("#406B6B6B"), PorterDuff.Mode.SRC_IN);

		LayerDrawable checked;
		LayerDrawable normal;

		if (showVipIcon) {
			checked = new LayerDrawable(new Drawable[]{mGradienBackground, shadowBackground, bitmapDrawable});
			normal = new LayerDrawable(new Drawable[]{mGradienBackground, shadowBackground, bitmapDrawable});
		} else {
			checked = new LayerDrawable(new Drawable[]{mGradienBackground, shadowBackground});
			normal = new LayerDrawable(new Drawable[]{mGradienBackground, shadowBackground});
		}
		// An empty state set matches any state, and StateListDrawable uses the first match, so
		// this entry must come after the checked one.
		int[] pressedStateSet = {};
		states.addState(new int[]{android.R.attr.state_checked}, checked);
		states.addState(pressedStateSet, normal);

		switchButton.setThumbDrawable(states);
	}
	
	public class CheckedListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			boolean success = dispatchCheckedChange(PreferenceSwitch.this, isChecked);
			
			// revert the switch if the change listener rejected the new value
			if (!success) {
				// The listener is still attached, so reverting re-enters onCheckedChanged with the
				// old value, which is passed to the change listener again.
				buttonView.setChecked(!isChecked);
				return;
			}
			
			// Stores the accepted value on the preference through the setChecked override below.
			PreferenceSwitch.this.setChecked(isChecked);
		}
		
	}
	
	public void setTitleText(String text){
		if(!TextUtils.isEmpty(text)){
			this.title = text;
			if(titleView != null)
				titleView.setText(text);
		}
	}
	
	/**
	 * Only stored; it reaches the title view at the next bind.
	 */
	public void setTitleAlpha(float alpha) {
		titleAlpha = alpha;
	}
	
	/**
	 * Reads switchButton without a null check, so it needs a bound view. Checked is a solid
	 * rounded rectangle and unchecked a top-to-bottom grey gradient, both 34 by 14 dp with 36dp
	 * corners and an 8dp transparent stroke.
	 */
	public void updateTrackDrawable() {
		StateListDrawable states = new StateListDrawable();
		GradientDrawable background_checked = new GradientDrawable();
		int radius  = Util.dipToPixel2(8);
		int roundRadius = Util.dipToPixel2(36);		
		int backgroundWidth = Util.dipToPixel2(34);
		int backgroundHeight = Util.dipToPixel2(14);
		background_checked.setColor(0xa6ff6f2d);
		background_checked.setStroke(radius,getContext().getResources().getColor(R.color.transparent));  
		background_checked.setSize(backgroundWidth, backgroundHeight);
		background_checked.setShape(GradientDrawable.RECTANGLE); 
		background_checked.setCornerRadius(roundRadius); 
		int checkedStartColor = 0xffe7e7e7;
		int checkedEndColor = 0xffebebeb;
		GradientDrawable background_unchecked = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM ,
				new int[] {checkedStartColor ,checkedEndColor});  
		background_unchecked.setStroke(radius,getContext().getResources().getColor(R.color.transparent));  
		background_unchecked.setShape(GradientDrawable.RECTANGLE); 
		background_unchecked.setCornerRadius(roundRadius); 
		background_unchecked.setSize(backgroundWidth, backgroundHeight);
		background_unchecked.setBounds(0, 0, roundRadius, backgroundHeight);
		int[] pressedStateSet = {};
		states.addState(new int[]{android.R.attr.state_checked}, background_checked); 
		states.addState(pressedStateSet, background_unchecked); 
		switchButton.setTrackDrawable(states);
	}
	
	@Override
	public CharSequence getSummary() {
		return summary;
	}

    public SwitchCompat getSwitchButton() {
		return switchButton;
	}
    
	@Override
    public void onBindView(View view) {
    	super.onBindView(view);
    	contentView = view.findViewById(R.id.item_content);
		titleView = (TextView)view.findViewById(R.id.item_title);
		switchButton = (SwitchCompat)view.findViewById(R.id.switch_button);
		switchButton.setVisibility(switchVisible?View.VISIBLE:View.INVISIBLE);
		divider = view.findViewById(R.id.item_line);
    	setTitleText(title);
		// The listener is attached after the bound state is set, so neither a newly inflated nor a
		// reused view sends the initial state to a change listener.
		switchButton.setOnCheckedChangeListener(null);
		switchButton.setChecked(isChecked());
		setDividerVisible(dividerVisible);

		switchButton.setOnCheckedChangeListener(checkListener);
		// On O_MR1 and above the row also takes the common theme background and primary text
		// colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
			titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
		}
		if (titleAlpha >= 0) {
			titleView.setAlpha(titleAlpha);
		}

		updateThumbDrawable();
		updateTrackDrawable();
    }

	public void setSwitchVisible(boolean visible) {
		switchVisible = visible;
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		boolean changed = isChecked() != checked;
		if (changed) {
			switchButton.setChecked(checked);
		}
	}
    
    @Override
    public void setTitle(CharSequence title) {
    	super.setTitle(title);
    	setTitleText(title.toString());
    }
    
    public void setDividerVisible(boolean visible){
    	dividerVisible = visible;
    	// GONE removes the divider's space as well as hiding it.
    	if(divider != null){
    		if(visible)
    			divider.setVisibility(View.VISIBLE);
    		else 
    			divider.setVisibility(View.GONE);			
    	}
    }
}
