/*
 * Builds the About screen. onCreate inflates the layout and writes the version line. It then binds
 * six Line_SlideText rows to one shared listener, sets their titles and icons, hides the DG rows
 * and applies the policy visibility rule. The shared slideClickListener picks its action by
 * comparing the clicked view against the row fields, so those fields must be assigned before any
 * click arrives. onResume decides on each return whether the plugin-info row shows, and consumes a
 * one-shot flag in DgFlag when it does.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Line_SlideText;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;
import com.torbedor.iReader.ui.fragment.DgViewFragment;

import navigation.UrlOpener;

import policy.PolicyUtil;

import dg.DgFlag;

import app.util.StringUtils;

/**
 * 关于
 */

public class ActivityAbout extends ActivityBase {

    public Line_SlideText legalProvisionItem;
    public Line_SlideText serviceHotlineItem;
    public Line_SlideText privacyPolicyItem;
    public Line_SlideText networkDiagnoseItem;

    public Line_SlideText dgConfigItem;
    public Line_SlideText dgViewItem;
    /**
     * One listener serves every row. It identifies the source by reference equality with the row
     * fields, and a view that matches none of them is ignored.
     */
    public ListenerSlideText slideClickListener = new ListenerSlideText() {
        @Override
        public void onSlideClick(View v) {
            if(legalProvisionItem == v){
                UrlOpener.openUrl(URL.URL_AGREEMENT);
            }else if(serviceHotlineItem == v){
                // Reports event mu0801 with set=3 before dialing, so the event is sent even when
                // no dialer can be started.
                ArrayMap<String, String> arrayMap = new ArrayMap<>();
                arrayMap.put("set","3");
                BEvent.event("mu0801",arrayMap);
                // ACTION_DIAL only opens the dialer prefilled with the about_telphone number. If
                // starting it throws, a toast is shown instead and the slide transition is
                // skipped.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + APP.getString(R.string.about_telphone)));
                    startActivity(intent);
                    Util.overridePendingTransition(ActivityAbout.this, R.anim.push_left_in, R.anim.push_left_out);
                } catch (Exception e) {
                    APP.showToast(R.string.telphone_null);
                }
            }else if(v == networkDiagnoseItem){
                // Uses the same event id as the hotline row but with set=4, so the two rows are
                // told apart by the set value.
                ArrayMap<String, String> arrayMap = new ArrayMap<>();
                arrayMap.put("set","4");
                BEvent.event("mu0801",arrayMap);
                Intent intent = new Intent(ActivityAbout.this, NetworkDiagnoseActivity.class);
                startActivity(intent);
                Util.overridePendingTransition(ActivityAbout.this, R.anim.push_left_in, R.anim.push_left_out);
            }else if(v == privacyPolicyItem){
                UrlOpener.openUrl(URL.URL_PRIVACY);
            }else if(v == dgConfigItem){
                // Both DG rows open their fragment through the cover fragment manager rather than
                // starting a new activity.
                DgConfigFragment dgConfigFragment = new DgConfigFragment();
                getCoverFragmentManager().startFragment(dgConfigFragment);
            }else if(v == dgViewItem){
                DgViewFragment dgViewFragment = new DgViewFragment();
                getCoverFragmentManager().startFragment(dgViewFragment);
            }
        }
    };

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.about_back_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Must follow setContentView because it looks up R.id.aboutVersion in the inflated layout.
        showVersionInfo();
        legalProvisionItem = (Line_SlideText) findViewById(R.id.about_legal_provision);
        serviceHotlineItem = (Line_SlideText) findViewById(R.id.about_service_hotline);
        networkDiagnoseItem = (Line_SlideText) findViewById(R.id.about_network_diagnose);
        privacyPolicyItem = (Line_SlideText) findViewById(R.id.about_privacy_policy);
        dgConfigItem = (Line_SlideText) findViewById(R.id.about_dg_config);
        dgViewItem = (Line_SlideText) findViewById(R.id.about_dg_view);
        // Every row gets the same listener instance. The click branches rely on the fields
        // assigned just above.
        legalProvisionItem.setListenerSlideText(slideClickListener);
        serviceHotlineItem.setListenerSlideText(slideClickListener);
        networkDiagnoseItem.setListenerSlideText(slideClickListener);
        privacyPolicyItem.setListenerSlideText(slideClickListener);
        dgConfigItem.setListenerSlideText(slideClickListener);
        dgViewItem.setListenerSlideText(slideClickListener);
        // An empty summary leaves only the title. The hotline row shows the same number it dials
        // as its summary.
        legalProvisionItem.setTitleAndSummary(APP.getString(R.string.about_legal_provision), "");
        serviceHotlineItem.setTitleAndSummary(APP.getString(R.string.about_service_hotline), APP.getString(R.string.about_telphone));
        networkDiagnoseItem.setTitleAndSummary(APP.getString(R.string.diagnose_network_button), "");
        privacyPolicyItem.setTitleAndSummary(APP.getString(R.string.privacy_policy), "");
        dgConfigItem.setTitleAndSummary("DG环境配置", "");
        dgViewItem.setTitleAndSummary("插件信息", "");
        legalProvisionItem.setRightIcon(R.drawable.arrow_next);
        serviceHotlineItem.setRightIcon(R.drawable.icon_phone);
        networkDiagnoseItem.setRightIcon(R.drawable.arrow_next);
        privacyPolicyItem.setRightIcon(R.drawable.arrow_next);
        dgConfigItem.setRightIcon(R.drawable.arrow_next);
        // Both DG rows and their divider start hidden. onResume may show dgViewItem later, but
        // nothing in this class makes dgConfigItem visible again.
        dgConfigItem.setVisibility(View.GONE);
        dgViewItem.setVisibility(View.GONE);
        findViewById(R.id.about_item_divider_dg).setVisibility(View.GONE);
        // Called last so the policy rule overrides the default visibility of the legal and privacy
        // rows.
        refreshPolicyVisibility();
    }

    /**
     * Shows or hides the legal-provision and privacy rows together, based on
     * PolicyUtil.isPolicyHidden(). Both branches set visibility explicitly, so calling it again
     * after the policy state changes brings both rows back in step. It needs onCreate to have
     * assigned both fields first.
     */
    public void refreshPolicyVisibility() {
        if (PolicyUtil.isPolicyHidden()) {
            legalProvisionItem.setVisibility(View.GONE);
            privacyPolicyItem.setVisibility(View.GONE);
        }else{
            legalProvisionItem.setVisibility(View.VISIBLE);
            privacyPolicyItem.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is one-shot: it is cleared once the row is shown, so the next resume hides the
        // row again unless the flag is set anew.
        if (DgFlag.showDgItem) {
            dgViewItem.setVisibility(View.VISIBLE);
            DgFlag.showDgItem = false;
        } else {
            dgViewItem.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        // The right-slide exit animation mirrors the left-slide animation this screen uses when it
        // opens other screens.
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,R.anim.push_right_out);
    }

    /**
     * Builds text of the form about_version：V (M) or about_version：V (M,R). V is the installed
     * versionName, M is Device.deviceModel, and R is the ROM id, added only when it is non-empty.
     */
    private void showVersionInfo() {
        TextView versionTxt = (TextView) findViewById(R.id.aboutVersion);
        // This default stays only if the package lookup throws NameNotFoundException. The error is
        // logged and the screen still shows this value.
        String appVersion = Device.APP_UPDATE_VERSION;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        }
        StringBuilder versionStr = new StringBuilder();
        versionStr.append(getString(R.string.about_version)).append("：");
        versionStr.append(appVersion);
        versionStr.append(" (");
        if (StringUtils.isEmpty(DeviceInfor.getRomId())) {
            versionStr.append(Device.deviceModel);
        } else {
            versionStr.append(Device.deviceModel + ","
                    + DeviceInfor.getRomId());
        }
        versionStr.append(")");
        versionTxt.setText(versionStr.toString());
    }
}
