/*
 * A settings row with a title TextView and a SwitchCompat, inflated into a RelativeLayout. Every
 * constructor calls initView, which finds the two widgets by id and wires the listeners, so the
 * row works right after construction. A tap on the row toggles the switch. Any actual change of
 * state, whether from a tap or from setChecked, is reported to the OnCheckListener with this row
 * as the source.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;

import zalverel.listener.OnCheckListener;

public class Line_SwitchCompat extends RelativeLayout {

	public TextView subjectView;
	public SwitchCompat switchButton;
	public OnCheckListener checkListener;
	
	public Line_SwitchCompat(Context context) {
		super(context);
		this.initView(context);
	}
	
	public Line_SwitchCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
	}
	
	public Line_SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.initView(context);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public Line_SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.initView(context);
	}
	

	public OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles the switch; the switch's own change listener then notifies checkListener.
			switchButton.setChecked(!switchButton.isChecked());
		}
	};
	
	public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Without a listener the change goes unreported; setListenerCheck can attach one at
			// any time after construction.
			if(checkListener != null){
				checkListener.onCheck(Line_SwitchCompat.this, isChecked);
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
	
	public void setSubjectColor(int color) {
		// Unlike the ABSPluginView rows, any colour, including 0, is applied directly.
		subjectView.setTextColor(color);
	}
	
	public void setIcon( int resid ){
		if (0 != resid) {
			// The bitmap's own size is set as its bounds because setCompoundDrawables needs
			// explicit bounds. A resid of 0 leaves the icon unchanged.
			Bitmap bmp = VolleyLoader.getInstance().get(getContext(), resid);
			BitmapDrawable bd = new BitmapDrawable(bmp);
			bd.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
			subjectView.setCompoundDrawables(bd, null, null, null);
		}
	}
	
	private void initView(Context context) {
        APP.getLayoutInflater(context).inflate(R.layout.swithcompat_view_check_line, this, true);

		subjectView = (TextView) findViewById(R.id.subject);
		switchButton = (SwitchCompat) findViewById(R.id.switch_button);

		// Listeners are attached only after both views are found. The row's own click handler
		// makes the whole line a target for toggling.
		switchButton.setOnCheckedChangeListener(checkedChangeListener);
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
