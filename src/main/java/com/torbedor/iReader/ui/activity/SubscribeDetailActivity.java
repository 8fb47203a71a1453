package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import app.plugin.PageRouter;
import app.util2.StringUtils;

/**
 * 描述：订阅 - fragment 详情页 activity
 */
public class SubscribeDetailActivity extends ActivityBase {

	@Override
	public void finish() {
		// The exit animation is set after super.finish() so that it replaces the default close
		// transition.
		super.finish();
		Util.overridePendingTransition(this, R.anim.anim_none, R.anim.push_right_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The container must be in place before a fragment is started into it.
		setContentView(new WrapNoSaveStateFrameLayout(this));

		BaseFragment fragment = PageRouter.createPluginFragment(getIntent().getStringExtra("url"), getIntent().getExtras());
		// A null fragment means the "url" extra could not be turned into a page, so the activity
		// closes instead of staying blank.
		if (fragment != null) {
			getCoverFragmentManager().startFragment(fragment, this);
		} else {
			finish();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			String url = getIntent().getStringExtra("url");
			BaseFragment fragment = PageRouter.createPluginFragment(url, getIntent().getExtras());

			if (fragment != null) {
				// The "id" query parameter is compared with the top fragment's key to detect the
				// same page.
				String tradingId = Uri.parse(url).getQueryParameter("id");

				if (!StringUtils.isNullString(tradingId)
						&& getCoverFragmentManager() != null) {

					BaseFragment topFragment = getCoverFragmentManager().getTopFragment();

					//栈顶已是同一页面（类名和 id 都相同）时，不再重复打开
					if (topFragment != null
							&& !StringUtils.isNullString(topFragment.getFragmentKey())
							&& topFragment.getClass().getName().equals(fragment.getClass().getName())
							&& tradingId.equals(topFragment.getFragmentKey())) {

						// A repeated request for the page already on top is dropped.
						return;
					}
				}
				getCoverFragmentManager().startFragment(fragment, this);
			} else {
				finish();
			}
		} catch (Exception e){
			// do nothing
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// 0 means the current page plays no exit animation.
		Util.overridePendingTransition(this, R.anim.push_left_in, 0);
	}
}
