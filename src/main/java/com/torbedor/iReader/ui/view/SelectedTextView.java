/*
 * A TextView that flips its selected state on every click before passing the click on. It installs
 * itself as the real click listener, and the overridden setOnClickListener only stores the
 * caller's listener, so the toggle always happens first. Passing null removes only the caller's
 * callback, not the toggling.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 在setOnClickListener的基础上点击时自动切换selected属性的TextView
 */
public class SelectedTextView extends TextView implements View.OnClickListener {

	public OnClickListener userClickListener;
	
	public SelectedTextView(Context context) {
		super(context);
		installClickListener();
	}

	public SelectedTextView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		installClickListener();
	}

	public SelectedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		installClickListener();
	}

	@RequiresApi(api = 21)
	public SelectedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		installClickListener();
	}

	private void installClickListener() {
		// Calls the superclass directly, because the overridden setter would only store this as
		// the user listener.
		super.setOnClickListener(this);
	}
	
	@Override
	public void setOnClickListener(@Nullable OnClickListener l) {
		this.userClickListener = l;
	}
	
	@Override
	public void onClick(View v) {
		setSelected(!isSelected());
		if (userClickListener != null) {
			userClickListener.onClick(v);
		}
	}
}
