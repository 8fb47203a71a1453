/*
 * Lays out a horizontal card row that holds a content view and, in some states, a DigestLayout
 * sign-in panel. updateVisibility uses the rec type and FreeControl's welfare flag to choose
 * between showing the panel, creating and attaching it when needed, and hiding it. bindContentView
 * and removeContentView move a content view supplied from outside into and out of the row, at the
 * position held in the static insertIndex.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import action.BookDigestManager;

/**
 * 签到or推荐书
 */
public class ShelfRecBookParentView extends LinearLayout {

	public View mContentView;
	public DigestLayout mDigestLayout;
	/**
	 * Static, so every row shares one value. With the default 0, the content view is inserted
	 * ahead of any existing child, which places it left of the panel.
	 */
	public static int insertIndex = 0;

	public ShelfRecBookParentView(Context context) {
		this(context, null);
	}

	public ShelfRecBookParentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShelfRecBookParentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundDrawable(PluginRely.getAppContext().getResources().getDrawable(R.drawable.card_item_bg));
	}

	public void updateVisibility(int newRecType) {
		if (newRecType == 11111 && FreeControl.getInstance().isShowWelfare()) {
			// A view that already has another parent cannot be added here without an exception, so
			// a new panel is built whenever the old one is missing or attached elsewhere.
			if (mDigestLayout == null || mDigestLayout.getParent() != this) {
				mDigestLayout = new DigestLayout(getContext());
			}
			LOG.e("shelfRecBook" + " + mDigestLayout.getParent() != this" + (mDigestLayout.getParent() != this));

			// The panel gets a fixed 92dp width and full height; the content view's weight of 1
			// takes whatever width remains.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Util.dipToPixel2(92), ViewGroup.LayoutParams.MATCH_PARENT);
			mDigestLayout.setLayoutParams(params);
			// The listener is set again on every call, replacing the previous one. A tap clears
			// the panel's reward number before notifying BookDigestManager.
			mDigestLayout.setViewClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PluginRely.inQuickClick())
						return;
					mDigestLayout.clearRewardNum();
					BookDigestManager.getInstance().onSignButtonClick();
				}
			});
			if (mDigestLayout.getParent() != this)
				addView(mDigestLayout);

			mDigestLayout.adjustLayoutMargins();
			LOG.e("shelfRecBook" + " + " + "签到布局展示了");
			mDigestLayout.setVisibility(VISIBLE);
		} else if (mDigestLayout != null) {
			LOG.e("shelfRecBook" + " + " + "签到布局隐藏了");
			mDigestLayout.setVisibility(GONE);
		}
	}

	/**
	 * 移除书籍ab布局
	 */
	public View removeContentView() {
		// Returns the detached view so a caller can bind it into another row; it returns null when
		// nothing was bound.
		removeView(mContentView);
		View removedView = mContentView;
		mContentView = null;

		return removedView;
	}

	/**
	 * 绑定书籍ab布局
	 */
	public void bindContentView(View contentView) {
		if (mContentView == contentView)
			return;

		LOG.e("shelfRecBook" + " + " + "绑定内容布局了");

		// Removing the view first keeps a re-bind inside this row from adding it twice. A view
		// still attached to a different parent must be detached by the caller, for example through
		// that row's removeContentView.
		removeView(contentView);
		mContentView = contentView;
		// A width of 0 with weight 1 makes the content fill the space left after the 92dp panel.
		LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		mContentView.setLayoutParams(params);
		addView(contentView,insertIndex);
	}

	public View getContentView() {
		return mContentView;
	}

	public DigestLayout getDigestLayout() {
		return mDigestLayout;
	}
}
