/*
 * Hosts LoadPluginFragment, built from the intent extras, in the viewroot container. replace runs
 * on every create, so a recreated activity gets a fresh fragment instead of keeping a restored
 * one.
 */
package com.torbedor.iReader.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

@SuppressLint("Registered")
public class LoadPluginActivity extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pluginactivity_layout);
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		Fragment f = LoadPluginFragment.newInstance(getIntent().getExtras());
		tr.replace(R.id.viewroot, f);
		tr.commit();
	}
	
}
