/*
 * An Android login panel for signing in with a phone number and a verification code. It inflates
 * its layout, sets up the phone and code fields, and sends taps to a LoginPresenter and to two
 * callbacks: pcodeListener asks for a code and loginListener submits the login. The privacyAgreed
 * flag, set only through setCheck, gates the phone field's button, the WeChat button and every
 * login attempt. phoneHintHidden and pcodeFocused track whether each field's small label is
 * hidden. Several handlers use presenter and loginListener without a null check, so setPresenter
 * and setLoginListener must be called before the user can interact.
 */
package com.torbedor.iReader.account.Login.ui;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DeleteEditText;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.maintab.recommend.LoginPresenter;
import zalverel.login.LoginHelper;
import analytics.AnalyticsTracker;
import zalverel.callback4.LoginCallback;
import zalverel.callback4.StringIntCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewPcode extends LinearLayout {
    private Context context;
    private DeleteEditText phoneEdit;
    private TextView weixinText;
    private DeleteEditText pcodeEdit;
    private AlertDialogController dialogController; //Dialog管理类
    private TextView smallAccountText;
    private TextView smallPcodeText;
    private LinearLayout getCodeLayout;
    private CheckBox agreementCheckBox;

    private StringIntCallback pcodeListener;
    private LoginCallback loginListener;

    private LoginPresenter presenter;
    /**
     * Starts false and changes only through setCheck; while false, the phone field's button, the
     * WeChat button and submitPcodeLogin each show a toast and stop.
     */
    private boolean privacyAgreed;

    /**
     * True once the code field has received text and its small label is hidden; reset when the
     * field loses focus while empty, so the label can be hidden and shown again.
     */
    boolean pcodeFocused;
    /**
     * Same role as pcodeFocused but for the phone field and smallAccountText.
     */
    boolean phoneHintHidden;
    private boolean autoShowKeyboard; // 是否自动弹出输入法
    private boolean notShowKeyboard;  // 是否不弹出输入法
    private InputMethodManager inputMethodManager;
    private LinearLayout agreementContent;
    private TextView userAgreementText;
    private TextView privacyPolicyText;

    /**
     * autoShowKeyboard is stored before initView and decides whether showKeyboardDelayed has any
     * effect.
     */
    public LoginViewPcode(Context context, boolean autoShowKeyboard) {
        super(context);
        this.autoShowKeyboard = autoShowKeyboard;
        initView(context);
    }

    /**
     * The XML-inflation constructor always allows the keyboard to pop up automatically.
     */
    public LoginViewPcode(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.autoShowKeyboard = true;
        initView(context);
    }

    private void initView(Context c) {
        context = c;
        LayoutInflater mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutInflater.inflate(R.layout.account_login_pcode, this);
        phoneEdit = (DeleteEditText) findViewById(R.id.account_block_phonenum_login_name);
        weixinText = (TextView) findViewById(R.id.tv_weixin);
        pcodeEdit = (DeleteEditText) findViewById(R.id.et_pccode);
        smallAccountText = (TextView) findViewById(R.id.tv_small_account);
        smallPcodeText = (TextView) findViewById(R.id.tv_small_pccode);

        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        // Twenty characters leaves room for spaces or a prefix, since validity is checked on the
        // text with spaces removed.
        phoneEdit.setMaxLength(20);
        phoneEdit.setBtVisible(VISIBLE);
        phoneEdit.setTextChangedListener();
        phoneEdit.getEditText().setTypeface(Typeface.DEFAULT);
        phoneEdit.setDividerEnabled(true);
        // The button inside the phone field needs privacy agreement first, then passes the number
        // without spaces to the presenter.
        phoneEdit.setBtOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !privacyAgreed ){
                    PluginRely.showToast(R.string.need_agree_privacy_agreement_get_code);
                    return;
                }
                presenter.loginWithAccount(phoneEdit.getTextWithoutSpaces(), 0, false);
            }
        });
        pcodeEdit.getEditText().setTypeface(Typeface.DEFAULT);
        pcodeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        // The four-character limit matches the exact length that submitPcodeLogin needs before it
        // logs in.
        pcodeEdit.setMaxLength(4);
        pcodeEdit.setDividerEnabled(true);
        getCodeLayout = findViewById(R.id.ll_get_code);

        // Stays disabled until phoneTextWatcher finds a valid number.
        getCodeLayout.setEnabled(false);
        pcodeEdit.addTextWatcher(pcodeTextWatcher);
        weixinText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if( ! privacyAgreed ){
                    PluginRely.showToast(R.string.need_agree_privacy_agreement);
                    return;
                }
                presenter.onPlatformClick(OnUiPlatformClickListener.Platform.weixin);
            }
        });
        // Every edit of the code field tries to submit, so typing the fourth digit logs in with no
        // button. While privacyAgreed is false, each keystroke shows the toast instead.
        pcodeEdit.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                submitPcodeLogin();
            }
        });
        getCodeLayout.setOnClickListener(getCodeClickListener);
        phoneEdit.addTextWatcher(phoneTextWatcher);
        phoneEdit.setTextFoucsChangedListener(new OnFocusChangeListener() {
            AnimatorSet animator;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only a loss of focus with an empty field brings the small label back; a field
                // with text keeps it hidden.
                if (!hasFocus) {
                    if (phoneEdit.getEditText() != null && phoneEdit.getEditText().length() == 0) {
                        if (phoneHintHidden) {
                            phoneHintHidden = false;
                            smallAccountText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        pcodeEdit.setTextFoucsChangedListener(new OnFocusChangeListener() {
            AnimatorSet animator;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (pcodeEdit.getEditText() != null && pcodeEdit.getEditText().length() == 0) {
                        if (pcodeFocused) {
                            smallPcodeText.setVisibility(View.VISIBLE);
                            pcodeFocused = false;
                        }
                    }
                }
            }
        });

        agreementContent = findViewById(R.id.ali_agreement_policy_content);
        agreementCheckBox = findViewById(R.id.chb_agreement_policy);
        userAgreementText = findViewById(R.id.ali_user_agreement);
        userAgreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userAgreementText.getPaint().setAntiAlias(true);
        privacyPolicyText = findViewById(R.id.ali_privacy_policy);
        privacyPolicyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyText.getPaint().setAntiAlias(true);
        updateAgreementView();
    }

    /**
     * The visibility argument is not used; the only effect is clearing codeRequested.
     */
    public void setCodeFailVisible(int visibility) {
        codeRequested = false;
    }

    public void setLoginListener(LoginCallback listener) {
        this.loginListener = listener;
    }

    public void setPcodeListener(StringIntCallback listener) {
        this.pcodeListener = listener;
    }

    private TextWatcher pcodeTextWatcher = new TextWatcher() {
        AnimatorSet animator;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The test on start == 0 fires when an edit begins at the first position, for example
            // the first character typed into an empty field or a paste that replaces everything.
            // Later characters typed at the end leave the label state as it is.
            if (start == 0 && s != null && s.length() != 0) {
                if (!pcodeFocused) {
                    smallPcodeText.setVisibility(View.GONE);
                    pcodeFocused = true;
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private TextWatcher phoneTextWatcher = new TextWatcher() {
        AnimatorSet animator;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (start == 0 && s != null && s.length() != 0) {
                if (!phoneHintHidden) {
                    smallAccountText.setVisibility(View.GONE);
                    phoneHintHidden = true;
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, so deleting one digit from a valid number disables both the
            // get-code layout and the embedded button again.
            boolean enable = isPhoneNumberValid();
            getCodeLayout.setEnabled(enable);
            phoneEdit.setBtEnabled(enable);
        }
    };

    /**
     * Removes spaces before checking, so "138 0000 0000" is judged as "13800000000". An empty
     * string returns false before Util.isPhoneNumber is called.
     */
    private boolean isPhoneNumberValid() {
        String account = phoneEdit.getTextWithoutSpaces().toString();
        return !TextUtils.isEmpty(account) && Util.isPhoneNumber(account);
    }

    /**
     * 禁用手机号输入
     */
    public void disablePhoneInput() {
        phoneEdit.setEnabled(false);
        // The parent row is disabled and deselected as well, so the whole row, not just the inner
        // field, looks inactive.
        ViewGroup rl = (ViewGroup) phoneEdit.getParent();
        rl.setSelected(false);
        rl.setEnabled(false);
    }

    /**
     * Shows a confirmation dialog only for a valid number. Choosing button 11 requests the code
     * with type 1, whereas getCodeClickListener uses type 0. The controller is created once and
     * reused, and its listener is replaced on each click.
     */
    private OnClickListener voiceCodeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean enable = isPhoneNumberValid();
            if (!enable) {
                APP.showToast("请输入正确手机号码");
            } else {
                if (dialogController == null) {
                    // Created lazily on the first valid click.
                    dialogController = new AlertDialogController();
                }
                dialogController.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object bundle) {
                        //确定获取语音验证码
                        if (which == 11) {
                            pcodeListener.onEvent(phoneEdit.getTextWithoutSpaces().toString(), 1);
                        }
                    }
                });
                dialogController.showDialog(getContext(), "语音验证码将以电话形式通知到您，请注意接听", "语音验证码");
            }
        }
    };
    private boolean codeRequested = false;
    private OnClickListener getCodeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tracking and the BEvent event happen even without a listener, but codeRequested is
            // set only when a request is actually sent.
            LoginHelper.trackGetCode();
            if (pcodeListener != null) {
                codeRequested = true;
                pcodeListener.onEvent(phoneEdit.getTextWithoutSpaces().toString(), 0);
            }
            BEvent.event("FeatureCode.Unreach");
        }
    };
    private OnClickListener loginClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // On the special channel with the box unchecked, the agreement dialog appears instead
            // of a login. Result 12 counts as a cancel. Result 11 ticks the box only if the
            // presenter's view is still attached and has an activity, so a dialog that outlives
            // its screen changes nothing.
            if (presenter != null && LoginHelper.isSpecialChannel() && !agreementCheckBox.isChecked()) {
                LoginHelper.trackLoginSuccess(0);
                presenter.showAgreementDialog(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object bundle) {
                        if (which == 12) {
                            LoginHelper.trackPermissionCancel();
                        } else {
                            if (presenter == null ) {
                                return;
                            }

                            if (presenter.isViewAttached() &&  presenter.getView().getActivity() != null) {
                                if (which == 11) {
                                    LoginHelper.trackPrivacyAgree();
                                    agreementCheckBox.setChecked(true);
                                }
                            }
                        }
                    }
                });
            } else {
                // With agreement already given, this branch only records analytics; no login
                // request is sent from here.
                if( LoginHelper.isSpecialChannel() ){
                    LoginHelper.trackLoginSuccess(1);
                } else {
                    LoginHelper.trackLoginType("0");
                    JSONObject loginJsonObject = new JSONObject();
                    try {
                        loginJsonObject.put("login_method", "手机验证码登录");
                        AnalyticsTracker.track("loginButtonClick", loginJsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    };

    /**
     * Needs agreement, a valid phone number and a code of exactly four characters after removing
     * spaces. For example, a valid number with "1234" calls loginListener.onLogin, while "123"
     * does nothing, which lets the text watcher call this on every keystroke.
     */
    private void submitPcodeLogin() {
        if( ! privacyAgreed ){
            PluginRely.showToast(R.string.need_agree_privacy_agreement_get_code);
            return;
        }
        String pcode = pcodeEdit.getTextWithoutSpaces().toString();
        boolean acountIsVaild = isPhoneNumberValid();
        boolean enable = acountIsVaild && pcode.length() == 4;
        if (enable) {
            loginListener.onLogin(LoginType.Phone, phoneEdit.getTextWithoutSpaces(), pcodeEdit.getTextWithoutSpaces());
        }
    }

    private boolean isEnabledByDefault() {
        return true;
    }

    public void setPhoneNum(String userName) {
        // A null or empty name leaves the field unchanged.
        if (!TextUtils.isEmpty(userName)) {
            // Removes every "+86" occurrence, so "+8613800000000" becomes "13800000000". The
            // cursor is then placed after the last character.
            userName = userName.contains("+86") ? userName.replace("+86", "") : userName;
            phoneEdit.setText(userName);
            phoneEdit.setSelection(phoneEdit.getTextLength());
        }
    }

    /**
     * Unlike setPhoneNum, this sets the text as given, with no empty check and no prefix removal.
     */
    public void setUserName(String userName) {
        phoneEdit.setText(userName);
    }

    /**
     * The editable argument is not read; each call locks the field, greys its text and hides the
     * delete control.
     */
    public void setNameEditable(boolean editable) {
        EditText editText = phoneEdit.getEditText();
        editText.clearFocus();
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setFocusableInTouchMode(false);
        editText.setTextColor(getResources().getColor(R.color.color_common_text_disable));
        phoneEdit.setEnabelDelete(false);
    }

    public void setCheck(boolean check) {
        privacyAgreed = check;
        // Agreeing retries submission immediately, so a number and code filled in earlier log in
        // as soon as the box is checked.
        if (check) {
            submitPcodeLogin();
        }
    }

    public void setSMSCode(String code) {
    }

    public void setPresenter(LoginPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * "点击获取验证码"按钮，正常显示
     */
    public void resetGetCodeButton() {
        // Enables the embedded button and changes its text to the "get the code again" wording.
        phoneEdit.setBtEnabled(true);
        phoneEdit.setCodeText("重新获取验证码");
    }

    /**
     * "设置获取验证码按钮是否可用"和 "显示倒计时文本XX秒后重发"
     * @param visible
     * @param enable
     * @param countDown
     */
    public void setGetCode(boolean visible, boolean enable, String countDown) {
        // The visible argument is not read. A non-empty countDown such as "59" shows "59秒后重发"; an
        // empty or null value keeps the current text and only updates the enabled state.
        codeRequested = true;
        phoneEdit.setBtEnabled(enable);
        if( !TextUtils.isEmpty(countDown)){
            phoneEdit.setCodeText(countDown + "秒后重发");
        }

    }

    public void setNotShowKeyboard(boolean notShowKeyboard) {
        this.notShowKeyboard = notShowKeyboard;
        // Passing false brings up the keyboard right away, subject to autoShowKeyboard.
        if (!notShowKeyboard) {
            showKeyboardDelayed();
        }
    }

    public void showKeyboardDelayed() {
        if (autoShowKeyboard) {
            // Focus is requested first, and the keyboard is shown 400 ms later from the view's
            // queue, after the view has been laid out. The fetched manager is kept for
            // hideKeyboard to reuse.
            phoneEdit.requestFocus();
            phoneEdit.postDelayed(new Runnable() {

                @Override
                public void run() {
                    inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(phoneEdit, InputMethodManager.SHOW_FORCED);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                }
            }, 400);
        }
    }

    public void hideKeyboard() {
        // Fetched lazily because hideKeyboard can run before showKeyboardDelayed has stored a
        // manager.
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
        }
    }

    public void updateAgreementView() {
        // The agreement row and its two link handlers are set up only on the special channel;
        // elsewhere the row is hidden. Link taps do nothing while no presenter has been set.
        if( LoginHelper.isSpecialChannel() ){
            agreementContent.setVisibility(VISIBLE);
            userAgreementText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( presenter != null ){
                        presenter.openUserAgreement();
                    }
                }
            });
            privacyPolicyText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( presenter != null ){
                        presenter.openPrivacyPolicy();
                    }
                }
            });
        } else {
            agreementContent.setVisibility(GONE);
        }

    }

    /**
     * Returns the text as typed, including spaces, unlike the space-stripped value used for
     * validation and login; it returns an empty string when the field is absent.
     */
    public String getPhoneNumber() {
        String phoneNum = "";
        if (phoneEdit != null) {
            phoneNum = phoneEdit.getRawText();
        }
        return phoneNum;
    }

    public EditText getPhoneEditText() {
        // Returns null rather than throwing when the phone field is absent.
        return phoneEdit != null ? phoneEdit.getEditText() : null;
    }

    public void hideAgreementContent() {
        agreementContent.setVisibility(GONE);
    }

    public void resetState() {

    }

    public void setSubmitName(String name) {
    }
}
