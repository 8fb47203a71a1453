package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torbedor.iReader.tools.Util;

/**
 * Form to set a new password: one masked field (6 to 18 characters) and a submit button that is
 * enabled once the password is long enough.
 */
public class LoginViewSetPwd extends LinearLayout {

    public static final int MIN_LENGTH = 6;
    public static final int MAX_LENGTH = 18;

    public interface SubmitPwdListener {
        void onSubmit(String pwd);
    }

    public EditText passwordEdit;
    public Button submitButton;
    public SubmitPwdListener submitListener;

    public LoginViewSetPwd(Context context) {
        super(context);
        initView(context);
    }

    public LoginViewSetPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        int padding = Util.dipToPixel(context, 20);
        setPadding(padding, padding, padding, padding);

        passwordEdit = new EditText(context);
        passwordEdit.setHint("请设置6-18位密码");
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        passwordEdit.setSingleLine(true);
        addView(passwordEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        submitButton = new Button(context);
        submitButton.setText("确定");
        submitButton.setGravity(Gravity.CENTER);
        submitButton.setEnabled(false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        addView(submitButton, params);

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                submitButton.setEnabled(getPassword().length() >= MIN_LENGTH);
            }
        });
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = getPassword();
                if (submitListener != null && pwd.length() >= MIN_LENGTH) {
                    submitListener.onSubmit(pwd);
                }
            }
        });
    }

    public String getPassword() {
        return passwordEdit.getText().toString().trim();
    }

    public void setOnClickSubmitPwdListener(SubmitPwdListener listener) {
        submitListener = listener;
    }

    public void clearPassword() {
        passwordEdit.setText("");
    }
}
