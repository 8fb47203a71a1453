/*
 * Runs a two-field change-password form: an old and a new password, each with a small label that
 * animates when the user starts typing. Each field has a text watcher and a focus listener. Both
 * read and update a shared shown flag, so each label's animation plays once on entry and reverses
 * only after the field loses focus while empty. After every edit, isInputValid decides whether the
 * submit button is enabled. The click listener and submit() then pass the space-stripped old and
 * new passwords to the PairCallback set through setListener.
 */
package com.torbedor.iReader.account.Login.ui;

import android.animation.AnimatorSet;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DeleteEditText;

import zalverel.callback4.PairCallback;

public class LoginViewChangePwdByPwd extends LinearLayout {
    public Context context;

    public DeleteEditText oldPwdEdit;
    public DeleteEditText newPwdEdit;
    public TextView smallAccountLabel;
    public TextView smallPasswordLabel;
    public Button submitButton;
    public PairCallback listener;
    /**
     * Each flag is true from the first non-empty edit of its field until that field loses focus
     * while empty. The flag keeps the label animation from replaying on later keystrokes.
     */
    public boolean oldPwdHintShown;
    public boolean newPwdHintShown;

    public LoginViewChangePwdByPwd(Context context) {
        super(context);
        initView(context);
    }

    public LoginViewChangePwdByPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    /**
     * The inflate call must come first, because every findViewById below looks up a child of the
     * inflated layout.
     */
    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.account_changepwd_bypwd, this);


        smallAccountLabel = (TextView) findViewById(R.id.tv_small_account);
        smallPasswordLabel = (TextView) findViewById(R.id.tv_small_password);
        oldPwdEdit = (DeleteEditText) findViewById(R.id.account_block_password_change_oldpwd);
        // The old password field accepts up to 20 characters and the new one up to 16. With the
        // 8-character minimum in isInputValid, the new password can be 8 to 16 characters long.
        oldPwdEdit.setMaxLength(20);
        newPwdEdit = (DeleteEditText) findViewById(R.id.account_block_password_change_newpwd);
        newPwdEdit.setMaxLength(16);
        
        submitButton = (Button) findViewById(R.id.account_block_password_change_submit);


        // Each listener keeps its own lazily created AnimatorSet, built once on first use and
        // reused after that.
        newPwdEdit.addTextWatcher(new TextWatcher() {
            public AnimatorSet animator;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The label animates only when the change begins at index 0, the text is non-empty
                // and the flag is not yet set. Typing "a" into an empty field plays it; the next
                // keystroke starts at index 1 and does not.
                if (start == 0 && s != null && s.length() != 0 && !newPwdHintShown) {
                    if (animator == null) {
                        animator = Util.getAnimator(smallPasswordLabel);
                    }
                    animator.start();
                    newPwdHintShown = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button state is recomputed after every edit of either field, so deleting one
                // character below a limit disables it again.
                if (isInputValid()) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });
        oldPwdEdit.addTextWatcher(new TextWatcher() {
            public AnimatorSet animator;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (start == 0 && s != null && s.length() != 0 && !oldPwdHintShown) {
                    if (animator == null) {
                        animator = Util.getAnimator(smallAccountLabel);
                    }
                    animator.start();
                    oldPwdHintShown = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isInputValid()) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        // Losing focus with the field empty reverses the label via the big animator and clears the
        // flag, so the next typed character replays the small animation.
        oldPwdEdit.setTextFoucsChangedListener(new OnFocusChangeListener() {
            public AnimatorSet animator;

            // The cast assumes the reported view's parent is a ViewGroup, otherwise a
            // ClassCastException is thrown. Marks the parent selected only while the field is
            // enabled and focused.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ((ViewGroup) v.getParent()).setSelected(v.isEnabled() && hasFocus);
                if (!hasFocus && oldPwdEdit.getEditText() != null
                        && oldPwdEdit.getEditText().length() == 0 && oldPwdHintShown) {
                    if (animator == null) {
                        animator = Util.getBigAnimator(smallAccountLabel);
                    }
                    animator.start();
                    oldPwdHintShown = false;
                }
            }
        });
        newPwdEdit.setTextFoucsChangedListener(new OnFocusChangeListener() {
            public AnimatorSet animator;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ((ViewGroup) v.getParent()).setSelected(v.isEnabled() && hasFocus);
                if (!hasFocus && newPwdEdit.getEditText() != null
                        && newPwdEdit.getEditText().length() == 0 && newPwdHintShown) {
                    if (animator == null) {
                        animator = Util.getBigAnimator(smallPasswordLabel);
                    }
                    animator.start();
                    newPwdHintShown = false;
                }
            }
        });

        submitButton.setOnClickListener(submitClickListener);
        submitButton.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(
                R.drawable.login_submit_selector));
    }

    /**
     * Both values are read with spaces removed. "abc12345" as the new password (length 8) passes
     * once the old password is non-empty; "abc1234" (length 7) fails.
     */
    private boolean isInputValid() {
        String oldPassword = oldPwdEdit.getTextWithoutSpaces().toString();
        String newPassword = newPwdEdit.getTextWithoutSpaces().toString();
        if (TextUtils.isEmpty(newPassword) || newPassword.length() < 8) {
            return false;
        }
        if (TextUtils.isEmpty(oldPassword)) {
            return false;
        }
        return true;
    }


    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only clicks on submitButton are forwarded, and nothing is sent while no listener is
            // set.
            if (v.equals(submitButton)) {
                if (listener != null) {
                    listener.onPair(oldPwdEdit.getTextWithoutSpaces().toString(), newPwdEdit.getTextWithoutSpaces()
                            .toString());
                }
            }
        }
    };


    public View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ((ViewGroup) v.getParent()).setSelected(v.isEnabled() && hasFocus);
        }
    };

    public void setListener(PairCallback listener) {
        this.listener = listener;
    }

    /**
     * Sends the same pair as a button click, but without checking isInputValid first, so callers
     * get whatever the fields hold.
     */
    public void submit() {
        if (listener != null) {
            listener.onPair(oldPwdEdit.getTextWithoutSpaces().toString(), newPwdEdit.getTextWithoutSpaces().toString());
        }
    }
}
