/*
 * A variant of Line_SwitchCompat with its own layout: a RelativeLayout that centres its contents
 * and makes the whole row toggle a SwitchCompat. Each constructor runs initView, which finds the
 * title and the switch by id and wires the click and change listeners, so callbacks work from
 * construction on. This variant also lets callers set the title's text size and replace the
 * switch's thumb and track drawables.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;

import zalverel.listener.OnCheckListener;

public class Line_SwitchCompat_Land extends RelativeLayout {

	public TextView subjectView;
	public SwitchCompat switchButton;
	public OnCheckListener checkListener;
	
	public Line_SwitchCompat_Land(Context context) {
		super(context);
		this.initView(context);
	}
	
	public Line_SwitchCompat_Land(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
	}
	
	public Line_SwitchCompat_Land(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.initView(context);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public Line_SwitchCompat_Land(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.initView(context);
	}
	

	public OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Flips the current state; the change listener below then reports the new value.
			switchButton.setChecked(!switchButton.isChecked());
		}
	};
	
	public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// setChecked from code also reaches this callback when the state changes, so
			// checkListener sees both taps and changes made in code.
			if(checkListener != null){
				checkListener.onCheck(Line_SwitchCompat_Land.this, isChecked);
			}
		}
	};

	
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
	
	public void setTextSize(float textSize) {
		// TextView.setTextSize(float) reads the value in scaled pixels (sp).
		subjectView.setTextSize(textSize);
	}
	
	public void setSubjectColor(int color) {
		subjectView.setTextColor(color);
	}
	
	public void setThumbDrawable(Drawable thumb) {
		switchButton.setThumbDrawable(thumb);
	}
	
	public void setTrackDrawable(Drawable track) {
		switchButton.setTrackDrawable(track);
	}
	
	public void setIcon( int resid ){
		if (0 != resid) {
			// Bounds are set to the bitmap's size because setCompoundDrawables draws nothing
			// without them. A resid of 0 keeps the current icon.
			Bitmap bmp = VolleyLoader.getInstance().get(getContext(), resid);
			BitmapDrawable bd = new BitmapDrawable(bmp);
			bd.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
			subjectView.setCompoundDrawables(bd, null, null, null);
		}
	}
	
	private void initView(Context context) {
        APP.getLayoutInflater(context).inflate(R.layout.swithcompat_view_check_land, this, true);

		subjectView = (TextView) findViewById(R.id.subject);
		// Both lookups require the layout to define the subject and switch_button ids. If either
		// is missing, the listener wiring and every setter fail with a NullPointerException.
		switchButton = (SwitchCompat) findViewById(R.id.switch_button);

		switchButton.setOnCheckedChangeListener(checkedChangeListener);
		// Centres the children within this RelativeLayout; Line_SwitchCompat does not set a
		// gravity.
		this.setGravity(Gravity.CENTER);
		this.setOnClickListener(clickListener);
		this.setBackgroundColor(Color.TRANSPARENT);
	}


    public void setTitleTextId(int resId) {
        subjectView.setText(resId);
    }

    public void setTitleText(String title) {
        subjectView.setText(title);
    }
}
