/*
 * Popup that starts a frame animation each time it is shown, provided the base class's animEnabled
 * flag is set. The animated view is looked up by animViewId inside the content view, whose
 * background must be an AnimationDrawable, so setAnimViewId must be called before showing.
 * Exceptions from showing at a location and any Throwable from dismissing are logged instead of
 * propagated.
 */
package zalverel.popup;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.tools.LOG;

public class AnimPopupWindow extends BasePopupWindow {

	public int animViewId;
	public int animDuration;
	/**
	 * Holds the content view passed to the constructor, not the anchor given to the show methods.
	 */
	public View anchorView;

	public AnimPopupWindow(View contentView) {
		super(contentView);
		anchorView = contentView;
	}

	private void startAnimation() {
		if (animEnabled) {
			ImageView imgArrow = (ImageView) anchorView
					.findViewById(animViewId);
			final AnimationDrawable drawable = (AnimationDrawable) imgArrow
					.getBackground();
			// Starting is posted to the view's queue so that it runs after the popup has been
			// attached.
			imgArrow.post(new Runnable() {
				public void run() {
					drawable.start();
				}
			});
		}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Throwable tx) {
			LOG.e(tx);
		}
	}

	public AnimPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
		anchorView = contentView;
	}

	public AnimPopupWindow(View contentView, int width, int height,
			boolean focusable) {
		super(contentView, width, height, focusable);
		anchorView = contentView;
	}

	@Override
	public void setTouchInterceptor(View.OnTouchListener l) {
		super.setTouchInterceptor(l);
	}

	@Override
	public void showAsDropDown(View anchor) {
		super.showAsDropDown(anchor);
		startAnimation();
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		super.showAsDropDown(anchor, xoff, yoff);
		startAnimation();
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		try {
			super.showAtLocation(parent, gravity, x, y);
			startAnimation();
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public void setAnimViewId(int animViewId) {
		this.animViewId = animViewId;
	}

}
