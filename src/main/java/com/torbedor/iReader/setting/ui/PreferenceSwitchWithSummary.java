/*
 * A switch preference row with a title, a summary line and an optional divider, drawn from its own
 * layout. The constructor fills title, summary and lineVisible from XML attributes and sets the
 * layout. The setters store values in fields and update the views only when they exist, and
 * onBindView applies the stored values after it finds the views. User toggles go through the inner
 * listener, which asks the preference's change listener and then either commits the value or flips
 * the widget back.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.SwitchPreference;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;

/**
 * 设置界面带开关按钮（带文字说明）
 *
 */
public class PreferenceSwitchWithSummary extends SwitchPreference {

	public Context context;

	public String title;
	public String summary;
	
	public boolean lineVisible;
	public boolean switchVisible = true;
	public int sourceIndex;

	public View contentView;
	public TextView titleView;
	public TextView summaryView;
	public SwitchCompat switchButton;
	public View lineView;

	/**
	 * One listener instance is reused on every bind; onBindView detaches it while syncing the
	 * widget and attaches it again afterwards.
	 */
	public final PreferenceSwitchWithSummaryCheckListener checkListener = new PreferenceSwitchWithSummaryCheckListener();

	public class PreferenceSwitchWithSummaryCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// If the change listener accepts, the value is stored through setChecked; if it
			// refuses, the widget is set back to its previous state.
			if(callChangeListener(isChecked)) {
				setChecked(isChecked);
			}else {
				buttonView.setChecked(!isChecked);
			}
		}
 	}

	public PreferenceSwitchWithSummary(Context context){
		this(context, null);
	}

	public PreferenceSwitchWithSummary(Context context, AttributeSet attr){
		this(context, attr, 0);
	}

	public PreferenceSwitchWithSummary(Context context, AttributeSet attr, int defaultValue){
		super(context, attr, defaultValue);

		// Only styleable indices 1, 3 and 4 are read, into title, lineVisible and summary; any
		// other attribute present is skipped.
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
				case 4:
					summary = a.getString(index);
					break;
			}
		}
		// The TypedArray goes back to its pool here and must not be read after this line.
		a.recycle();

		initLayout(context);
	}

	private void initLayout(Context context){
	    this.context = context;
		setLayoutResource(R.layout.preference_switch_with_summary);
	}

	public void setTitleText(String text){
		// Null or empty text is ignored and the old title stays; before binding only the field
		// changes, and onBindView shows it later.
		if(!TextUtils.isEmpty(text)){
			title = text;
			if(titleView != null) {
				titleView.setText(text);
			}
		}
	}

	/**
	 * Reached only through setSummary, so a null or empty summary leaves the previous text in
	 * place.
	 */
	private void setSummaryText(String text){
		if(!TextUtils.isEmpty(text)){
			summary = text;
			if(summaryView != null) {
				summaryView.setText(text);
			}
		}
	}

	public SwitchCompat getSwitch(){
		return switchButton;
	}

	/**
	 * Only the field changes here; the switch's visibility is applied in the next onBindView.
	 */
	public void setSwitchVisible(boolean visible){
		switchVisible = visible;
	}

	public void setLineVisible(boolean visible){
		lineVisible = visible;
		if(lineView != null){
			if(lineVisible) {
				lineView.setVisibility(View.VISIBLE);
			}else {
				// GONE removes the divider from the layout, so it takes no space.
				lineView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setChecked(boolean check) {
		super.setChecked(check);
		// The widget is touched only when the stored state differs from the requested value.
		if((isChecked() != check)){
			switchButton.setChecked(check);
		}
	}

	@Override
	public CharSequence getSummary(){
		// Returns the cached field, not the value stored by super.setSummary.
		return summary;
	}

	@Override
	public void setTitle(CharSequence title){
		super.setTitle(title);
		setTitleText(title.toString());
	}

	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		setSummaryText(summary == null ? null : summary.toString());
	}

	@Override
	public void onBindView(View view){
		super.onBindView(view);

		contentView = view.findViewById(R.id.item_content);
		titleView = (TextView)view.findViewById(R.id.item_title);
		summaryView = (TextView)view.findViewById(R.id.item_summary);
		switchButton = (SwitchCompat)view.findViewById(R.id.switch_button);
		// INVISIBLE hides the switch but keeps its space in the row.
		switchButton.setVisibility(switchVisible ? View.VISIBLE : View.INVISIBLE);
		lineView = view.findViewById(R.id.item_line);
	
		setTitleText(title);
		// The listener is removed first, so the programmatic setChecked on the next line does not
		// run callChangeListener.
		switchButton.setOnCheckedChangeListener(null);
		switchButton.setChecked(isChecked());
		setLineVisible(this.lineVisible);
		// Goes through setSummary, so the superclass also receives the cached summary.
		setSummary(this.summary);
		switchButton.setOnCheckedChangeListener(checkListener);
		// On API 27 and above, the row background and title color come from the theme resources.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
			titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
		}
	}
	
}
