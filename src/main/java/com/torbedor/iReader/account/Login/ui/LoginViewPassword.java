/*
 * Runs an account-and-password login form: a name field, a password field, a forgot-password link
 * and a login button. Text watchers on both fields share flags with the focus listeners. Together
 * they play a small-label animation on the first entry into a field and reverse it when the field
 * loses focus while empty. Every edit calls updateLoginButton to enable or disable login. The
 * click listeners record tracking events through LoginPresenter and AnalyticsTracker, and hand
 * control to the ActionCallback and LoginCallback set by the caller. setPhoneNum, setPassword and
 * clearInput prefill or reset the fields from outside.
 */
package com.torbedor.iReader.account.Login.ui;

import android.animation.AnimatorSet;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DeleteEditText;

import zalverel.account2.LoginPresenter;
import app.util2.StringUtils;
import analytics.AnalyticsTracker;
import zalverel.callback4.LoginCallback;
import zalverel.callback4.ActionCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewPassword extends LinearLayout {
    public Context context;
    public DeleteEditText phoneNumEdit;
    public DeleteEditText passwordEdit;
    public TextView forgetLabel;
    public Button loginButton;
    public ActionCallback forgetPwdListener;
    public LoginCallback loginListener;
    public TextView smallAccountLabel;
    public TextView smallPasswordLabel;
    /**
     * Set true by a text watcher when its label animation plays, and false again by the focus
     * listener when the field is left empty. This stops the animation from replaying on every
     * keystroke.
     */
    public boolean phoneHintShown;
    public boolean passwordHintShown;

    public LoginViewPassword(Context context) {
        super(context);
        initView(context);
    }

    public LoginViewPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.account_login_pwd, this);

        phoneNumEdit = (DeleteEditText) findViewById(R.id.account_block_phonenum_login_name_pwd);
        smallAccountLabel = (TextView) findViewById(R.id.tv_small_account);
        // The name field takes plain text, so it is not limited to digits, up to 16 characters.
        phoneNumEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        phoneNumEdit.setMaxLength(16);

        passwordEdit = (DeleteEditText) findViewById(R.id.account_block_phonenum_login_password);
        smallPasswordLabel = (TextView) findViewById(R.id.tv_small_password);
        // Combines the text class with the password variation, so input is masked. Accepts up to
        // 18 characters.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setMaxLength(18);
        passwordEdit.setPassWordSetting(true);
        passwordEdit.setIsPassword(true);

        forgetLabel = (TextView) findViewById(R.id.account_block_phonenum_login_forget);
        loginButton = (Button) findViewById(R.id.account_block_phonenum_login_submit);

        // The watchers are fields initialised before the constructor body runs, so they already
        // exist when attached here.
        phoneNumEdit.addTextWatcher(phoneWatcher);
        passwordEdit.addTextWatcher(passwordWatcher);

        forgetLabel.setOnClickListener(forgetClickListener);
        loginButton.setOnClickListener(loginClickListener);

        // Losing focus with an empty field plays the big animator on the label and clears the
        // flag. This lets the next typed character run the small animation again.
        phoneNumEdit.setTextFoucsChangedListener(new OnFocusChangeListener() {
            public AnimatorSet animator;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && phoneNumEdit.getEditText() != null
                        && phoneNumEdit.getEditText().length() == 0 && phoneHintShown) {
                    if (animator == null) {
                        animator = Util.getBigAnimator(smallAccountLabel);
                    }
                    animator.start();
                    phoneHintShown = false;
                }
            }
        });
        passwordEdit.setTextFoucsChangedListener(new OnFocusChangeListener() {
            public AnimatorSet animator;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && passwordEdit.getEditText() != null
                        && passwordEdit.getEditText().length() == 0 && passwordHintShown) {
                    if (animator == null) {
                        animator = Util.getBigAnimator(smallPasswordLabel);
                    }
                    animator.start();
                    passwordHintShown = false;
                }
            }
        });
    }

    /**
     * Called on every edit through updateLoginButton. Login is enabled only when this and
     * isPasswordValid are both true.
     */
    private boolean isPhoneValid() {
        String phoneNum = phoneNumEdit.getTextWithoutSpaces().toString();
        return !TextUtils.isEmpty(phoneNum) || phoneNum.length() >= 6;
    }

    private boolean isPasswordValid() {
        String password = passwordEdit.getTextWithoutSpaces().toString();
        return !TextUtils.isEmpty(password) || password.length() >= 6;
    }

    public String getPasswordText() {
        return passwordEdit.getTextWithoutSpaces().toString();
    }

    /**
     * Focus is requested on both fields in turn, so it ends on the password field.
     */
    public void clearInput() {
        phoneNumEdit.setText("");
        phoneNumEdit.requestFocus();
        passwordEdit.setText("");
        passwordEdit.requestFocus();
    }

    public TextWatcher phoneWatcher = new TextWatcher() {
        public AnimatorSet animator;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires only when the change starts at index 0 of non-empty text and the flag is
            // clear. Typing the first character into an empty field plays the animation once;
            // later characters start past index 0.
            if (start == 0 && s != null && s.length() != 0 && !phoneHintShown) {
                if (animator == null) {
                    animator = Util.getAnimator(smallAccountLabel);
                }
                animator.start();
                phoneHintShown = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateLoginButton();
        }
    };

    public TextWatcher passwordWatcher = new TextWatcher() {
        public AnimatorSet animator;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (start == 0 && s != null && s.length() != 0 && !passwordHintShown) {
                if (animator == null) {
                    animator = Util.getAnimator(smallPasswordLabel);
                }
                animator.start();
                passwordHintShown = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateLoginButton();
        }
    };

    /**
     * Recomputed after each edit of either field. Both checks read the space-stripped text fresh
     * each time.
     */
    private void updateLoginButton() {
        boolean phoneNumOk = isPhoneValid();
        boolean passwordOk = isPasswordValid();
        loginButton.setEnabled(phoneNumOk && passwordOk);
    }

    /**
     * The tracking call is made even when no forgot-password callback is set.
     */
    public OnClickListener forgetClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginPresenter.trackGetPassword();
            if (forgetPwdListener != null) {
                forgetPwdListener.onAction();
            }
        }
    };
    /**
     * Passes LoginType.TorbedorId with the space-stripped name and password. The JSON analytics
     * event is still sent when no login listener is set.
     */
    public OnClickListener loginClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginPresenter.trackLoginType("1");
            if (loginListener != null) {
                loginListener.onLogin(LoginType.TorbedorId, phoneNumEdit.getTextWithoutSpaces().toString(),
                        passwordEdit.getTextWithoutSpaces().toString());
            }
            // A JSONException from put is only printed, so the login callback above has already
            // run either way.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("login_method", "密码登录");
                AnalyticsTracker.track("loginButtonClick", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public void setForgetPasswordListener(ActionCallback listener) {
        this.forgetPwdListener = listener;
    }

    public void setLoginListener(LoginCallback listener) {
        this.loginListener = listener;
    }

    /**
     * Fills the field only when StringUtils.isEmail returns false for the value; otherwise the
     * current text is left unchanged.
     */
    public void setPassword(String password) {
        if (!StringUtils.isEmail(password)) {
            passwordEdit.setText(password);
        }
    }

    /**
     * A blank value clears both fields and focuses the name field. Otherwise the name is filled
     * in, the cursor goes to its end, for example position 11 for an 11-character value, the
     * password is cleared and focus moves to the password field.
     */
    public void setPhoneNum(String phoneNum) {
        if (StringUtils.isBlank(phoneNum)) {
            phoneNumEdit.setText("");
            phoneNumEdit.requestFocus();
            passwordEdit.setText("");
        } else {
            phoneNumEdit.setText(phoneNum);
            phoneNumEdit.setSelection(phoneNum.length());
            passwordEdit.setText("");
            passwordEdit.requestFocus();
        }
    }

    /**
     * Returns the name with spaces removed, the same form that is passed to onLogin.
     */
    public String getPhoneNum() {
        return phoneNumEdit.getTextWithoutSpaces().toString();
    }
}
