/*
 * Shows a LoadPluginFragment, built from the launching intent's extras, inside R.id.viewroot. The
 * fragment is replaced on every onCreate, including after recreation, so a restored copy gives way
 * to a fresh one.
 */
package com.zalverel.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

@SuppressLint("Registered")
public class LoadPluginActivity extends ActivityBase
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pluginactivity_layout);
        FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
        mTransaction.replace(R.id.viewroot, LoadPluginFragment.newInstance(getIntent().getExtras()));
        mTransaction.commit();
    }

}
