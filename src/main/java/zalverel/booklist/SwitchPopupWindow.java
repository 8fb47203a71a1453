/*
 * Popup that takes two text views from its anchor and reports clicks on either of them to one
 * ClickListener, and dismisses itself on a touch-down outside its bounds. Each constructor calls
 * onTargetClick(anchor) after the base constructor, so both views are wired before the caller can
 * use them.
 */
package zalverel.booklist;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;

import zalverel.guide.BasePopupWindow;

public class SwitchPopupWindow extends BasePopupWindow {
	public TextView openTextView;
	public TextView closeTextView;
	public ClickListener clickListener;


	/**
	 * Shared by both text views. Clicks that arrive before setClickListener is called are dropped.
	 */
	public View.OnClickListener clickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				clickListener.onClick(v);
			}
		}
	};


	public SwitchPopupWindow(View anchor) {
		super(anchor);
		onTargetClick(anchor);
	}

	public SwitchPopupWindow(View anchor, int width, int height) {
		super(anchor, width, height);
		onTargetClick(anchor);
	}
	
	public SwitchPopupWindow(View anchor, int width, int height, boolean animated) {
		super(anchor, width, height,animated);
		onTargetClick(anchor);
	}


	public TextView getCloseTextView() {
		return closeTextView;
	}

	public void setCloseText(String txt) {
		closeTextView.setText(txt);
	}

	public TextView getOpenTextView() {
		return openTextView;
	}
	public void setOpenText(String txt) {
		openTextView.setText(txt);
	}


	@Override
	public void onTargetClick(View anchor) {
		// The anchor must contain both ids. A missing view makes findViewById return null, and the
		// setOnClickListener call then throws.
		openTextView = (TextView) anchor.findViewById(R.id.switch_open_tv);
		closeTextView = (TextView) anchor.findViewById(R.id.switch_close_tv);
		openTextView.setOnClickListener(clickHandler);
		closeTextView.setOnClickListener(clickHandler);
	}

	@Override
	public void handleTouch(View view, MotionEvent event) {
		if (isShowing() && event.getAction() == MotionEvent.ACTION_DOWN
				&& isOutside((int) event.getY(), (int) event.getX())) {
			dismiss();
		}
	}

	public boolean isOutside(int y, int x) {
		// Points on the edge count as inside, e.g. y equal to getHeight() is not outside, while y
		// = -1 is.
		return y<0||x<0||y>getHeight()||x>getWidth();
	}
	@Override
	public void onPrepare() {
		
	}
	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}


	public static interface ClickListener {
		void onClick(View v);
	}

}
