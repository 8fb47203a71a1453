/*
 * Prepares the content and listeners for a fee dialog that shows payment HTML in a WebFragment run
 * without a FragmentManager. The constructors inflate the layout and drive the fragment through
 * its creation callbacks by hand. The caller then takes getRootView and the click, key, show and
 * dismiss listeners and wires them into a ZYDialog. Before the dialog appears, the show listener
 * loads either the HTML passed in or the current AutoOrderManager session's response. On dismiss,
 * the fragment is destroyed. The activity is held only weakly, so if it has been collected the
 * views and fragment stay unset.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentHostCallback;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYShowListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.core.SessionUrlHelper;
import zalverel.util.StringUtil;
import app.payment2.AutoOrderManager;
import app.payment2.ChapterDownloader;

import java.lang.ref.WeakReference;

public class FeeDialogHelper {

    /**
     * The weak reference keeps this helper from holding the activity alive, and initView checks it
     * before any use.
     */
    public WeakReference<Activity> activityRef;
    public ViewGroup rootView;
    public TextView orderTitleView;
    public WebFragment webFragment;
    public OnFeeCancelListener cancelListener;
    public String htmlContent;
    public String feeId;
    public String url;
    public CustomWebView webView;

    /**
     * Only event 4 is handled. The cast assumes that event carries a String.
     */
    public OnWebViewEventListener webViewListener = new OnWebViewEventListener() {

        @Override
        public void onWebViewEvent(CustomWebView view, int what, Object obj) {
            // 4: the page reports its title
            if (what == 4) {
                String chapterName = (String) obj;
                orderTitleView.setText(chapterName);
            }
        }
    };

    public interface OnFeeCancelListener {
        void onCancel(String feeId);
    }

    public static FeeDialogHelper newInstance(Activity activity,
                                              OnFeeCancelListener cancelListener) {
        return new FeeDialogHelper(activity, cancelListener);
    }

    public static FeeDialogHelper newInstance(Activity activity,
                                              String feeId,
                                              String htmlContent,
                                              String url,
                                              OnFeeCancelListener cancelListener) {
        return new FeeDialogHelper(activity, feeId, htmlContent, url, cancelListener);
    }

    public FeeDialogHelper(Activity activity, OnFeeCancelListener cancelListener) {
        this.activityRef = new WeakReference<>(activity);
        this.cancelListener = cancelListener;
        // These three fields start as empty strings rather than null.
        this.htmlContent = "";
        this.feeId = "";
        this.url = "";

        initView();
    }

    public FeeDialogHelper(Activity activity, String feeId,
                            String htmlContent,
                            String url,
                            OnFeeCancelListener cancelListener) {
        this.activityRef = new WeakReference<>(activity);
        this.cancelListener = cancelListener;
        this.htmlContent = htmlContent;
        this.feeId = feeId;
        this.url = url;

        initView();
    }

    @SuppressLint("InflateParams")
    private void initView() {
        // If the activity is gone, nothing is built, and rootView, webFragment, webView and
        // orderTitleView remain null.
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activityRef.get());
        rootView = (ViewGroup) inflater.inflate(R.layout.online, null);
        rootView.findViewById(R.id.online_title).setVisibility(View.VISIBLE);
        // 设置webfragment
        webFragment = new WebFragment();

        // step1: 设置host
        FragmentHostCallback<Activity> fragmentHostCallback =
                new FragmentHostCallback<Activity>(activityRef.get(), new android.os.Handler(), 0) {

                    @Override
                    public Activity onGetHost() {
                        return null;
                    }
                };
        // A host callback with a new Handler, whose onGetHost returns null, is written into the
        // fragment's mHost field so the fragment has a host while its lifecycle methods are called
        // directly.
        Util.setField(webFragment, "mHost", fragmentHostCallback);
        // step2: onAttach
        webFragment.onAttach(activityRef.get());
        // step3: onCreate
        webFragment.onCreate(null);
        // step4: onCreateView
        ViewGroup container = WrapNoSaveStateFrameLayout.wrap(webFragment.onCreateView(inflater, rootView, null));
        // The wrapped container is stored as the fragment's mView. The call order here follows the
        // framework's own sequence: attach, create, create view, then view created and activity
        // created.
        Util.setField(webFragment, "mView", container);
        // step5: onViewCreated
        webFragment.onViewCreated(container, null);
        // step6: onActivityCreated
        webFragment.onActivityCreated(null);

        orderTitleView = (TextView) rootView.findViewById(R.id.tv_order_title);

        // 默认关闭按钮
        ZYDialog.setTagOnZYClick(rootView.findViewById(R.id.online_fee_x));
        // These accessors use the view built above, so they must stay after the manual lifecycle
        // calls. webView is cached for the key and show listeners.
        webFragment.getWebView().init(webViewListener);
        webFragment.getToolbar().setVisibility(View.GONE);
        webFragment.getProgressWebView().reset();
        webView = webFragment.getWebView();

        // 加载进去
        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.online_layout);
        // The fragment's wrapped view goes inside online_layout, so the title row and close button
        // stay around it.
        layout.addView(container);
    }


    public DialogInterface.OnDismissListener getDismissListener() {
        return new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The null check makes a second dismiss a no-op, because webFragment is cleared
                // right after its onDestroy.
                if (webFragment == null) {
                    return;
                }
                webView = null;
                webFragment.onDestroy();
                webFragment = null;
            }
        };
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public OnZYClickListener getZYClickListener() {
        return new OnZYClickListener() {

            @Override
            public void onClick(final ZYDialog dialog, View v) {
                // Only the close button is handled. The cancel callback receives feeId before the
                // dialog is dismissed.
                switch (v.getId()) {
                    case R.id.online_fee_x:
                        if (cancelListener != null) {
                            cancelListener.onCancel(feeId);
                        }
                        dialog.dismiss();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    public OnZYKeyListener getZYKeyDownListener() {
        return new OnZYKeyListener() {

            @Override
            public boolean onKeyCallback(ZYDialog dialog, int keycode, KeyEvent event) {
                // Only key-down events are handled, so each press acts once instead of again on
                // key-up.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                switch (keycode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back first steps through the web page history. Only when there is no
                        // history left does it cancel with feeId and dismiss the dialog.
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }

                        if (cancelListener != null) {
                            cancelListener.onCancel(feeId);
                        }
                        dialog.dismiss();
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        // Volume keys return true, so they are reported as handled without any
                        // action.
                        return true;
                    default:
                        break;
                }
                return false;
            }
        };
    }

    public OnZYShowListener getZYShowListener() {
        return new OnZYShowListener() {

            @Override
            public void onBeforeShow(ZYDialog dialog) {

                ChapterDownloader session = AutoOrderManager.getInstance().getCurrentSession();

                // The branches are checked in order. A non-blank feeId shows the HTML passed to
                // the constructor. Otherwise a pending session shows its response body. If there
                // is neither, the dialog cancels and closes itself before showing.
                if (!StringUtil.isBlank(feeId)) {
                    // 判断是通过什么来加载的
                    String feeUrl = SessionUrlHelper.attachSession(URL.appendURLParam(url));
                    // The base URL carries the appended params and the session, so relative links
                    // in the HTML resolve against it. The plain url is kept as the history URL.
                    webView.loadDataWithBaseURL(feeUrl, htmlContent, "text/html", "utf-8", url);
                } else if (session != null) {
                    // 解析session中的数据展现出来
                    String feeUrl = SessionUrlHelper.attachSession(URL.appendURLParam(session.getRequestUrl()));
                    // Same loading as above, but the request URL and response body come from the
                    // current ChapterDownloader session.
                    webView.loadDataWithBaseURL(feeUrl, session.getResponseBody(), "text/html", "utf-8", session.getRequestUrl());
                } else {
                    if (cancelListener != null) {
                        cancelListener.onCancel(feeId);
                    }
                    dialog.dismiss();
                }
            }

            @Override
            public void onAfterShow(ZYDialog dialog) {

            }
        };
    }
}
