/*
 * Base activity for web-backed online pages. It turns payment results into javascript: calls on
 * the hosted CustomWebView, lays an error view over the web view's parent and removes it again,
 * installs APKs bundled in the assets, and shows an avatar picker dialog. Payment outcomes arrive
 * three ways: onActivityResult, broadcasts caught by FeeResultReceiver, and APP.sendMessage. Each
 * becomes a message code that handleMessage maps to a page script such as alipay_status or
 * wx_status. mFeeResult, mFeePurpose and mIsFullOrder carry a result from onActivityResult to
 * onResume. Most methods dereference mWebView without a null check, so a subclass must set it
 * first.
 */
package com.torbedor.iReader.online.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.core.fee.FeeHuaFuBao2;
import com.torbedor.iReader.core.fee.FeeSMS3;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;

import java.io.InputStream;
import java.util.Map;

import zalverel.pay.AlipayServiceClient;
import zalverel.pay.AlipayPayment;

import zalverel.permission.PermissionUtils;

import fee.FeeManager;

import app.plugin.PageRouter;

import install.InstallNotifier;

import app.util.StringUtils;
import util.SDCardUtil;
import util.ApkUtil;

import camera.CameraIntents;

import app.quavinix.CartoonDownloadManager;

import com.torbedor.iReader.cartoon.CartoonHelper;

import app.hotfix.SoftUpdateManager;

/**
 * Subclasses supply mWebView and inherit the message routing; handleMessage falls back to
 * ActivityBase for codes it does not list.
 */
@SuppressLint("Registered")
public class ActivityOnlineBase extends ActivityBase {
    public boolean mIsInit;
    public boolean mIsCurrNaviPage;
    public CustomWebView mWebView;
    public View mErrorView;
    /**
     * Set anew by each registerWxReceiver call and released by unregisterWxReceiver when a WeChat,
     * QQ wallet or payeco result message arrives.
     */
    public FeeResultReceiver mWxBroadcastReceiver;
    /**
     * Pending SMS-style result: -1 means none, 0 failure, 1 success. onActivityResult sets it, and
     * onResume delivers it and resets it to -1.
     */
    public int mFeeResult;
    /**
     * Set by apkInstall and cleared in onResume, which then notifies the page through
     * InstallNotifier.
     */
    public boolean mIsApkFirstInstall;
    /**
     * Posted with a delay by hideErrorPage and cancelled by showErrorPage, so a show issued inside
     * the delay keeps the error view.
     */
    public Runnable errorPageRunnable;
    /**
     * Sent as arg1 with result messages 601, 602, 614 and 615; 609 sets it from the fee object,
     * and the other payment paths force 2.
     */
    public int mFeePurpose;
    /**
     * Sent as arg2 with result messages; 609 stores 1 when the fee is not large and 0 otherwise,
     * and the other payment paths store 0.
     */
    public int mIsFullOrder;
    /**
     * Kept so showDialog does not open a second picker while one is still showing.
     */
    public ZYDialog mDialog;
    /** Avatar upload address that the page set last (UploadIconUtil.setUploadUrl). */
    public String mUploadUrl;


    public ActivityOnlineBase() {
        this.mIsInit = false;
        this.mIsCurrNaviPage = false;
        this.mErrorView = null;
        this.mFeeResult = -1;
        this.mIsApkFirstInstall = false;
        // Runs on the activity handler after hideErrorPage's 200 ms delay. It relies on the same
        // child-count test that showErrorPage uses to detect an attached error view.
        this.errorPageRunnable = new Runnable() {
            public void run() {
                ViewGroup parent = (ViewGroup) ActivityOnlineBase.this.mWebView.getParent();
                // more than two children means the error view is attached
                if (parent.getChildCount() > 2) {
                    parent.removeView(ActivityOnlineBase.this.mErrorView);

                    // The cast sits inside try, so a parent that is not a MultiSwipeRefreshLayout
                    // only logs the ClassCastException instead of crashing the removal.
                    try {
                        ((MultiSwipeRefreshLayout) parent).setSwipeableChildren(new View[]{ActivityOnlineBase.this.mErrorView});
                    } catch (Throwable e) {
                        LOG.E("log", e.getMessage());
                    }
                }

                // postInvalidate asks for a redraw even when the hierarchy changed without a
                // layout pass.
                parent.postInvalidate();
            }
        };
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Two result shapes are handled. An action containing the pay package prefix is reported at
     * once as 614 (the exact success action) or 615 (any other), carrying the stored purpose and
     * order flag. A pay_result extra is only recorded here and reported from onResume. Results
     * with no intent or no extras are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if (data.getExtras() == null) {
            return;
        }

        String action = data.getAction();
        if (!StringUtils.isEmpty(action) && action.indexOf("com.alipay.android.app.pay") > -1) {
            APP.sendMessage(action.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS") ? 614 : 615, this.mFeePurpose, this.mIsFullOrder);
        } else if (!TextUtils.isEmpty(data.getExtras().getString("pay_result"))) {
            // Example: pay_result "SUCCESS" passes equalsIgnoreCase, so mFeeResult becomes 1 and
            // onResume later sends 601, which calls smsSendConfirm(true). Any other non-empty text
            // leaves 0, which becomes 602.
            String payResult = data.getExtras().getString("pay_result");
            this.mFeeResult = 0;
            this.mFeePurpose = 2;
            if (payResult.equalsIgnoreCase("success")) {
                this.mFeeResult = 1;
            }
        }

    }

    public boolean handleMessage(Message msg) {
        // Stays true for every code listed below; only the default branch clears it and passes the
        // message to the superclass.
        boolean handled = true;
        switch (msg.what) {
            // Codes 13 and 100 both treat msg.obj as a URL to load in the page.
            case 13:
                if (this.mWebView != null) {
                    this.mWebView.loadUrl((String) msg.obj);
                }
                break;
            case 100:
                if (this.mWebView != null) {
                    this.mWebView.loadUrl((String) msg.obj);
                }
                break;
            case 600:
                APP.hideProgressDialog();
                // A stopped activity cancels the pending fee instead of opening the fee screen.
                // When a parent activity exists, it launches the screen and runs the transition.
                // start_from is 1 when the current activity is the TXT reader, 2 otherwise, and
                // absent when there is no current activity.
                if (!this.isStoped()) {
                    Object parentActivity = this.getParent() != null ? this.getParent() : this;
                    Intent feeIntent = new Intent((Activity) parentActivity, ActivityFee.class);
                    if (APP.getCurrActivity() != null) {
                        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
                            feeIntent.putExtra("start_from", 1);
                        } else {
                            feeIntent.putExtra("start_from", 2);
                        }
                    }

                    // 4096 is the request code, so the fee screen's result returns through
                    // onActivityResult.
                    this.startActivityForResult(feeIntent, 4096);
                    Util.overridePendingTransition((Activity) parentActivity, R.anim.slide_in_bottom_500, 0);
                } else {
                    FeeManager.getInstance().cancel();
                }
                break;
            // 601 confirms and 602 rejects the SMS send on the page; 603 always rejects and 605
            // always confirms. Every one of these also hides the progress dialog.
            case 601:
            case 602:
                if (this.mWebView != null) {
                    String script = 601 == msg.what ? "javascript:smsSendConfirm(true)" : "javascript:smsSendConfirm(false)";
                    this.mWebView.loadUrl(script);
                }

                this.hideProgressDialog();
                break;
            case 603:
                if (this.mWebView != null) {
                    String script = "javascript:smsSendConfirm(false)";
                    this.mWebView.loadUrl(script);
                }

                this.hideProgressDialog();
                break;
            case 605:
                if (this.mWebView != null) {
                    String script = "javascript:smsSendConfirm(true)";
                    this.mWebView.loadUrl(script);
                }

                this.hideProgressDialog();
                break;
            case 606:
                // The FeeSMS3 object travels serialized in the data bundle under "feeSMS"; a
                // message without it fails on the cast result.
                FeeSMS3 feeSms = (FeeSMS3) msg.getData().getSerializable("feeSMS");
                feeSms.sendSMS();
                break;
            case 609:
                APP.hideProgressDialog();
                FeeHuaFuBao2 feeHuaFuBao = (FeeHuaFuBao2) msg.getData().getSerializable("feeHuaFuBao");
                // Stored so that later 614 or 615 messages from this payment carry the fee
                // object's purpose and order size.
                this.mFeePurpose = feeHuaFuBao.mFeePurpose;
                this.mIsFullOrder = !feeHuaFuBao.isLargeFee() ? 1 : 0;
                feeHuaFuBao.openHuaFuBao();
                break;
            case 610:
                this.hideProgressDialog();
                // Declining this prompt sends 603, which reports a failed SMS confirmation to the
                // page.
                this.apkInstallConfirm(APP.getString(R.string.install_hfb), APP.getString(R.string.huafubao_install_tip), "huafubao.apk");
                break;
            case 611:
                APP.hideProgressDialog();
                // Codes 611, 616 and 617 all reset purpose to 2 and the order flag to 0, then
                // start a payment with the order string in msg.obj.
                this.mFeePurpose = 2;
                this.mIsFullOrder = 0;
                AlipayServiceClient.getInstance().payWithWallet((String) msg.obj);
                break;
            case 612:
                this.hideProgressDialog();
                // Without an SD card only a toast is shown, and no result reaches the page.
                if (!SDCardUtil.hasSdcard()) {
                    APP.showToast(R.string.zhifubao_install_error_no_sdcard);
                } else {
                    this.apkInstallConfirm(APP.getString(R.string.install_zfb), APP.getString(R.string.zhifubao_install_tip), "alipay.apk");
                }
                break;
            case 613:
                String result = (String) msg.obj;
                boolean success = false;
                // Success needs a ';' and a first segment containing 9000. Example: "x9000;y"
                // splits to parts[0] "x9000", which gives 614. A null string, text with no ';', or
                // ";" alone (split returns an empty array) gives 615.
                if (result != null && result.indexOf(";") >= 0) {
                    String[] parts = result.split(";");
                    if (parts != null && parts.length > 0) {
                        String status = parts[0];
                        if (status.indexOf("9000") >= 0) {
                            success = true;
                        }
                    }
                }

                int resultWhat = success ? 614 : 615;
                APP.sendMessage(resultWhat, this.mFeePurpose, this.mIsFullOrder);
                break;
            case 614:
                if (this.mWebView != null) {
                    this.mWebView.loadUrl("javascript:alipay_status(true)");
                }

                this.hideProgressDialog();
                break;
            case 615:
                if (this.mWebView != null) {
                    Object payObj = msg.obj;
                    // A missing payload is replaced by OnlineHelper's default JSON, so the
                    // script's second argument is never empty. Codes 625 and 630 build their calls
                    // the same way.
                    String payJson = payObj == null ? OnlineHelper.getPayResultDefaultJson() : String.valueOf(payObj);
                    String script = "javascript:alipay_status(false," + payJson + ")";
                    this.mWebView.loadUrl(script);
                }

                this.hideProgressDialog();
                break;
            case 616:
                APP.hideProgressDialog();
                this.mFeePurpose = 2;
                this.mIsFullOrder = 0;
                AlipayServiceClient.getInstance().payWithApp((String) msg.obj);
                break;
            case 617:
                APP.hideProgressDialog();
                this.mFeePurpose = 2;
                this.mIsFullOrder = 0;
                (new AlipayPayment()).payInBackground(this, (String) msg.obj, this.mFeePurpose, this.mIsFullOrder);
                break;
            case 624:
                // Codes 624, 625, 629, 630, 633 and 634 first release the receiver.
                // unregisterWxReceiver swallows the exception thrown when none is registered.
                this.unregisterWxReceiver();
                this.hideProgressDialog();
                if (this.mWebView != null) {
                    this.mWebView.loadUrl("javascript:wx_status(true)");
                }
                break;
            case 625:
                this.unregisterWxReceiver();
                this.hideProgressDialog();
                if (this.mWebView != null) {
                    Object payObj = msg.obj;
                    String payJson = payObj == null ? OnlineHelper.getPayResultDefaultJson() : String.valueOf(payObj);
                    String script = "javascript:wx_status(false," + payJson + ")";
                    this.mWebView.loadUrl(script);
                }
                break;
            case 626:
                APP.hideProgressDialog();
                // Codes 626, 631 and 632 register the receiver that later turns payment broadcasts
                // into these result codes.
                this.registerWxReceiver();
                break;
            case 628:
                Object tokenObj = msg.obj;
                String token = (String) tokenObj;
                if (this.mWebView != null) {
                    // The token is wrapped in single quotes inside the script; a null token is
                    // concatenated as the text null.
                    this.mWebView.loadUrl("javascript:getTokenResult('" + token + "')");
                }
                break;
            case 629:
                this.unregisterWxReceiver();
                this.hideProgressDialog();
                if (this.mWebView != null) {
                    this.mWebView.loadUrl("javascript:qq_wallet_status(true)");
                }
                break;
            case 630:
                this.unregisterWxReceiver();
                this.hideProgressDialog();
                if (this.mWebView != null) {
                    Object payObj = msg.obj;
                    String payJson = payObj == null ? OnlineHelper.getPayResultDefaultJson() : String.valueOf(payObj);
                    String script = "javascript:qq_wallet_status(false," + payJson + ")";
                    this.mWebView.loadUrl(script);
                }
                break;
            case 631:
                APP.hideProgressDialog();
                this.registerWxReceiver();
                break;
            case 632:
                APP.hideProgressDialog();
                this.registerWxReceiver();
                break;
            case 633:
                this.unregisterWxReceiver();
                this.hideProgressDialog();
                if (this.mWebView != null) {
                    this.mWebView.loadUrl("javascript:payeco_status(true)");
                }
                break;
            case 634:
                this.unregisterWxReceiver();
                this.hideProgressDialog();
                if (this.mWebView != null) {
                    this.mWebView.loadUrl("javascript:payeco_status(false)");
                }
                break;
            case 910003:
                // Cartoon download completion updates the stored pages, a download error deletes
                // the cartoon, and a head result goes to CartoonHelper.
                CartoonDownloadResult completeResult = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().updatePaint(completeResult);
                break;
            case 910004:
                CartoonDownloadResult errorResult = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().deleteCartoon(errorResult);
                break;
            case 910017:
                CartoonHeadResult headResult = (CartoonHeadResult) msg.obj;
                CartoonHelper.handleHeadResult(headResult);
                break;
            case 910018:
                APP.showToast(this.getString(R.string.reminder_update_fail));
                break;
            case 1111113:
                SoftUpdateManager.showUpdateDialogForActivity(this);
                break;
            default:
                handled = false;
        }

        // Unhandled codes fall through to ActivityBase.handleMessage.
        return handled ? true : super.handleMessage(msg);
    }

    public void showErrorPage() {
        Handler handler = this.getHandler();
        // Cancels a pending hide first; otherwise a hide posted within the last 200 ms would
        // remove the view being shown.
        handler.removeCallbacks(this.errorPageRunnable);
        ViewGroup parent = (ViewGroup) this.mWebView.getParent();
        // More than two children means the error view is already attached, so nothing is added
        // twice.
        if (parent.getChildCount() > 2) {
            return;
        }

        this.initErrorPage();
        // A View can have only one parent, and addView throws if the view is still attached
        // elsewhere.
        if (this.mErrorView.getParent() != null) {
            ((ViewGroup) this.mErrorView.getParent()).removeView(this.mErrorView);
        }

        parent.addView(this.mErrorView);

        try {
            ((MultiSwipeRefreshLayout) parent).setSwipeableChildren(new View[]{this.mErrorView});
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }

        // Measures and lays out the view at the parent's exact size right away, so it covers the
        // page before the next layout pass.
        this.mErrorView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY));
        this.mErrorView.layout(0, 0, this.mErrorView.getMeasuredWidth(), this.mErrorView.getMeasuredHeight());
        parent.postInvalidate();
    }

    public void hideErrorPage() {
        // The 200 ms delay gives a following showErrorPage call time to cancel the removal.
        this.getHandler().postDelayed(this.errorPageRunnable, 200L);
    }

    public void initErrorPage() {
        // Inflated only once and then reused. The retry image and the retry button share one
        // listener that stops the current load and reloads the page.
        if (this.mErrorView == null) {
            this.mErrorView = View.inflate(this, R.layout.online_error, null);
            View.OnClickListener retryListener = new View.OnClickListener() {
                public void onClick(View view) {
                    ActivityOnlineBase.this.mWebView.stopLoading();
                    ActivityOnlineBase.this.mWebView.reload();
                }
            };
            View retryImage = this.mErrorView.findViewById(R.id.online_error_img_retry);
            View retryButton = this.mErrorView.findViewById(R.id.online_error_btn_retry);
            retryButton.setOnClickListener(retryListener);
            retryImage.setOnClickListener(retryListener);
        }
    }

    public void refreshWebIfInError() {
        ViewGroup parent = (ViewGroup) this.mWebView.getParent();
        // Uses the same child-count test as showErrorPage, so a reload happens only while the
        // error view is attached.
        if (parent.getChildCount() > 2) {
            this.mWebView.reload();
        }
    }

    public void apkInstall(String assetName) {
        // The flag is set before the asset is opened, so onResume notifies the page even when the
        // open fails and returns early.
        this.mIsApkFirstInstall = true;

        InputStream stream;
        try {
            stream = APP.getAppContext().getAssets().open(assetName);
        } catch (Exception e) {
            LOG.E("ireader2", "huaFuBaoInstall error");
            return;
        }

        // The asset is copied into the cache directory under its own name, and that copy's path is
        // what ApkUtil.install receives.
        String targetPath = PATH.getCacheDir() + assetName;
        FILE.copy(stream, targetPath);
        ApkUtil.install(this.getApplicationContext(), targetPath);
    }

    public void apkInstallConfirm(String title, String message, String apkName) {
        // apkName travels as the dialog's data and comes back in onEvent. A which value of 11
        // installs; any other value counts as declined. Declining alipay.apk sends 615, and any
        // other file sends 603.
        APP.showDialog(title, message, R.array.alert_btn_install, new IDefaultFooterListener() {
            public void onEvent(int which, Object data) {
                if (data == null) {
                    return;
                }

                String fileName = (String) data;
                if (11 == which) {
                    ActivityOnlineBase.this.apkInstall(fileName);
                } else if (fileName.equals("alipay.apk")) {
                    APP.sendEmptyMessage(615);
                } else {
                    APP.sendEmptyMessage(603);
                }

            }
        }, apkName);
    }

    private void registerWxReceiver() {
        // Listens for success and failure of the WeChat, QQ and payeco flows; FeeResultReceiver
        // maps each action to a handler code.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL");
        this.mWxBroadcastReceiver = new FeeResultReceiver();
        this.registerReceiver(this.mWxBroadcastReceiver, filter);
    }

    private void unregisterWxReceiver() {
        // Exceptions are ignored because result codes may call this when no receiver is registered
        // or it was already removed.
        try {
            this.unregisterReceiver(this.mWxBroadcastReceiver);
        } catch (Exception e) {
            ;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.mWebView != null) {
            // Releases the web view's download script hook once the activity is torn down.
            this.mWebView.unregisterDownloadJS();
        }

    }

    public void onResume() {
        super.onResume();
        // Delivers the result that onActivityResult stored, as 601 for success or 602 otherwise,
        // and resets it so a later resume does not repeat it.
        if (this.mFeeResult != -1) {
            APP.sendMessage(this.mFeeResult == 1 ? 601 : 602, this.mFeePurpose, this.mIsFullOrder);
            this.mFeeResult = -1;
        }

        if (this.mIsApkFirstInstall) {
            this.mIsApkFirstInstall = false;
            InstallNotifier.notifyInstalled(this.mWebView);
        }

        Device.update();
        // The page's onResume() script runs only when the web view has asked for it, and it is
        // posted to the application handler rather than run inline.
        if (this.mWebView != null && this.mWebView.isRegistOnResume()) {
            Handler handler = IreaderApplication.getInstance().getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        ActivityOnlineBase.this.mWebView.loadUrl("javascript:onResume()");
                    }
                });
            }
        }

    }

    public void finish() {
        super.finish();
    }

    public void showDialog(final String title, final int choice) {
        // Items are keyed by id 1 to 3, and onItemClick switches on id, not position. The dialog
        // is owned by the parent activity when one exists.
        if (this.mDialog == null || !this.mDialog.isShowing()) {
            Map items = new ArrayMap();
            items.put(Integer.valueOf(1), APP.getString(R.string.upload_icon_take_photo));
            items.put(Integer.valueOf(2), APP.getString(R.string.upload_icon_take_local));
            items.put(Integer.valueOf(3), APP.getString(R.string.avart_frame_select));
            this.mListDialogHelper = new ListDialogHelper(this, items);
            OnZYItemClickListener itemClickListener = new OnZYItemClickListener() {
                public void onItemClick(ZYDialog dialog, AdapterView<?> adapterView, View view, int position, long id) {
                    ActivityOnlineBase.this.mListDialogHelper.updateView(position);
                    switch ((int) id) {
                        case 1:
                            String source = "";
                            // The permission source is "7" for choice 1, "6" for choice 2 and an
                            // empty string for any other choice. The photo intent starts only from
                            // the permission callback.
                            if (choice == 1) {
                                source = "7";
                            } else if (choice == 2) {
                                source = "6";
                            }
                            PermissionUtils.requestCameraPermission(source, new Runnable() {
                                @Override
                                public void run() {
                                    ActivityOnlineBase.this.startActivityForResult(CameraIntents.takePhotoIntent(), 186);
                                }
                            });
                            break;
                        case 2:
                            // The local picker starts only when requestStoragePermission returns
                            // true; its result comes back with request code 187, while the camera
                            // uses 186.
                            if (PermissionUtils.requestStoragePermission(ActivityOnlineBase.this)) {
                                Intent intent = new Intent(ActivityOnlineBase.this, ActivityUploadIcon.class);
                                startActivityForResult(intent, 187);
                            }
                            break;
                        case 3:
                            new Bundle().putBoolean("hideRightIcon", true);
                            PageRouter.openUrl(ActivityOnlineBase.this, Util.pinUrlParam(URL.appendURLParamNoSign(URL.URL_AVATAR_FRAME_INDEX), ""), null);
                            break;
                    }
                }
            };
            Activity dialogOwner = this.getParent() != null ? this.getParent() : this;
            this.mDialog = this.mListDialogHelper.buildDialogSys(dialogOwner, itemClickListener);
            this.mDialog.show();
        }
    }

    public void showDialog(final String title) {
        // Passes choice 0, so a camera request from this dialog carries an empty source.
        this.showDialog(title, 0);
    }

    public void setUploadUrl(String uploadUrl) {
        this.mUploadUrl = uploadUrl;
    }


    /**
     * Runs on broadcast delivery and only forwards each action as a handler message, so the page
     * is updated from handleMessage. The WeChat and QQ failure actions pass the
     * KEY_PAY_RESULT_JSON extra as msg.obj. The payeco actions carry no payload and are matched
     * without regard to case.
     */
    public class FeeResultReceiver extends BroadcastReceiver {
        public FeeResultReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK")) {
                ActivityOnlineBase.this.getHandler().sendEmptyMessage(624);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL")) {
                Message message = ActivityOnlineBase.this.getHandler().obtainMessage();
                message.what = 625;
                message.obj = intent.getStringExtra("KEY_PAY_RESULT_JSON");
                ActivityOnlineBase.this.getHandler().sendMessage(message);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK")) {
                ActivityOnlineBase.this.getHandler().sendEmptyMessage(629);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL")) {
                Message message = ActivityOnlineBase.this.getHandler().obtainMessage();
                message.what = 630;
                message.obj = intent.getStringExtra("KEY_PAY_RESULT_JSON");
                ActivityOnlineBase.this.getHandler().sendMessage(message);
            } else if (action.equalsIgnoreCase("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK")) {
                ActivityOnlineBase.this.getHandler().sendEmptyMessage(633);
            } else if (action.equalsIgnoreCase("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL")) {
                ActivityOnlineBase.this.getHandler().sendEmptyMessage(634);
            }
        }
    }
}
