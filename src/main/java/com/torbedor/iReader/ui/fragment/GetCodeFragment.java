/*
 * Runs the verification code step for a phone number: newInstance packs the phone, user name,
 * launcher type, send type and flags into arguments, and initData reads them back, requests a code
 * at once and wires the resend, voice code and code-finish listeners. The presenter is set in
 * onAttach because initData calls it during onCreateView. The presenter then drives the screen
 * through showProgress, startCountdown, showResendState, clearCodeInput and onSmsCodeReceived.
 * When the input reports a whole code, submitCode hides the keyboard and hands the phone and code
 * to the presenter, as a forget-password login or as a phone login. countdownShown and
 * voiceCodeRequested are shared between these callbacks and the click listeners to control which
 * dialogs appear.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.ui.PathTextView;
import com.torbedor.iReader.account.Login.ui.VerificationCodeView;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.maintab.recommend.BindPhoneCodePresenter;

public class GetCodeFragment extends BaseFragment<BindPhoneCodePresenter> implements TextWatcher, View.OnKeyListener {

    /**
     * Fetched lazily from the application context in hideKeyboard, and replaced with one from the
     * fragment's context in showInput.
     */
    public InputMethodManager inputMethodManager;
    public TextView phoneText;
    public VerificationCodeView codeInput;
    public TextView timeText;
    public TextView cannotGetView;
    public View rootView;
    public ZYDialog waitDialog;
    public String phone;
    public String userName;
    public LauncherForType launcherType;
    public TextView secondaryTextView;
    /**
     * Set once the voice code dialog reports event 11, and never reset, so showProgress shows no
     * progress dialog after that.
     */
    public boolean voiceCodeRequested;
    public int sendType;
    public AlertDialogController dialogController;
    public boolean isForget;
    public boolean isLoginGetCode;
    /**
     * Lets startCountdown show the wait dialog only once per request; a tap on timeText resets it
     * before asking for a new code.
     */
    public boolean countdownShown;

    /**
     * The boolean login flag is stored with putSerializable as a boxed Boolean, and getBoolean in
     * initData still reads it back.
     */
    public static GetCodeFragment newInstance(String num, String name, LauncherForType type, int sendType,boolean isForget, boolean misLoginGetCode) {
        Bundle args = new Bundle();
        args.putString("phone", num);
        args.putString("mLoginUsrName", name);
        args.putInt("sendType", sendType);
        args.putBoolean("isForget", isForget);
        args.putSerializable("mLauncherForType", type);
        args.putSerializable("misLoginGetCode", misLoginGetCode);
        GetCodeFragment fragment = new GetCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Creating the presenter here puts it in place before onCreateView calls initData, which
        // uses it straight away.
        setPresenter(new BindPhoneCodePresenter(GetCodeFragment.this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_get_code, container, false);
        phoneText = rootView.findViewById(R.id.tv_phone);
        codeInput = rootView.findViewById(R.id.et_getCode);
        timeText = rootView.findViewById(R.id.tv_time);
        secondaryTextView = rootView.findViewById(R.id.account_block_phonenum_login_getPcd);
        cannotGetView = rootView.findViewById(R.id.tv_cannot_get);
        // initData must run after the lookups, because it sets text and listeners on these views.
        initData();
        return rootView;
    }

    private void initData() {
        if (getArguments() != null) {
            phone = getArguments().getString("phone");
            userName = getArguments().getString("mLoginUsrName");
            launcherType = (LauncherForType) getArguments().getSerializable("mLauncherForType");
            sendType = getArguments().getInt("sendType");
            isForget = getArguments().getBoolean("isForget");
            isLoginGetCode = getArguments().getBoolean("misLoginGetCode");
        }
        // The presenter learns the login state and phone before the first requestCode.
        mPresenter.setLoginState(isLoginGetCode, phone);
        StringBuilder sb = null;
        // Only an 11 character phone is split 3-4-4 with spaces, for example "12345678901" becomes
        // "123 4567 8901"; any other length leaves phoneText unchanged.
        if (phone.length() == 11) {
            sb = new StringBuilder();
            sb.append(phone.substring(0, 3));
            sb.append(" ");
            sb.append(phone.substring(3, 7));
            sb.append(" ");
            sb.append(phone.substring(7, 11));
        }
        if (sb != null) {
            phoneText.setText("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u81f3" + sb.toString());
        }
        // The first code request goes out as soon as the view is built, using the sendType from
        // the arguments.
        mPresenter.requestCode(phone, sendType, isForget, launcherType);

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the flag makes the next startCountdown show the wait dialog again.
                countdownShown = false;
                mPresenter.requestCode(phone, sendType, isForget, launcherType);
            }
        });
        cannotGetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogController == null) {
                    dialogController = new AlertDialogController();
                }
                dialogController.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int msg, Object obj) {
                        // Only event 11 from the dialog leads to a new request, which uses send
                        // type 1 instead of the stored sendType.
                        if (msg == 11) {
                            voiceCodeRequested = true;
                            mPresenter.requestCode(phone, 1, isForget, launcherType);
                        }
                    }
                });
                dialogController.showDialog(getContext(),
                        "\u8bed\u97f3\u9a8c\u8bc1\u7801\u5c06\u4ee5\u7535\u8bdd\u5f62\u5f0f\u901a\u77e5\u5230\u60a8\uff0c\u8bf7\u6ce8\u610f\u63a5\u542c",
                        "\u8bed\u97f3\u9a8c\u8bc1\u7801");
            }
        });

        // Only a finished code triggers submitCode; changes to a partial code are ignored.
        codeInput.setOnCodeFinishListener(new VerificationCodeView.OnCodeFinishListener() {
            @Override
            public void onCodeFinish(View view, String content) {
                submitCode(content);
            }

            @Override
            public void onCodeChanged(View view, String content) {

            }
        });
    }

    /**
     * The keyboard is hidden before the presenter is called; isForget picks between doLogin with
     * LoginType.Forget and startLogin with LoginType.Phone, an empty fourth argument, the user
     * name and the launcher type.
     */
    private void submitCode(String content) {
        hideKeyboard();
        if (isForget) {
            mPresenter.doLogin(LoginType.Forget, phone, content);
        } else {
            // 手机号注册或登录
            mPresenter.startLogin(LoginType.Phone, phone, content, "",
                    userName, launcherType);
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * The manager is created on first use, and the keyboard is hidden against the root view's
     * window token only while the manager reports it is active.
     */
    public void hideKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0); // 隐藏键盘
        }
    }


    @Override
    public boolean onBackPress() {
        // Whether the back press is consumed is decided by the presenter's confirmExit.
        return mPresenter.confirmExit();
    }

    /**
     * Inflated from the application context with no parent; the shadow background follows the
     * night setting in ConfigMgr, and the message uses the night-adjusted tertiary text color.
     */
    private ViewGroup createProgressView(String msg) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(APP.getAppContext())
                .inflate(R.layout.custom_text_progress, null);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            root.setBackgroundResource(R.drawable.pop_list_shadow_neight);
        } else {
            root.setBackgroundResource(R.drawable.pop_list_shadow);
        }
        PathTextView progressBar = (PathTextView) root.findViewById(R.id.alert_progressBar_id);
        TextView content = (TextView) root.findViewById(R.id.alert_text_show_id);
        int color = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        content.setTextColor(color);
        content.setText(msg);
        return root;
    }

    @Override
    public void onDestroy() {
        // The keyboard is hidden and the code input released before the base class is torn down.
        hideKeyboard();
        if (codeInput != null) {
            codeInput.release();
        }
        super.onDestroy();
    }

    /**
     * Screen width minus the width of the visible side label, with secondaryTextView checked
     * before timeText, minus 61dp; for example, a 1080 px screen with a visible 200 px label and
     * 61dp converting to 183 px gives 697.
     */
    public int getAvailableWidth() {
        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int orderWidth = 0;
        if (secondaryTextView.getVisibility() == View.VISIBLE) {
            orderWidth = secondaryTextView.getWidth();
        } else if (timeText.getVisibility() == View.VISIBLE) {
            orderWidth = timeText.getWidth();
        }

        return screenWidth - orderWidth - Util.dipToPixel2(61);
    }


    /**
     * Re-enabling timeText with the retry text lets its click listener request a new code, and the
     * cannot-get link becomes visible for the voice option.
     */
    public void showResendState() {
        APP.hideProgressDialog();
        cannotGetView.setVisibility(View.VISIBLE);
        secondaryTextView.setVisibility(View.GONE);
        timeText.setText("\u91cd\u65b0\u83b7\u53d6\u9a8c\u8bc1\u7801");
        timeText.setEnabled(true);
    }

    /**
     * timeText is disabled and shows the countdown with an "s" suffix when a value is given; an
     * empty countdown leaves the old text in place.
     */
    public void startCountdown(boolean resend, boolean isSms,String countdown) {
        timeText.setVisibility(View.VISIBLE);
        secondaryTextView.setVisibility(View.VISIBLE);
        timeText.setEnabled(false);
        if (!TextUtils.isEmpty(countdown)) {
            timeText.setText(countdown + "s");
        }
        // The first countdown call after a request closes the progress dialog and shows the wait
        // dialog, then sets countdownShown so later ticks only update the text.
        if (!countdownShown) {
            APP.hideProgressDialog();
            ZYDialog dialog = createWaitDialog(getActivity());
            dialog.show();
            countdownShown = true;
            // After 2000 ms the wait dialog is dismissed and the soft keyboard is forced open for
            // the code input.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    showInput();
                }
            }, 2000);
        }
    }

    /**
     * Shows the keyboard for the root view with SHOW_FORCED and also toggles it with the same
     * flag.
     */
    private void showInput() {
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(rootView, InputMethodManager.SHOW_FORCED);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The dialog is built once and cached in waitDialog, so later calls return the same instance
     * built with the first context; it is centered, full-screen themed, not animated and not
     * cancelled by outside touches.
     */
    private ZYDialog createWaitDialog(Context context) {
        if (waitDialog == null) {
            int padding = APP.getResources().getDimensionPixelSize(R.dimen.dialog_circle_radius);
            waitDialog = ZYDialog.newDialog(context)
                    .setTheme(R.style.DialogFullScreen)
                    .setGravity(Gravity.CENTER)
                    .setUseAnimation(false)
                    .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setBackgroundResource(R.color.transparent)
                    .setRadius(padding)
                    .setCanceledOnTouchOutside(false)
                    .setRootView(createProgressView("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001"))
                    .create();
        }
        return waitDialog;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    public void showProgress() {
        // After a voice code has been requested, no progress dialog is shown for later requests.
        if (!voiceCodeRequested) {
            APP.showProgressDialog(APP.getString(R.string.login_code_get_start));
        }
    }

    public void clearCodeInput() {
        // Empties every cell of the verification code input.
        codeInput.setEmpty();
    }

    /**
     * The code read from the SMS goes into the input, and an empty one clears it. A whole code
     * submits itself through the input's finish listener.
     */
    public void onSmsCodeReceived(String code) {
        codeInput.setText(code);
    }
}
