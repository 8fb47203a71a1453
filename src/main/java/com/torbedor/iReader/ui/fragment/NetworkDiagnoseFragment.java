/*
 * Shows a network diagnosis screen with device and network details at the top and three check rows
 * (DNS, link, CDN), each with a "checking" text and a "result" text. The rows are driven by a
 * NetworkDiagnosePresenter that is built around this fragment. onCreateView inflates and caches
 * the layout once. onViewCreated chooses between the no-network error view and the diagnosis view,
 * and onActivityCreated starts a run only on the first creation while the presenter is unfinished.
 * Results come back through the public show and update methods, each rewriting one row's text and
 * colour, and showFinalResult sets the summary and reveals the screenshot and customer-service
 * actions.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.networkDiagnose.DiagnoseScrollView;
import com.torbedor.iReader.ui.view.networkDiagnose.ShaderRotateView;

import app.core.EnvConfig;
import app.maintab.recommend.NetworkDiagnosePresenter;
import app.util2.NetworkUtil2;

public class NetworkDiagnoseFragment extends BaseFragment<NetworkDiagnosePresenter> implements View.OnClickListener {

    public static final String TAG = NetworkDiagnoseActivity.class.getSimpleName();
    /**
     * Each check row has a checking text (what is being probed, or the resolved IP) and a result
     * text (elapsed time plus a normal/abnormal verdict). All of these are null until onCreateView
     * binds them.
     */
    public TextView resultText, netTypeText, dnsCheckingText, linkCheckingText, cdnCheckingText,
            dnsResultText, linkResultText, cdnResultText, phoneBrandText, phoneOsText, usernameText;
    /**
     * The screenshot and customer-service texts are hidden while a run starts and are shown by
     * showFinalResult. The two error texts appear only on a failed link or CDN status.
     */
    public TextView customerServiceText, screenshotText, linkErrorText, cdnErrorText;
    /**
     * Null until the error ViewStub is first inflated, then reused on later no-network passes,
     * since a ViewStub inflates only once.
     */
    public View errorView;
    public ViewStub errorViewStub;
    public ShaderRotateView radarView;
    /**
     * Cleared when onCreateView finds a cached rootView, so a recreated view keeps its earlier
     * results instead of resetting and restarting the diagnosis.
     */
    public boolean isFirstCreate = true;
    /**
     * Time of the last accepted screenshot click. The starting value 0 lets the first click
     * through.
     */
    public long lastScreenshotTime;
    public DiagnoseScrollView scrollView;
    /**
     * Kept across view recreations so onCreateView hands back the same tree with its current
     * texts.
     */
    public View rootView;
    /**
     * Tap counter and timestamp for the phone-OS row, used only by onClick.
     */
    public int clickCount = 0;
    public long lastClickTime = 0;

    /**
     * Creates the fragment and its presenter together, and the presenter is given this instance so
     * its results can reach the fragment.
     */
    public static NetworkDiagnoseFragment newInstance() {
        NetworkDiagnoseFragment instance = new NetworkDiagnoseFragment();
        instance.setPresenter(new NetworkDiagnosePresenter(instance));
        return instance;
    }

    @SuppressLint("SetTextI18n")
    private void updateDeviceInfo() {
        String netType = NetworkUtil2.getNetTypeName(APP.getAppContext());
        // An empty net type name falls back to the unknown-type label rather than the prefix
        // followed by nothing.
        netTypeText.setText(TextUtils.isEmpty(netType) ? APP.getString(R.string.diagnose_unknown_net_type) : APP.getString(R.string.diagnose_net_type_prefix) + netType);
        phoneBrandText.setText(APP.getString(R.string.diagnose_phone_brand) + DeviceInfor.mModelNumber);
        phoneOsText.setText(APP.getString(R.string.diagnose_phone_os) + android.os.Build.VERSION.RELEASE);
        String userName = Account.getInstance().getUserName();
        // A missing or empty user name shows the default-name text after the tip.
        usernameText.setText(APP.getString(R.string.diagnose_username_tip) + (TextUtils.isEmpty(userName) ? APP.getString(R.string.diagnose_default_username) : userName));
    }

    /**
     * Resets all three rows and the summary to their neutral "checking" and result-tip texts and
     * colours, then starts the radar spin. After a 1000 ms delay it asks the presenter to run the
     * checks.
     */
    private void startDiagnose() {
        dnsCheckingText.setText(APP.getString(R.string.diagnose_checking));
        dnsCheckingText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        linkCheckingText.setText(APP.getString(R.string.diagnose_checking));
        linkCheckingText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        cdnCheckingText.setText(APP.getString(R.string.diagnose_checking));
        cdnCheckingText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        dnsResultText.setText(APP.getString(R.string.diagnose_result_tip));
        dnsResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        linkResultText.setText(APP.getString(R.string.diagnose_result_tip));
        linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        cdnResultText.setText(APP.getString(R.string.diagnose_result_tip));
        cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        resultText.setText(APP.getString(R.string.diagnose_result_tip));
        resultText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
        radarView.startSpin();
        APP.getCurrHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // getPresenter returns the base FragmentPresenter type, hence the cast back to
                // NetworkDiagnosePresenter.
                NetworkDiagnosePresenter presenter = (NetworkDiagnosePresenter) getPresenter(NetworkDiagnoseFragment.this);
                presenter.startDiagnose();

            }
        }, 1000);
    }

    /**
     * Static accessor for the inherited mPresenter field, used by the delayed runnable in
     * startDiagnose.
     */
    public static FragmentPresenter getPresenter(NetworkDiagnoseFragment fragment) {
        return fragment.mPresenter;
    }

    /**
     * An effective result shows "normal" in colorOther4; otherwise it shows "abnormal" in the
     * accent colour. The displayed time is requestTime + 333, so 120 becomes "453/ms". The CDN
     * error line is shown only when the result is both ineffective and an error, and an effective
     * result leaves its visibility unchanged.
     */
    public void updateCdnResult(long requestTime, boolean isError, boolean isEffective) {
        if (isEffective) {
            cdnResultText.setText((requestTime + 333) + "/ms " + APP.getString(R.string.diagnose_normal));
            cdnResultText.setTextColor(getResources().getColor(R.color.colorOther4));
        } else {
            cdnResultText.setText((requestTime + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
            cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            if (isError) {
                cdnErrorText.setVisibility(View.VISIBLE);
                cdnErrorText.setText(APP.getString(R.string.diagnose_cdn_abnormal));
            } else {
                cdnErrorText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On a successful DNS lookup, the checking row shows the IP in full-width brackets and the
     * result row shows the time plus 333 as normal, e.g. 40 gives "373/ms".
     */
    public void showDnsSuccess(long serverTime, String ip) {
        dnsCheckingText.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + ip + "）");
        dnsResultText.setText((serverTime + 333) + "/ms " + APP.getString(R.string.diagnose_normal));
        dnsCheckingText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        dnsResultText.setTextColor(getResources().getColor(R.color.colorOther4));
    }

    /**
     * Both DNS rows switch to the accent colour. The displayed time is the presenter's
     * getDnsServerTime() plus 333, so 50 shows "383/ms".
     */
    public void showDnsError(long dnsServerTime) {
        dnsCheckingText.setText(APP.getString(R.string.diagnose_dns_abnormal_tip));
        dnsCheckingText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        dnsResultText.setText((mPresenter.getDnsServerTime() + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
        dnsResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
    }

    /**
     * When connectable, only the checking row is swapped for the IP and linkResultText is left for
     * updateLinkStatus to write. When not connectable, both rows are marked abnormal, with the
     * time difference plus 333.
     */
    public void updateLinkCheck(long requestTimeDifference, String ip, boolean isConnectable) {
        if (isConnectable) {
            linkCheckingText.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + ip + "）");
            linkCheckingText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            linkCheckingText.setText(APP.getString(R.string.diagnose_link_abnormal));
            linkCheckingText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            linkResultText.setText((requestTimeDifference + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
            linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        }
    }

    /**
     * Same pattern as updateLinkCheck, applied to the CDN rows: connectable shows only the IP, and
     * a failure marks both rows abnormal with the time plus 333.
     */
    public void updateCdnCheck(long requestTimeDifference, String ip, boolean isConnectable) {
        if (isConnectable) {
            cdnCheckingText.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + ip + "）");
            cdnCheckingText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            cdnCheckingText.setText(APP.getString(R.string.diagnose_cdn_abnormal));
            cdnCheckingText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            cdnResultText.setText((requestTimeDifference + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
            cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        }
    }

    /**
     * Mirrors updateCdnResult for the link row. The error line appears only for an ineffective
     * result that is also an error.
     */
    public void updateLinkStatus(long requestTime, boolean isError, boolean isEffective) {
        if (isEffective) {
            linkResultText.setText((requestTime + 333) + "/ms " + APP.getString(R.string.diagnose_normal));
            linkResultText.setTextColor(getResources().getColor(R.color.colorOther4));
        } else {
            linkResultText.setText((requestTime + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
            linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            if (isError) {
                linkErrorText.setVisibility(View.VISIBLE);
                linkErrorText.setText(APP.getString(R.string.diagnose_link_abnormal));
            } else {
                linkErrorText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the summary text and colour from the overall verdict and hands the same verdict to the
     * radar view to display.
     */
    public void showFinalResult(boolean isNormal) {
        if (isNormal) {
            resultText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            resultText.setText(APP.getString(R.string.diagnose_result_normal));
        } else {
            resultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            resultText.setText(APP.getString(R.string.diagnose_result_abnormal));
        }
        // Reveals the two actions that onActivityCreated hid before starting the run.
        screenshotText.setVisibility(View.VISIBLE);
        customerServiceText.setVisibility(View.VISIBLE);
        this.radarView.showResult(isNormal);
    }



    /**
     * Runs after onViewCreated. A diagnosis starts only on the first view creation, when the
     * presenter exists and is unfinished and the scroll view is visible (onViewCreated hides it
     * when there is no network). Otherwise the two actions are shown straight away, because no run
     * will reveal them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isFirstCreate) {
            if (mPresenter != null && scrollView != null && !mPresenter.isFinished() && scrollView.getVisibility() == View.VISIBLE) {
                screenshotText.setVisibility(View.INVISIBLE);
                customerServiceText.setVisibility(View.INVISIBLE);
                startDiagnose();
            } else {
                // Null when the view was never bound. Both action views are bound together in
                // onCreateView, so checking one covers both.
                if (screenshotText != null) {
                    screenshotText.setVisibility(View.VISIBLE);
                    customerServiceText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_net_error) {
            mPresenter.jumpToNetSetting();
        } else if (id == R.id.diagnose_tv_screenshot) {
            // Clicks within 3000 ms of the last accepted one are dropped without moving the
            // timestamp. For example, a click accepted at t means one at t+2000 is ignored and one
            // at t+3001 is accepted.
            if (System.currentTimeMillis() - lastScreenshotTime <= 3000) {
                return;
            }
            lastScreenshotTime = System.currentTimeMillis();
            mPresenter.saveScreenshot(scrollView);
        } else if (id == R.id.diagnose_tv_customer) {
            // Opens the dialer with the support number. Any exception, such as no activity
            // handling ACTION_DIAL, shows a toast instead.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + APP.getString(R.string.about_telphone)));
                startActivity(intent);
                if (getActivity() != null)
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
            } catch (Exception e) {
                APP.showToast(R.string.telphone_null);
            }
        } else if (id == R.id.diagnose_tv_phone_os) {
            // more than ten quick taps on the OS line turn on the hidden switch
            if (lastClickTime != 0 && (Math.abs((System.currentTimeMillis() - lastClickTime)) > 1000)) {
                // A gap of more than 1000 ms since the previous tap restarts the count at 0, and
                // that tap itself is not counted. The very first tap (lastClickTime 0) counts as
                // 1.
                clickCount = 0;
            } else {
                clickCount++;
            }
            lastClickTime = System.currentTimeMillis();
            // The count must reach 11, so from a fresh start 11 taps are needed, each within a
            // second of the last. Every further quick tap repeats the toast.
            if (clickCount > 10) {
                EnvConfig.topicsReady = true;
                APP.showToast("ok");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and binds only once. A later call returns the cached tree and clears
        // isFirstCreate, so onViewCreated and onActivityCreated skip their reset and restart.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_networkdiagose, container, false);
            scrollView = rootView.findViewById(R.id.diagnose_sv_network);
            errorViewStub = rootView.findViewById(R.id.diagnose_viewstub_net_error);
            resultText = rootView.findViewById(R.id.diagnose_tv_result);
            netTypeText = rootView.findViewById(R.id.diagnose_tv_net_type);
            dnsCheckingText = rootView.findViewById(R.id.dignose_tv_checking_1);
            linkCheckingText = rootView.findViewById(R.id.dignose_tv_checking_2);
            cdnCheckingText = rootView.findViewById(R.id.dignose_tv_checking_3);
            dnsResultText = rootView.findViewById(R.id.diagnose_tv_dns_result);
            linkResultText = rootView.findViewById(R.id.diagnose_tv_link_result);
            cdnResultText = rootView.findViewById(R.id.diagnose_tv_cdn_result);
            phoneBrandText = rootView.findViewById(R.id.diagnose_tv_phone_brand);
            phoneOsText = rootView.findViewById(R.id.diagnose_tv_phone_os);
            usernameText = rootView.findViewById(R.id.diagnose_tv_username);
            screenshotText = rootView.findViewById(R.id.diagnose_tv_screenshot);
            customerServiceText = rootView.findViewById(R.id.diagnose_tv_customer);
            linkErrorText = rootView.findViewById(R.id.dignose_tv_checking_link_error);
            cdnErrorText = rootView.findViewById(R.id.dignose_tv_checking_cdn_error);
            radarView = rootView.findViewById(R.id.diagnose_radar);
            // Only these two views get click listeners here; the error button and the phone-OS row
            // are wired in onViewCreated.
            screenshotText.setOnClickListener(this);
            customerServiceText.setOnClickListener(this);
        } else {
            isFirstCreate = false;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops the radar spin before the base teardown. The radar view is null if the view was
        // never created.
        if (radarView != null) {
            radarView.stopSpin();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no network, the diagnosis view is hidden and the error view is shown, inflating the
        // stub on first use.
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            scrollView.setVisibility(View.GONE);
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
                Button netError = errorView.findViewById(R.id.bt_net_error);
                netError.setOnClickListener(this);
            } else {
                try {
                    errorView = errorViewStub.inflate();
                    Button netError = errorView.findViewById(R.id.bt_net_error);
                    netError.setOnClickListener(this);
                } catch (Exception e) {
                    // If inflation throws, the stub itself is made visible and errorView stays
                    // null, so the next no-network pass tries to inflate again.
                    errorViewStub.setVisibility(View.VISIBLE);
                    LOG.E(TAG, "[ErrorViewStub.inflate()]:: ", e);
                }
            }
        } else {
            // On first creation with a network, this hides any error view, clears both error
            // lines, links the scroll view to the radar view and fills the device rows. On a
            // recreated view none of this runs, so the earlier state stays.
            if (isFirstCreate) {
                if (errorViewStub != null) {
                    errorViewStub.setVisibility(View.GONE);
                }
                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
                scrollView.setVisibility(View.VISIBLE);
                linkErrorText.setVisibility(View.GONE);
                cdnErrorText.setVisibility(View.GONE);
                scrollView.setShaderRotateView(radarView);
                updateDeviceInfo();
            }
        }

        // Set on every pass, whatever the network state.
        phoneOsText.setOnClickListener(this);
    }
}
