/*
 * Hosts a single screen built by FragmentFactory from the intent's "url" extra and the intent's
 * extras, inside a frame layout. When the factory returns null, the activity finishes at once. A
 * new intent replaces the stored one and pushes another fragment. The push is skipped when the top
 * fragment has the same class and its key equals the url's "id" query parameter. Starting another
 * activity slides it in from the right; finishing slides this one out to the right.
 */
package com.zalverel.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import fragment.FragmentFactory;

import util.StringUtils;

public class SubscribeDetailActivity extends ActivityBase {


    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.anim_none, R.anim.push_right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is only a container; the actual page is pushed through
        // getCoverFragmentManager().
        setContentView(new WrapNoSaveStateFrameLayout(this));

        String url = getIntent().getStringExtra("url");
        // A null fragment means the url maps to no known page, so the activity closes instead of
        // showing an empty frame.
        BaseFragment f = FragmentFactory.createFragment(url, getIntent().getExtras());
        if (f != null) {
            getCoverFragmentManager().startFragment(f, this);
        } else {
            finish();
            return;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so the getIntent() calls below read its url and extras rather than
        // the launch intent's.
        setIntent(intent);

        // Any exception while creating the page or parsing the url is swallowed, leaving the
        // current fragment stack as it was.
        try {
            String url = getIntent().getStringExtra("url");
            BaseFragment f = FragmentFactory.createFragment(url, getIntent().getExtras());
            if (f != null) {
                // Example: a url with id=42 arrives while the top fragment is of the same class
                // with key "42"; the method returns without pushing a duplicate.
                String id = Uri.parse(url).getQueryParameter("id");
                // 栈顶已是同一页面时不再重复打开
                if (!StringUtils.isEmpty(id) && getCoverFragmentManager() != null) {
                    BaseFragment topF = getCoverFragmentManager().getTopFragment();
                    if (topF != null && !StringUtils.isEmpty(topF.getFragmentKey())
                            && topF.getClass().getName().equals(f.getClass().getName())
                            && id.equals(topF.getFragmentKey())) {
                        return;
                    }
                }
                getCoverFragmentManager().startFragment(f, this);
            } else {
                finish();
                return;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Only an enter animation is given; 0 means no exit animation for this activity.
        Util.overridePendingTransition(this, R.anim.push_left_in, 0);
    }

}
