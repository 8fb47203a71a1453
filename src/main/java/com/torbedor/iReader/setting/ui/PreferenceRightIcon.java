/*
 * Shows a settings row with a title, summary, right-hand icon, separator line and red-dot marker.
 * Each value is kept in a field so it survives rebinding. onBindView looks up the views, reapplies
 * every stored value, then calls the optional BindListener so callers can apply extras that are
 * not stored, such as icon or title tint. On API level 27 and above, an enabled row then has its
 * background and title color reset to the common theme resources.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.View.box.ZyCompatTextView;

public class PreferenceRightIcon extends Preference {

	public Context context;
	public View contentView;
	public String title;
	public ZyCompatTextView titleView;
	public String summary;
	public TextView summaryView;
	public int iconRes;
	public ImageView iconView;
	public View lineView;
	public boolean lineVisible;
	public View redPointView;
	public boolean redPointVisible;
	public BindListener bindListener;

	public PreferenceRightIcon(Context context) {
		this(context, null);
	}

	public PreferenceRightIcon(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PreferenceRightIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.PreferenceCustom,
				defStyle, 0);
		int count = a.getIndexCount();
		for (int i = 0; i < count; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
				case 0:
					// The arrow drawable is used only when index 0 is present but holds no
					// resource id. With the attribute absent, iconRes stays 0.
					iconRes = a.getResourceId(0, R.drawable.setting_right_arrow);
					break;
				case 1:
					title = a.getString(1);
					break;
				case 4:
					summary = a.getString(4);
					break;
				case 3:
					lineVisible = a.getBoolean(3, false);
					break;
			}
		}
		a.recycle();
		initLayout(context);
	}

	private void initLayout(Context context) {
		this.context = context;
		setLayoutResource(R.layout.preference_right_icon);
	}

	/**
	 * The color goes only to the currently bound view and is not stored. It is lost on the next
	 * bind unless reapplied, for example from the bind listener.
	 */
	public void setTitleColor(int color) {
		if (titleView != null) {
			titleView.setTextColorForce(color);
		}
	}

	public boolean isRedPointVisible() {
		return redPointVisible;
	}

	/**
	 * The flag is kept so every later bind shows or hides the dot the same way. GONE also frees
	 * the dot's layout space.
	 */
	public void setRedPointVisible(boolean visible) {
		this.redPointVisible = visible;
		if (redPointView != null) {
			if (visible) {
				redPointView.setVisibility(View.VISIBLE);
			} else {
				redPointView.setVisibility(View.GONE);
			}
		}
	}

	public void setBindListener(BindListener listener) {
		this.bindListener = listener;
	}

	public void setIconResource(int iconResId) {
		this.iconRes = iconResId;
		if (iconView != null) {
			iconView.setImageResource(iconRes);
		}
	}

	/**
	 * Tints the right icon, called from the bind listener since it is not kept across binds.
	 */
	public void setIconColor(int color) {
		if (iconView != null) {
			iconView.setColorFilter(color);
		}
	}

	public void setLineVisible(boolean visible) {
		this.lineVisible = visible;
		if (lineView != null) {
			if (visible) {
				lineView.setVisibility(View.VISIBLE);
			} else {
				lineView.setVisibility(View.GONE);
			}
		}
	}

	public void setSummaryText(String text) {
		if (!TextUtils.isEmpty(text)) {
			this.summary = text;
			if (summaryView != null) {
				summaryView.setText(summary);
			}
		}
	}

	public void setTitleText(String text) {
		if (!TextUtils.isEmpty(text)) {
			this.title = text;
			if (titleView != null) {
				titleView.setText(title);
			}
		}
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		contentView = view.findViewById(R.id.item_content);
		titleView = (ZyCompatTextView) view.findViewById(R.id.item_title);
		summaryView = (TextView) view.findViewById(R.id.item_summary);
		iconView = (ImageView) view.findViewById(R.id.item_icon);
		lineView = view.findViewById(R.id.item_line);
		redPointView = view.findViewById(R.id.item_red_point);
		setTitleText(title);
		setSummaryText(summary);
		setIconResource(iconRes);
		setLineVisible(lineVisible);
		setRedPointVisible(redPointVisible);

		// Runs after all stored values are applied, so the listener's changes override them. The
		// exception is the title color, which the branch below replaces on API 27 and above for
		// enabled rows.
		if (bindListener != null) {
			bindListener.onBind();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && isEnabled()) {
			contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
			titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Before the first bind, titleView is null and only the framework enabled state changes.
		if (titleView != null) {
			titleView.setEnabled(enabled);
		}
	}

	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		setSummaryText(summary.toString());
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		setTitleText(title.toString());
	}

	public interface BindListener {
		void onBind();
	}
}
