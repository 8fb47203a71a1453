/*
 * Hosts the bookstore plugin's ClubPlayerFragment in a bare frame layout. The fragment route is
 * built with PageRouter, gets the query of the incoming "url" extra appended, and replaces that
 * extra before the fragment is created. If no fragment can be created, the activity finishes at
 * once. The window is made translucent while resumed and opaque again on stop.
 */
package com.torbedor.iReader.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import app.plugin.PageRouter;

public class ClubPlayerActivity extends ActivityBase {

    public final String idKey;

    public ClubPlayerActivity() {
        idKey = "id";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WrapNoSaveStateFrameLayout content = new WrapNoSaveStateFrameLayout(this);

        this.setContentView(content);
        ActivityFee.finishFee();
        Bundle bundle = getIntent().getExtras();
        String router = PageRouter.buildPluginUrl("pluginwebdiff_bookstore") + "/ClubPlayerFragment";
        if( bundle != null ) {
            String url = bundle.getString("url");

            if( !TextUtils.isEmpty(url)){
                // The encoded query is copied as it is, so no re-encoding happens: a url whose
                // query is id=5&t=2 gives a route ending in /ClubPlayerFragment?id=5&t=2.
                String query = Uri.parse(url).getEncodedQuery();
                if( !TextUtils.isEmpty(query) ) {
                    router += "?" + query;
                }
            }

        }
        // A bundle is created when the intent has no extras, so the route can still be passed on.
        if( bundle == null ) {
            bundle = new Bundle();
        }
        // The original "url" is overwritten, so the fragment receives the plugin route rather than
        // the incoming link.
        bundle.putString("url", router);

        BaseFragment fragment = PageRouter.createPluginFragment(router, bundle);
        if( fragment != null ) {
            getCoverFragmentManager().startFragment(fragment, this);
        }else{
            finish();
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Closes with a slide-down animation and no entry animation for the screen underneath.
        Util.overridePendingTransition(this, R.anim.anim_none, R.anim.push_bottom_out);
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.convertActivityToTranslucent(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Util.convertActivityFromTranslucent(this);
    }
}
