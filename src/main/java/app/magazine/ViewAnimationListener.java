/*
 * Animation listener that, when the animation ends, posts a BookMarkToggleRunnable built from
 * itself, carrying the controller and float value, to the controller's browser handler.
 */
package app.magazine;

import android.view.animation.Animation;

public class ViewAnimationListener implements Animation.AnimationListener {
	public final float value;
	public final BookMarkController controller;

	public ViewAnimationListener(BookMarkController controller, float num) {
		this.controller = controller;
		value = num;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
		controller.browser.mHandler.post(new BookMarkToggleRunnable(this));
	}

	public void onAnimationRepeat(Animation animation) {
	}

}
