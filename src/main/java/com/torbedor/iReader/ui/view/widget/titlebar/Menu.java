/*
 * Base for title bar menu items that wrap a view of type T, which each subclass supplies through
 * getMenuView. The constructors store a click listener and margins. Padding fields and the context
 * reference are public and are set separately. A static helper raises an already attached view's
 * right margin to a minimum.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;

public abstract class Menu<T extends View> {

	public interface OnMenuItemListener {
		void onMenuItemClick(View v);
	}

	public static final int DEFAULT_PADDING = 13;
	public static final int DEFAULT_MARGIN = 3;

	/**
	 * The weak reference does not keep the Context alive, so get() can return null once it is
	 * collected.
	 */
	public WeakReference<Context> mContextRef;

	public T mView;

	public int mPaddingLeft;
	public int mPaddingRight;
	public int mPaddingTop;
	public int mPaddingBottom;

	public int mLeftMargin;
	public int mRightMargin;
	public int mTopMargin;
	public int mBottomMargin;

	public OnMenuItemListener mOnMenuItemListener;

	public Menu() {

	}

	public Menu(OnMenuItemListener l, int leftMargin, int rightMargin) {
		// Top and bottom margins default to 0.
		this(l, leftMargin, 0, rightMargin, 0);
	}

	public Menu(OnMenuItemListener l, int leftMargin, int topMargin,
			int rightMargin, int bottomMargin) {
		mOnMenuItemListener = l;
		mLeftMargin = leftMargin;
		mRightMargin = rightMargin;
		mTopMargin = topMargin;
		mBottomMargin = bottomMargin;
	}

	public int getLeftMargin() {
		return mLeftMargin;
	}

	public int getRightMargin() {
		return mRightMargin;
	}

	public int getTopMargin() {
		return mTopMargin;
	}

	public int getBottomMargin() {
		return mBottomMargin;
	}

	/**
	 * This is true only when all four paddings are nonzero, so one zero side makes it false.
	 */
	public boolean hasPadding() {
		return (mPaddingLeft != 0) && (mPaddingTop != 0)
				&& (mPaddingRight != 0) && (mPaddingBottom != 0);
	}

	public abstract T getMenuView();

	/** Ensures the view's right margin in the title bar is at least DEFAULT_MARGIN dp. */
	public static void resetMenuRightMargin(View menuView) {
		if (menuView != null) {
			ViewGroup.LayoutParams params = menuView.getLayoutParams();
			// Views with any other layout params type are left unchanged.
			if (params instanceof TitleBar.LayoutParams) {
				TitleBar.LayoutParams lp = (TitleBar.LayoutParams) params;
				// A margin already above the minimum is kept, so this only ever raises it.
				lp.rightMargin = Math.max(
						lp.rightMargin,
						Util.dipToPixel(APP.getAppContext(), DEFAULT_MARGIN));
				menuView.setLayoutParams(lp);
			}
		}
	}

	public void setContextRef(Context context) {
		mContextRef = new WeakReference<Context>(context);
	}

}
