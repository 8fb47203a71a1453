/*
 * Shows one text row per plugin, built from plugin.toString() and followed by a thin divider,
 * inside contentLayout. contentLayout is assigned in onViewCreated just before the presenter is
 * asked to load plugins, so addPluginInfo works only after that point. Long-pressing a row copies
 * its text to the clipboard, vibrates for 30 ms and shows a toast.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.maintab.recommend.PluginListPresenter;

public class DgViewFragment extends BaseFragment<PluginListPresenter> implements View.OnLongClickListener{

	public LinearLayout contentLayout;
	public int paddingPx;
	public int dividerHeightPx;

	public DgViewFragment(){
		setPresenter(new PluginListPresenter(this));
	}

	/**
	 * Both sizes are converted from dp using the activity: 5 dp of padding and a 0.5 dp divider.
	 * They are set in onCreate so they are ready before any row is added.
	 */
	private void initDimens() {
		paddingPx = Util.dipToPixel(getActivity(), 5);
		dividerHeightPx = Util.dipToPixel(getActivity(), 0.5f);
	}

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle("PluginInfo");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDimens();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinstanceState) {
		return inflater.inflate(R.layout.fragment_dg_view, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);
		contentLayout = findViewById(R.id.dg_view_content_layout);
		// Loading starts only after contentLayout is found, since rows are appended to it.
		mPresenter.loadPlugins();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void addPluginInfo(Plug_Manifest plugin){
		TextView textView = new TextView(getActivity());
		textView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
		textView.setText(plugin.toString());
		textView.setOnLongClickListener(this);

		contentLayout.addView(textView);

		View divider = new View(getActivity());
		divider.setBackgroundResource(R.drawable.drawable_common_divide_line);
		// The divider spans the layout's full width and is dividerHeightPx tall.
		contentLayout.addView(divider, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeightPx));
	}

	@Override
	public boolean onLongClick(View v) {
		// The cast depends on this listener being set only on the TextViews created in
		// addPluginInfo.
		final TextView textView = (TextView) v;
		final String text = textView.getText().toString();

		ClipboardManager manager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		manager.setText(text);

		Vibrator vibrator = (Vibrator) APP.getAppContext().getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(30);

		APP.showToast("文本已复制到粘贴板");
		// Returning true consumes the long press.
		return true;
	}
}
