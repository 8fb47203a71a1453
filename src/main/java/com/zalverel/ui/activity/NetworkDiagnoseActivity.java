/*
 * Hosts a NetworkDiagnoseFragment under a toolbar titled with the diagnose-network string, and
 * slides right on finish.
 */
package com.zalverel.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;

public class NetworkDiagnoseActivity extends ActivityBase {
    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.diagnose_network_button);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose);
        // Only a first creation adds the fragment; after recreation the fragment manager restores
        // the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            mFragmentTransaction.add(R.id.fragment_container, NetworkDiagnoseFragment.newInstance());
            mFragmentTransaction.commit();
        }
    }
}
