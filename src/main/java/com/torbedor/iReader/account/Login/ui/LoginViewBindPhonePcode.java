/*
 * Hosts the phone-number step of phone binding: a phone field, a get-code button and an optional
 * user-agreement row. Each edit of the field re-checks the number with Util.isPhoneNumber and
 * enables or disables the get-code button. The edit and focus listeners also play and reverse an
 * animation on the small account label. A get-code click passes the digits to the
 * StringIntCallback set through setPcodeListener. Agreement links and dialogs go through the
 * LoginPresenter set later, so each use reads the current field and skips when it is null.
 */
package com.torbedor.iReader.account.Login.ui;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Paint;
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
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DeleteEditText;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import zalverel.callback4.LoginCallback;
import zalverel.callback4.StringIntCallback;
import app.maintab.recommend.LoginPresenter;
import zalverel.tracking.LoginTracker;

/**
 * @Description: 绑定手机页面
 */
public class LoginViewBindPhonePcode extends LinearLayout {
    private LoginCallback loginListener;
    private DeleteEditText phoneEditText;

    // 获取验证码按钮
    private LinearLayout getCodeLayout;

    // 是否已经点了获取验证码
    private boolean codeRequested = false;

    /**
     * Receives the phone digits with spaces removed plus a channel: 0 from the get-code button, 1
     * after the voice-code dialog is confirmed.
     */
    private StringIntCallback pcodeListener;

    private boolean notShowKeyboard;
    private LoginPresenter presenter;

    private Context context;
    private InputMethodManager inputMethodManager;

    /**
     * Becomes true when typing into an empty field plays the label animation, and false when the
     * field loses focus while empty, so each direction plays once per transition.
     */
    private boolean hasInputText;  //是否输入过，影响动画
    /**
     * Only the two-argument Context constructor can set this to false; the XML constructor keeps
     * true, so requestPhoneFocus shows the keyboard.
     */
    private boolean autoFocus=true;  //是否自动获取焦点，默认开启
    private TextView smallAccountText;

    public LoginViewBindPhonePcode(Context context,boolean autoFocus) {
        super(context);
        this.autoFocus = autoFocus;
        initView(context);
    }

    public LoginViewBindPhonePcode(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void resetState() {

    }

    /**
     * Listener fields declared further down are already set when this runs, because field
     * initializers run before the constructor body.
     */
    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.account_login_bindphone, this);
        phoneEditText = (DeleteEditText) findViewById(R.id.account_block_phonenum_login_name);
        smallAccountText = (TextView) findViewById(R.id.tv_small_account);
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEditText.setMaxLength(20);

        // 获取验证码按钮默认不可用
        getCodeLayout = (LinearLayout) findViewById(R.id.ll_get_code);
        // Stays disabled until phoneTextWatcher finds a valid number.
        getCodeLayout.setEnabled(false);
        getCodeLayout.setOnClickListener(getCodeClickListener);

        // Added after getCodeLayout is assigned, because afterTextChanged writes to that view.
        phoneEditText.addTextWatcher(phoneTextWatcher);

        phoneEditText.setTextFoucsChangedListener(new OnFocusChangeListener() {
            // Created lazily on first use and reused for later reverse animations.
            private AnimatorSet animatorSet;

            /**
             * 输入框状态发生变化
             */
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reverse only when focus leaves an empty field after the forward animation ran;
                // leaving a filled field keeps the label in its raised state.
                if (!hasFocus && phoneEditText.getEditText() != null &&
                        phoneEditText.getEditText().length() == 0 && hasInputText) {
                    if (animatorSet == null) {
                        animatorSet = Util.getBigAnimator(smallAccountText);
                    }
                    animatorSet.start();
                    hasInputText = false;
                }
            }
        });

        agreementPolicyLayout = (LinearLayout) findViewById(R.id.ali_agreement_policy_content);
        agreementCheckBox = (CheckBox) findViewById(R.id.chb_agreement_policy);
        userAgreementText = (TextView) findViewById(R.id.ali_user_agreement);
        userAgreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userAgreementText.getPaint().setAntiAlias(true);
        privacyPolicyText = (TextView) findViewById(R.id.ali_privacy_policy);
        privacyPolicyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyText.getPaint().setAntiAlias(true);
        // Must come last, because it reads the agreement views found just above.
        setupAgreementLinks();
    }

    private TextWatcher emptyTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    private TextWatcher phoneTextWatcher = new TextWatcher() {
        private AnimatorSet animatorSet;

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing the first digit into an empty field gives start 0 and length 1, which plays
            // the animation once. Further edits are skipped while hasInputText is true, and so is
            // text inserted at a later position.
            if (start == 0 && s != null && s.length() != 0 && !hasInputText) {
                if (animatorSet == null) {
                    animatorSet = Util.getAnimator(smallAccountText);
                }
                animatorSet.start();
                hasInputText = true;
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {

            // Checked on every edit, so deleting a digit from a valid number disables the button
            // again.
            boolean phoneOK = isPhoneValid();

            // 手机号有效时才允许获取验证码
            getCodeLayout.setEnabled(phoneOK);
        }
    };

    private boolean isAutoFocusEnabled() {
        return true;
    }

    /**
     * The 400 ms delay gives the focus change time to settle before the keyboard is forced open.
     * The InputMethodManager fetched here is cached and reused by hideKeyboard.
     */
    public void requestPhoneFocus() {
        if (autoFocus) {
            phoneEditText.requestFocus();
            phoneEditText.postDelayed(new Runnable() {

                @Override
                public void run() {
                    inputMethodManager = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(phoneEditText,
                            InputMethodManager.SHOW_FORCED);
                    inputMethodManager.toggleSoftInput(
                            InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }, 400);
        }
    }

    public EditText getEditText() {
        if (phoneEditText != null)
            return phoneEditText.getEditText();

        return null;
    }

    public void setGetCode(boolean isSuccess, boolean isCanVoice, String msg) {
        codeRequested = true;
    }

    /**
     * The tracker call and the BEvent always fire; the request itself is sent only when a
     * pcodeListener is set.
     */
    private OnClickListener getCodeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginTracker.trackGetCode();
            // 正在请求
            if (pcodeListener != null) {
                codeRequested = true;
                // Spaces are removed first, so "123 4567" is sent as "1234567".
                pcodeListener.onEvent(phoneEditText.getTextWithoutSpaces().toString(), 0);
            }
            BEvent.event("FeatureCode.Unreach");
        }
    };

    /**
     * Refuses invalid numbers with a toast. Otherwise it reuses one dialog controller, and only
     * confirmation code 11 requests a voice code on channel 1.
     */
    private OnClickListener voiceCodeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isPhoneValid()) {
                APP.showToast("请输入正确手机号码");
                return;
            }

            if (dialogController == null) {
                dialogController = new AlertDialogController();
            }
            dialogController.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int what, Object obj) {
                    // 11: 确认
                    if (what == 11) {
                        pcodeListener.onEvent(phoneEditText.getTextWithoutSpaces().toString(), 1);
                    }
                }
            });
            dialogController.showDialog(getContext(),"语音验证码将以电话形式通知到您，请注意接听","语音验证码");
        }
    };

    public void setLoginListener(LoginCallback listener) {
        loginListener = listener;
    }

    /**
     * The empty check runs before Util.isPhoneNumber, so an empty field is invalid whatever that
     * method returns for "".
     */
    private boolean isPhoneValid() {
        String phone = phoneEditText.getTextWithoutSpaces().toString();
        return (!TextUtils.isEmpty(phone) && Util.isPhoneNumber(phone));
    }

    public void setCodeFailVisible(int result) {
        codeRequested = false;
    }

    public void setNotShowKeyboard(boolean not) {
        notShowKeyboard = not;
        // Passing false focuses the field and opens the keyboard; passing true only records the
        // flag.
        if (!notShowKeyboard) {
            requestPhoneFocus();
        }
    }

    public void setPcodeListener(StringIntCallback pcodeListener) {
        this.pcodeListener = pcodeListener;
    }

    /**
     * 预留之前的接口
     */
    public void setSMSCode(String userName) {

    }

    /**
     * Null or empty input leaves the field as it is. String.replace removes every "+86", so "+86
     * 123" becomes " 123", and the leading space stays in the field.
     */
    public void setPhoneNum(String phoneNum) {

        if(TextUtils.isEmpty(phoneNum)){
            return;
        }

        //设置短信回复手机号
        if(phoneNum.contains("+86")) {
            phoneNum =phoneNum.replace("+86","");
        }
        phoneEditText.setText(phoneNum);
        // The cursor moves to the end so further typing appends to the number.
        phoneEditText.setSelection(phoneEditText.getTextLength());

    }

    public void setNameEditable(boolean edit) {
        // Locks the field by clearing focus, blocking normal and touch focus, greying the text and
        // hiding the delete control.
        EditText editText = phoneEditText.getEditText();
        editText.clearFocus();
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setFocusableInTouchMode(false);
        editText.setTextColor(getResources().getColor(R.color.color_common_text_disable));
        phoneEditText.setEnabelDelete(false);
    }

    /**
     * Returns the raw text, spaces included, unlike the space-stripped value sent with code
     * requests; it returns "" when the field is missing.
     */
    public String getPhoneNumber() {
        if (phoneEditText != null) {
            return phoneEditText.getRawText();
        }
        return "";
    }

    /**
     * The parent container is also deselected and disabled, so its styling matches the disabled
     * field.
     */
    public void disableInput() {
        phoneEditText.setEnabled(false);
        ViewGroup pnContainer = (ViewGroup) phoneEditText.getParent();
        pnContainer.setSelected(false);
        pnContainer.setEnabled(false);

    }

    public void setSubmitName(String userName) {

    }

    private LinearLayout agreementPolicyLayout;
    private CheckBox agreementCheckBox;
    private TextView userAgreementText;
    private TextView privacyPolicyText;
    private AlertDialogController dialogController;

    /**
     * The dialog appears only on the special channel while the box is unchecked and a presenter is
     * set; every other click just records tracking.
     */
    private OnClickListener agreementClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (presenter != null && LoginTracker.isSpecialChannel() && !agreementCheckBox.isChecked() ){
                LoginTracker.trackLoginSuccess(0);
                presenter.showAgreementDialog(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int what, Object obj) {
                        // 12: 取消
                        if (what == 12){
                            LoginTracker.trackPermissionCancel();
                            return;
                        }
                        // The presenter may be cleared while the dialog is open, so it is checked
                        // again inside the callback.
                        if (presenter == null) {
                            return;
                        }
                        // 11: 确认
                        if (presenter.isViewAttached() &&
                                presenter.getView().getActivity() != null &&
                                what == 11) {
                            LoginTracker.trackPrivacyAgree();
                            agreementCheckBox.setChecked(true);
                        }
                    }
                });
            }else {
                if (LoginTracker.isSpecialChannel()) {
                    LoginTracker.trackLoginSuccess(1);
                }else
                    LoginTracker.trackLoginType("0");
            }
        }
    };

    public void setupAgreementLinks() {
        // The agreement row is shown only on the special channel. Link clicks read presenter at
        // click time, so links set here work once setPresenter is called later.
        if (LoginTracker.isSpecialChannel()){
            agreementPolicyLayout.setVisibility(VISIBLE);
            userAgreementText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null) {
                        presenter.openUserAgreement();
                    }
                }
            });
            privacyPolicyText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null) {
                        presenter.openPrivacyPolicy();
                    }
                }
            });
        }else{
            agreementPolicyLayout.setVisibility(GONE);
        }
    }

    /**
     * Fetches the manager if requestPhoneFocus never ran, and hides the keyboard only while an
     * input method is active.
     */
    public void hideKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
        }
    }

    /**
     * Used by the agreement links and the agreement dialog; until it is set, those clicks do
     * nothing.
     */
    public void setPresenter(LoginPresenter presenter) {
        this.presenter = presenter;
    }

    public void hideAgreement() {
        agreementPolicyLayout.setVisibility(GONE);
    }

    public void setUserName(String number_save) {
        // Unlike setPhoneNum, this sets the text as given, with no "+86" stripping or cursor move.
        phoneEditText.setText(number_save);
    }
}
