/*
 * A settings row made of a text label followed by a SwitchButton, built on ABSPluginView. init
 * inflates the row layout into this view and takes the label and the switch by child position, so
 * those two widgets must be the layout's first two children. A tap anywhere on the row flips the
 * switch, and the switch's change callback passes the new state to the OnCheckListener with this
 * row as the source. Both hooks are attached only by initListeners, which runs from the two
 * ...WithRefresh text setters.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.ui.extension.view.SwitchButton;

import zalverel.listener.OnCheckListener;

public class Line_CheckBox extends ABSPluginView {

	public TextView subjectView;
	public SwitchButton switchButton;
	public OnCheckListener checkListener;
	
	public Line_CheckBox(Context context) {
		this(context, null);
	}
	
	public Line_CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Inverts the current state so each tap toggles the switch; the switch's change
			// listener then reports the result.
			switchButton.setChecked(!switchButton.isChecked(), true);
		}
	};
	
	public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(checkListener != null){
				checkListener.onCheck(Line_CheckBox.this, isChecked);
			}
		}
	};

	private void initListeners() {
		// A background id of 0 means none was configured, so the current background is kept.
		if (mBackgroundId != 0) {
			setBackgroundResource(mBackgroundId);
		}
		switchButton.setOnCheckedChangeListener(checkedChangeListener);
		this.setOnClickListener(clickListener);
	}
	
	public void setCheckBackground(int mBackgroundId) {
	}
	
	public void setListenerCheck(OnCheckListener listener){
		this.checkListener = listener;
	}
	
	public boolean isChecked(){
		return switchButton.isChecked();
	}
	
	public void setChecked(boolean checked){
		switchButton.setChecked(checked);
	}

	public void setText(String text){
		subjectView.setText(text);
	}
	
	public void setTextId(int id){
		subjectView.setText(id);
	}
	
	public void setIcon( int resid ){
		if (0 != resid) {
			// setCompoundDrawables draws nothing unless bounds are set, so the bitmap's own pixel
			// size is used as the bounds. A resid of 0 leaves any current icon in place.
			Bitmap bmp = VolleyLoader.getInstance().get(getContext(), resid);
			BitmapDrawable bd = new BitmapDrawable(bmp);
			bd.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
			subjectView.setCompoundDrawables(bd, null, null, null);
		}
	}
	
	public void setTextIdWithRefresh(int id){
		// Each call re-registers the same listeners and reapplies the background. Until one of
		// these two setters runs, the row does not respond to taps or report switch changes.
		initListeners();
		subjectView.setText(id);
	}
	
	public void setTextWithRefresh(String text){
		initListeners();
		subjectView.setText(text);
	}

	
	@Override
	public void init(Context context, AttributeSet attrs, int defStyle) {
		APP.getLayoutInflater(context).inflate(R.layout.plugin_view_check_line, this, true);
		// The layout is inflated before the base init, and the children are read after it. If the
		// layout's child order changes, getChildAt(0) and getChildAt(1) no longer match the casts.
		super.init(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.plugin_attr);
		subjectView = (TextView) this.getChildAt(0);
		switchButton = (SwitchButton) this.getChildAt(1);
		if(0 != mSubjectColor){
			subjectView.setTextColor(mSubjectColor);
		}
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		ta.recycle();
	}

	@Override
	public void setSubjectColor(int color) {
		super.setSubjectColor(color);
		// A colour of 0 is treated as unset, so fully transparent black cannot be applied this
		// way.
		if (0 != mSubjectColor) {
			subjectView.setTextColor(mSubjectColor);
		}
	}
}
