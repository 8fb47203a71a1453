/*
 * Full-screen popup base that every constructor configures the same way through initView. It sets
 * match-parent width and height, so the width and height passed to a constructor are overridden.
 * It also sets a translucent black background, no focus and no outside touches. The animEnabled
 * flag is read by subclasses to decide whether to animate when shown.
 */
package zalverel.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BasePopupWindow extends PopupWindow {

	public boolean animEnabled = false;

	public BasePopupWindow(View contentView) {
		super(contentView);
		initView(contentView);
	}

	public BasePopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
		initView(contentView);
	}

	public BasePopupWindow(View contentView, int width, int height,
			boolean focusable) {
		super(contentView, width, height, focusable);
		initView(contentView);
	}

	/**
	 * Inflates without a parent, so the layout's root layout parameters are not applied.
	 */
	public static View inflateView(Context context, int viewLayout) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(viewLayout, null);
	}

	public void initView(View contentView) {
		// Calling setContentView again here repeats what the superclass constructor has already
		// set.
		setContentView(contentView);
		setFocusable(false);
		setOutsideTouchable(false);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

		ColorDrawable bg = new ColorDrawable(Color.parseColor("#8c000000"));
		setBackgroundDrawable(bg);
	}

	public boolean isAnimEnabled() {
		return animEnabled;
	}

	public void setAnimEnabled(boolean animEnabled) {
		// The argument is ignored; animation is always enabled.
		this.animEnabled = true;
	}

	@Override
	public void setTouchInterceptor(View.OnTouchListener l) {
		super.setTouchInterceptor(l);
	}

}
