/*
 * Hosts a fragment loaded from the bookstore plugin in a full-window container. The window is made
 * translucent while the screen is visible, and the screen slides down on finish.
 */
package com.zalverel.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.zalverel.ui.ui.ActivityFee;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import plugin.FragmentFactory;

public class ClubPlayerActivity extends ActivityBase {
    public final String idKey = "id";

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.anim_none, R.anim.push_bottom_out);
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WrapNoSaveStateFrameLayout wrapLayout = new WrapNoSaveStateFrameLayout(this);
        setContentView(wrapLayout);
        ActivityFee.finishFee();
        Bundle extra = getIntent().getExtras();
        // The fragment address is the plugin path plus "/ClubPlayerFragment", with the query of
        // any "url" extra appended. For a url whose query is id=5, the path ends in
        // "/ClubPlayerFragment?id=5". The "url" extra is then replaced by this address before the
        // fragment is built.
        String path = FragmentFactory.getPluginPath("pluginwebdiff_bookstore") + "/ClubPlayerFragment";
        if (extra != null) {
            String url = extra.getString("url");
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                String query = uri.getQuery();
                path = path + "?" + query;
            }
        } else {
            extra = new Bundle();
        }
        extra.putString("url", path);
        BaseFragment mFragment = FragmentFactory.createFragment(path, extra);
        // If the factory returns no fragment, the screen closes instead of showing an empty
        // container.
        if (mFragment != null) {
            getCoverFragmentManager().startFragment(mFragment, this);
        } else {
            finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Translucency is switched on at each resume and off at each stop, so it only applies
        // while the screen is in front.
        Util.convertActivityToTranslucent(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Util.convertActivityFromTranslucent(this);
    }

}
