/*
 * Bottom action bar for bookshelf editing that inflates its own content and wires the delete and
 * select-all areas to one shared click listener. That listener forwards each click to the
 * CacheThread registered with setIBottomClickListener. Callers drive the bar by selection count:
 * setSelectedNum enables or disables the whole subtree and switches the delete label between a
 * plain remove text and one that includes the count.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;

import zalverel.callback.CacheThread;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class BottomRelativeLayout extends ThemeLinearLayout {
	public final String moreRedPointKey = "key_more_red_point";
	public TextView mDelete;
	public TextView mSelect,deleteCountView;
	public View llDelete,tvSelectLayout;
	// Receives every click on the delete and select areas; while it is null, those clicks are
	// dropped.
	public CacheThread bottomClickListener;

	public BottomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public BottomRelativeLayout(Context context) {
		super(context);
		initView(context);
	}

	// Runs from both constructors, so the child views exist before any setter is called;
	// setSelectedNum and setDeleteCount use them without null checks.
	private void initView(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.bookshelf_bottom_bar_content, this);
		deleteCountView = (TextView) findViewById(R.id.tv_count);
		llDelete = findViewById(R.id.tv_delete_layout);
		tvSelectLayout = findViewById(R.id.tv_select_layout);
		mDelete = (TextView) findViewById(R.id.tv_bookshelf_edit_remove);
		mSelect = (TextView) findViewById(R.id.tv_bookshelf_select);
		Util.setContentDesc(deleteCountView,"bookshelf_delete_num");
		// Tags 1 and 17 let the shared click handler tell the delete area from the select area.
		llDelete.setTag(1);
		tvSelectLayout.setTag(17);
		llDelete.setOnClickListener(clickListener);
		tvSelectLayout.setOnClickListener(clickListener);
		Drawable whiteDrawable = APP.getResources().getDrawable(R.drawable.bookshelf_edit_del_bg);
		deleteCountView.setBackgroundDrawable(whiteDrawable);
	}

	// Field initializers run before the constructor bodies, so this listener already exists when
	// initView attaches it.
	public OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			throttleClick(v);
		}
	};


	public void setMoreLayoutEnable() {
	}

	public void setSelectAllEnable() {
		setChildViewEnable(tvSelectLayout, true);
	}

	// Sets the enabled flag on the view and, recursively, on every descendant, so disabling a
	// layout also disables its text and icon children.
	public void setChildViewEnable(View mView, boolean enable) {
		mView.setEnabled(enable);
		if (mView instanceof ViewGroup) {
			ViewGroup mGroup = (ViewGroup) mView;
			for (int i = 0; i < mGroup.getChildCount(); i++) {
				setChildViewEnable(mGroup.getChildAt(i), enable);
			}
		}
	}

	/**
	 * 设置是否启用底部栏按钮
	 */
	public void setViewBg(boolean enable) {
		// Applies to the whole bar, including the select-all area.
		setChildViewEnable(this, enable);
	}

	private void throttleClick(View v) {
		if (bottomClickListener != null) {
			bottomClickListener.onClick(v);
		}
	}

	public void setIBottomClickListener(CacheThread bottomClickListener) {
		this.bottomClickListener = bottomClickListener;
	}

	/**
	 * 隐藏删除按钮上的数字
	 */
	@SuppressLint("SetTextI18n")
	public void setDeleteCount(int count) {
		// The count argument is ignored; the badge is hidden on every call.
		deleteCountView.setVisibility(View.GONE);
	}

	public void setSelectedNum(int num) {
		// Zero disables the whole bar, select-all included, and any positive count enables it;
		// e.g. 3 yields the delete_num string formatted with 3, while 0 falls back to
		// public_remove.
		setChildViewEnable(this, num > 0);
		mDelete.setText(num == 0 ? getResources().getString(R.string.public_remove) : getResources().getString(R.string.delete_num, num));
	}

	public void setSelectText(int res) {
		if (mSelect != null) {
			// res is a string resource id, resolved by setText(int).
			mSelect.setText(res);
		}
	}

}
