/*
 * Picks one of four reader settings fragments from the intent's setting type and hosts it. The
 * toolbar title comes from an optional title extra. The class also holds the extra keys and the
 * integer values that AbsReaderFragmentSetting maps onto list indices. On a fresh start onCreate
 * reads the type, adds the matching fragment and notifies ReaderSettingManager.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

import readersetting.ReaderSettingManager;

public class ActivityReaderSetting extends ActivityBase {

    public static final String TYPE_DEFAULT = "default";
    public static final String TYPE_CARTOON = "cartoon";
    public static final String TYPE_CHM = "chm";
    public static final String TYPE_PDF = "pdf";

    /**
     * Starts as TYPE_DEFAULT, but onCreate overwrites it with the intent extra, which is null when
     * the extra is absent.
     */
    public String currentType = TYPE_DEFAULT;
    public FragmentTransaction transaction;
    public static final String EXTRA_LOCAL_BOOK = "setting_local_book";
    public static final String EXTRA_SETTING_TYPE = "setting_type";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_FREE_TYPE = "free_type";
    public static final String EXTRA_IS_FINE_BOOK = "is_fine_book";
    /**
     * Stored values matched by AbsReaderFragmentSetting's switches; VALUE_ZERO_B and VALUE_ZERO_C
     * both equal 0 and are used in different switches.
     */
    public static final int VALUE_OFF = 0;
    public static final int VALUE_ON = 1;
    public static final int ANGLE_45 = 45;
    public static final int VALUE_ZERO_B = 0;
    public static final int ANGLE_90 = 90;
    public static final int ANGLE_120 = 120;
    public static final int VALUE_ZERO_C = 0;
    public static final int VALUE_FIVE = 5;
    public static final int VALUE_FIFTEEN = 15;
    public static final int VALUE_12000 = 12000;

    @Override
    public void assembleToolbar() {
        // A non-empty title extra wins; a missing intent, missing extras or an empty title fall
        // back to the generic setting title.
        if (getIntent() != null && getIntent().getExtras() != null) {
            String title = getIntent().getExtras().getString(EXTRA_TITLE);
            if (!TextUtils.isEmpty(title)) {
                mToolbar.setTitle(title);
                return;
            }
        }
        mToolbar.setTitle(R.string.setting);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Intent intent =  getIntent();
        if(intent != null){
            currentType = intent.getStringExtra(EXTRA_SETTING_TYPE);
        }
        // Only on a fresh start: after recreation the FragmentManager restores the fragment it
        // already holds, and adding another would stack a second one.
        if (savedInstanceState == null) {
            showSettingFragment(currentType);
        }

        // Runs on every onCreate, recreations included.
        ReaderSettingManager.onSettingOpened();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, not just on creation.
        APP.setCurrActivity(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Unknown or null types fall to the default branch, because each equals check is called on the
     * constant; for example type pdf adds FragmentSettingPDF tagged pdf. Only the default fragment
     * receives the intent extras as arguments.
     */
    public void showSettingFragment(String type){
        transaction = getFragmentManager().beginTransaction();
        if(TYPE_CARTOON.equals(type)){
            FragmentSettingCartoon fragment = new FragmentSettingCartoon();
            transaction.add(R.id.activity_setting, fragment, TYPE_CARTOON);
        }else if(TYPE_CHM.equals(type)){
            FragmentSettingCHM fragment = new FragmentSettingCHM();
            transaction.add(R.id.activity_setting,fragment, TYPE_CHM);
        }else if(TYPE_PDF.equals(type)){
            FragmentSettingPDF fragment = new FragmentSettingPDF();
            transaction.add(R.id.activity_setting,fragment, TYPE_PDF);
        } else {
            FragmentSettingDefault fragment = new FragmentSettingDefault();
            if(getIntent()!= null && getIntent().getExtras() != null){
                fragment.setArguments(getIntent().getExtras());
            }
            transaction.add(R.id.activity_setting,fragment, TYPE_DEFAULT);
        }
        transaction.commit();

    }
    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.getAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
