/*
 * Drives the login screen and its sibling account flows (code login, password login, password
 * change, phone binding and security checks), forwarding each user action to the LoginPresenter
 * held in mPresenter. The presenter is created in onAttach, so every listener field below relies
 * on attachment having happened before it fires. onCreateView only inflates the shell layout; one
 * of initPasswordLoginPage, initChangePasswordPage or initBindPhoneView then inflates the shared
 * ViewStub with its own layout and wires the child views. Views in the two-page variants sit in a
 * non-swipeable pager whose index matches PAGE_PCODE and PAGE_PASSWORD, and the pager index plus
 * password-page input are saved and restored across state loss.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Login.ui.LoginViewBindPhonePcode;
import com.torbedor.iReader.account.Login.ui.LoginViewChangePwdByPwd;
import com.torbedor.iReader.account.Login.ui.LoginViewPassword;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.LoginViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import zalverel.callback4.ActionCallback;
import zalverel.callback4.LoginCallback;
import zalverel.callback4.PairCallback;
import zalverel.callback4.StringIntCallback;
import zalverel.login.LoginHelper;
import app.maintab.recommend.LoginPresenter;
import app.util2.AppSigner;
import app.util2.NetworkUtil;

import java.util.ArrayList;

public class LoginFragment extends BaseFragment<LoginPresenter> {
    /** 密码输入页码 */
    public static final int PAGE_PASSWORD = 1;
    /**
     * Page indices double as pager positions: page 0 holds the code-login view and page 1 the
     * password (or change-password) view.
     */
    public static final int PAGE_PCODE = 0;
    /**
     * Starts false and is set true only by the phone-verify and security-verify pages; read by
     * enableGesture.
     */
    public boolean gestureEnabled = false;

    /**
     * 登录方式页，index为0代表手机验证码登录，index为1代表以密码形式
     */
    public int pageType;
    /**
     * Inflated in onCreateView; every init method searches it, so they must run after
     * onCreateView.
     */
    public View rootView;
    public LinearLayout bottomLayout;
    public LoginViewPager viewPager;
    public LoginViewPcode pcodeView;
    public LoginViewPassword passwordView;
    public LoginViewChangePwdByPwd changePwdView;
    public LoginViewBindPhonePcode bindPhonePcodeView;
    public CheckBox agreementCheckBox;
    public TextView switchLoginTypeText;
    public ImageView weixinIcon;
    public ImageView qqIcon;
    public ImageView sinaWeiboIcon;

    public TextView newDeviceTip, phoneLostText, titleText;
    public RelativeLayout threePlatformLayout;

    /**
     * Last measured height of the window's visible frame; 0 means no baseline has been recorded
     * yet by the keyboard layout listener.
     */
    public int lastVisibleHeight;

    /**
     * Shared by the code, password and bind-phone views, so any of them submits through the same
     * presenter call with an empty fourth argument.
     */
    public LoginCallback loginListener = new LoginCallback() {
        @Override
        public void onLogin(LoginType type, String username, String password) {
            // The keyboard is hidden before submitting, but only through the code view, because
            // the other views are not asked here.
            if (pcodeView != null) {
                pcodeView.hideKeyboard();
            }
            mPresenter.submitLogin(type, username, password, "");
        }
    };
    public ActionCallback forgetPasswordListener = new ActionCallback() {
        @Override
        public void onAction() {
            mPresenter.openForgetPassword();
        }
    };
    /**
     * Called when a view asks for a verification code; with no network it shows a toast and makes
     * no presenter call.
     */
    public StringIntCallback pcodeListener = new StringIntCallback() {
        @Override
        public void onEvent(String code, int type) {
            boolean result = NetworkUtil.isNetworkUnavailable();
            if (result) {
                APP.showToast("请检查网络连接");
            } else {
                mPresenter.openGetCode(code, type, false);
            }
        }
    };

    /**
     * Compares the clicked view by identity with the three platform icons; clicks from any other
     * view are ignored.
     */
    public OnClickListener platformClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == weixinIcon) {
                mPresenter.onPlatformClick(OnUiPlatformClickListener.Platform.weixin);
            } else if (v == qqIcon) {
                mPresenter.onPlatformClick(OnUiPlatformClickListener.Platform.qq);
            } else if (v == sinaWeiboIcon) {
                mPresenter.onPlatformClick(OnUiPlatformClickListener.Platform.sina);
            }
        }
    };

    public PairCallback passwordChangeListener = new PairCallback() {
        @Override
        public void onPair(String telphone, String pcode) {
            mPresenter.checkVerifyCode(telphone, pcode);
        }
    };


    /**
     * Copies the caller's bundle into a new one so later edits to the caller's bundle do not reach
     * the fragment's arguments; a null bundle leaves the fragment with no arguments.
     */
    public static LoginFragment newInstance(Bundle bundle) {
        LoginFragment fragment = new LoginFragment();
        if (bundle != null) {
            Bundle param = new Bundle();
            param.putAll(bundle);
            fragment.setArguments(param);
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every callback field uses mPresenter, so the presenter is created here, before any view
        // can deliver a click.
        setPresenter(new LoginPresenter(this));
    }

    @Override
    public boolean enableGesture() {
        return gestureEnabled;
    }

    @Override
    public boolean onBackPress() {
        return mPresenter.handleBackPressed();
    }

    /**
     * Fills the received SMS code into the code view, then resets its get-code button and input
     * state through the view's own methods.
     */
    public void fillSmsCode(String pCode) {
        pcodeView.setSMSCode(pCode);
        pcodeView.setGetCode(false, true, "");
        pcodeView.resetState();
    }

    /**
     * Tints the root with 0x80000000, a half-transparent black, after a 210 ms delay; if the root
     * id is absent nothing is scheduled.
     */
    public void showRootBackground() {
        View rootView = findViewById(R.id.rootView);
        if (rootView != null) {
            final View view = rootView;
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setBackgroundColor(0x80000000);
                }
            }, 210);
        }
    }

    /**
     * Only the two known page types are handled; any other pageType value leaves the layout
     * untouched.
     */
    public void updateBottomLayoutVisibility() {
        switch (pageType) {
            case PAGE_PCODE:
                // On the special channel the agreement row is removed, and on the code page the
                // platform row is pinned to the parent's bottom with a 23 dp margin to take its
                // place.
                if (LoginHelper.isSpecialChannel()) {
                    bottomLayout.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams threeLayoutParams = (RelativeLayout.LayoutParams) threePlatformLayout.getLayoutParams();
                    threeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    threeLayoutParams.bottomMargin = Util.dipToPixel2(getActivity(), 23);
                    threePlatformLayout.setLayoutParams(threeLayoutParams);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                break;
            case PAGE_PASSWORD:
                if (LoginHelper.isSpecialChannel()) {
                    bottomLayout.setVisibility(View.GONE);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Null-guarded because the password view exists only after initPasswordLoginPage has run.
     */
    public void setPasswordPhone(String phone) {
        if (passwordView != null) {
            passwordView.setPhoneNum(phone);
        }
    }

    /**
     * Builds the bind-phone layout with the keyboard allowed, shows the new-device tip, enables
     * gestures and records a show event for this page.
     */
    public void showPhoneVerifyPage() {
        initBindPhoneView(false);
        bindPhonePcodeView.setNotShowKeyboard(false);

        newDeviceTip.setVisibility(View.VISIBLE);
        gestureEnabled = true;

        EventMapData map = new EventMapData();
        map.page_type = "account_phone";
        map.page_name = "手机号校验账号";
        map.cli_res_type = "show";
        Util.showEvent(map);
    }

    /**
     * Prefills the device's phone number into the code view only when the number is non-empty, is
     * not the text "Unknown", and the code view's phone field is still empty, so user input is
     * never overwritten.
     */
    public void fillPhoneNumberFromDevice() {
        String phone = AppSigner.getPhoneNumber(getActivity());
        if (!TextUtils.isEmpty(phone) && !phone.equalsIgnoreCase("Unknown")) {
            if (pcodeView != null && TextUtils.isEmpty(pcodeView.getPhoneNumber())) {
                if (pcodeView != null) {
                    pcodeView.setPhoneNum(phone);
                }
            }
        }
    }

    /**
     * Inflates the login layout into the shared ViewStub; a ViewStub can be inflated only once and
     * leaves its parent afterwards, so at most one of the three init methods can run on a given
     * rootView.
     */
    public void initPasswordLoginPage() {
        mToolbar.setVisibility(View.GONE);
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        rootView.findViewById(R.id.divider).setVisibility(View.GONE);
        // Pins the stub to the bottom of the root so the login panel sits at the bottom of the
        // screen.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) stub.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        stub.setLayoutParams(lp);
        stub.setLayoutResource(R.layout.account_main_login);
        stub.inflate();
        stub.requestFocus();


        // 初始化登录窗体
        pcodeView = new LoginViewPcode(getActivity(), SPHelper.getInstance().getBoolean("is_fast_login_success", false));
        pcodeView.setPresenter(mPresenter);
        passwordView = new LoginViewPassword(getActivity());
        viewPager = (LoginViewPager) rootView.findViewById(R.id.login_content);
        // Swiping is turned off, so the page changes only through the switch-type text below.
        viewPager.setCanScroll(false);
        // The insertion order fixes position 0 as the code view and position 1 as the password
        // view, matching PAGE_PCODE and PAGE_PASSWORD.
        ArrayList<View> views = new ArrayList<>();
        views.add(pcodeView);
        views.add(passwordView);
        viewPager.setAdapter(new ViewListAdapter(views));
        weixinIcon = (ImageView) rootView.findViewById(R.id.account_block_threeplatform_weixin);
        sinaWeiboIcon = (ImageView) rootView.findViewById(R.id.account_block_threeplatform_sina_weibo);
        qqIcon = (ImageView) rootView.findViewById(R.id.account_block_threeplatform_tencent_qq);
        weixinIcon.setOnClickListener(platformClickListener);
        sinaWeiboIcon.setOnClickListener(platformClickListener);
        qqIcon.setOnClickListener(platformClickListener);
        // Only the first platform icon stays visible; the other two still have listeners but are
        // hidden.
        sinaWeiboIcon.setVisibility(View.GONE);
        qqIcon.setVisibility(View.GONE);
        switchLoginTypeText = (TextView) rootView.findViewById(R.id.account_main_switchlogintype);
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        pcodeView.setNotShowKeyboard(false);
        passwordView.setLoginListener(loginListener);
        passwordView.setForgetPasswordListener(forgetPasswordListener);
        switchLoginTypeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two pages: on page 0 the target becomes PAGE_PASSWORD (1),
                // otherwise PAGE_PCODE (0).
                pageType = (viewPager.getCurrentItem() == 0 ? PAGE_PASSWORD : PAGE_PCODE);
                viewPager.resetHeight(pageType);
                viewPager.setCurrentItem(pageType, true);
                // Carries the phone typed on the code page over to the password page so the user
                // does not retype it.
                if (pcodeView != null) {
                    String phone = pcodeView.getPhoneNumber();
                    setPasswordPhone(phone);
                }
                updateBottomLayoutVisibility();
                LoginHelper.trackPageSwitch(pageType);
            }
        });
        viewPager.setOnPageChangeListener(new PageChangeListener(true));
        switchLoginTypeText.setText("账号密码登录");
        // Records the initial page as the code page, since the pager opens on position 0.
        LoginHelper.trackPageSwitch(PAGE_PCODE);

        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom_layout);
        threePlatformLayout = (RelativeLayout) rootView.findViewById(R.id.threeplatform_layout);

        View emptyLayout = rootView.findViewById(R.id.ll_empty);

        TextView useAgreement = (TextView) rootView.findViewById(R.id.useAgreement);
        useAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  //下划线
        useAgreement.getPaint().setAntiAlias(true);//抗锯齿
        agreementCheckBox = (CheckBox) rootView.findViewById(R.id.chb_agreement_policy);
        // A tap anywhere on the agreement row toggles the checkbox and mirrors the new state into
        // the code view, which keeps its own copy of the agreement flag.
        bottomLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementCheckBox.setChecked(!agreementCheckBox.isChecked());
                pcodeView.setCheck(agreementCheckBox.isChecked());

            }
        });

        TextView privacyPolicy = (TextView) rootView.findViewById(R.id.privacyPolicy);
        privacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  //下划线
        privacyPolicy.getPaint().setAntiAlias(true);//抗锯齿

        useAgreement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginHelper.trackAgreement(pageType);
                mPresenter.openUserAgreement();
            }
        });

        TextView useTv = (TextView) rootView.findViewById(R.id.useAgreeTv);

        String userUseStr = useTv.getContext().getResources().getString(R.string.agree_login);

        // When the agreement string lacks either keyword, the two separate underlined links are
        // shown instead of building clickable spans inside the sentence.
        if (userUseStr == null ||
                !(userUseStr.contains("隐私政策") && userUseStr.contains("用户协议"))) {
            useAgreement.setVisibility(View.VISIBLE);
            privacyPolicy.setVisibility(View.VISIBLE);
        } else {
            SpannableStringBuilder string = new SpannableStringBuilder(userUseStr);
            // start1 is where 隐私政策 begins and end1 is where 用户协议 begins; each keyword is four
            // characters, so a keyword found at index 10 gets spans over 10 to 14.
            int start1 = userUseStr.indexOf("隐私政策");
            int end1 = userUseStr.indexOf("用户协议");
            int start2 = userUseStr.indexOf("隐私政策");
            int end2 = userUseStr.indexOf("用户协议");

            int color = useTv.getContext().getResources().getColor(R.color.colorAccent);

            // Tapping the privacy keyword tracks the event and opens the privacy policy;
            // updateDrawState sets the link color to the accent color before the default drawing
            // applies it.
            string.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    LoginHelper.trackPrivacy(pageType);
                    mPresenter.openPrivacyPolicy();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.linkColor = color;
                    super.updateDrawState(ds);
                }
            }, start1, start1 + 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            string.setSpan(new ForegroundColorSpan(color),
                    start2, start2 + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Same pattern for the user-agreement keyword, opening the user agreement instead.
            string.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    LoginHelper.trackAgreement(pageType);
                    mPresenter.openUserAgreement();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.linkColor = color;
                    super.updateDrawState(ds);
                }
            }, end1, end1 + 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            string.setSpan(new ForegroundColorSpan(color),
                    end2, end2 + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            useTv.setText(string);
            // A transparent highlight hides the press highlight on the spans, and
            // LinkMovementMethod is what lets the ClickableSpans receive taps at all.
            useTv.setHighlightColor(getResources().getColor(android.R.color.transparent));
            useTv.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Tapping the empty area outside the panel clears the dim background first, then closes
        // the page.
        emptyLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                View rootView = findViewById(R.id.rootView);
                if (rootView != null) {
                    rootView.setBackgroundColor(0x00000000);
                }
                finish();
            }
        });

        privacyPolicy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginHelper.trackPrivacy(pageType);
                mPresenter.openPrivacyPolicy();

            }
        });
        updateBottomLayoutVisibility();
        // 键盘切换时监听
        final View decorView = getActivity().getWindow().getDecorView();
        // Infers keyboard show and hide from changes in the window's visible height and scrolls
        // the whole root so the bottom panel stays visible.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() { // 当键盘弹出隐藏的时候会 调用此方法。
                final Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                final int visibleHeight = rect.height();

                // The first layout pass only records a baseline, so no scroll happens before a
                // reference height exists.
                if (lastVisibleHeight == 0) {
                    lastVisibleHeight = visibleHeight;
                    return;
                }

                if (lastVisibleHeight == visibleHeight) {
                    return;
                }

                // A drop of more than 200 px is treated as the keyboard opening; from 1800 to 1000
                // the root scrolls up by 800 and 1000 becomes the new baseline.
                if (lastVisibleHeight - visibleHeight > 200) {
                    int realMove = lastVisibleHeight - visibleHeight;
                    rootView.scrollTo(0, realMove);
                    lastVisibleHeight = visibleHeight;
                    return;
                }

                // A rise of more than 200 px is treated as the keyboard closing and scrolls back
                // to the top; changes of 200 px or less are ignored and keep the old baseline.
                if (visibleHeight - lastVisibleHeight > 200) {
                    lastVisibleHeight = visibleHeight;
                    rootView.scrollTo(0, 0);
                    return;
                }
            }
        });

        showRootBackground();
    }

    public void clearRootBackground() {
        View rootView = findViewById(R.id.rootView);
        if (rootView != null) {
            rootView.setBackgroundColor(0x00000000);
        }
    }

    public void hideRootBackground() {
        View rootView = findViewById(R.id.rootView);
        if (rootView != null) {
            rootView.setBackgroundColor(0x00000000);
        }
    }

    /**
     * Shared by the login and change-password pagers; isLoginMode selects which pair of switch
     * labels is shown and what each page selection triggers.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public boolean isLoginMode;

        public PageChangeListener(boolean isLoginMode) {
            this.isLoginMode = isLoginMode;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int index) {
            if (isLoginMode) {
                // Position 0 means the code page is showing, so the link offers password login;
                // position 1 offers code login from a string resource.
                switchLoginTypeText.setText(index == 0 ? "账号密码登录" : getResources().getString(R.string.login_with_pcode));
                if (index == 0) {
                    // Returning to the code page reopens its keyboard and clears the password
                    // input.
                    pcodeView.showKeyboardDelayed();
                    passwordView.clearInput();
                }
            } else {
                switchLoginTypeText.setText(index == 0 ? "通过验证原密码修改" : "手机号找回密码");
                // In change-password mode, only reaching page 1 (the change-by-old-password view)
                // records a show event.
                if (index == 1) {
                    LoginHelper.trackPasswordChangeShow(2);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }

    /**
     * Reuses the pager with the code view at position 0 and the change-by-old-password view at 1;
     * the phone is prefilled and locked, so the code can only go to the given number.
     */
    public void initChangePasswordPage(String phone) {
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_changepwd);
        stub.inflate();
        stub.requestFocus();

        pcodeView = new LoginViewPcode(getActivity(), true);
        changePwdView = new LoginViewChangePwdByPwd(getActivity());
        viewPager = (LoginViewPager) rootView.findViewById(R.id.login_content);
        viewPager.setCanScroll(false);
        ArrayList<View> views = new ArrayList<>();
        views.add(pcodeView);
        views.add(changePwdView);
        viewPager.setAdapter(new ViewListAdapter(views));
        switchLoginTypeText = (TextView) rootView.findViewById(R.id.account_main_switchlogintype);
        pcodeView.setPhoneNum(phone);
        pcodeView.disablePhoneInput();
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        pcodeView.requestFocus();
        pcodeView.setNotShowKeyboard(false);
        changePwdView.setListener(passwordChangeListener);
        switchLoginTypeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as in login mode, but without syncing the phone or updating the
                // bottom layout.
                pageType = (viewPager.getCurrentItem() == 0 ? PAGE_PASSWORD : PAGE_PCODE);
                viewPager.setCurrentItem(pageType, true);
                viewPager.resetHeight(pageType);
            }
        });
        viewPager.setOnPageChangeListener(new PageChangeListener(false));
        switchLoginTypeText.setText("通过验证原密码修改");
    }

    public void setPcodeState(boolean codeEnable, boolean lastTime, String text) {
        pcodeView.setGetCode(codeEnable, lastTime, text);
    }

    /**
     * 展示安全验证页面
     *
     * @param phone 手机号
     */
    public void showSecurityVerifyPage(final String phone) {
        // Inflates the bind-phone layout without forcing the keyboard setting, then fills the
        // phone (a null phone becomes an empty string) and locks it.
        initBindPhoneView(true);
        bindPhonePcodeView.setPhoneNum(TextUtils.isEmpty(phone) ? "" : phone);
        bindPhonePcodeView.setNameEditable(false);
        bindPhonePcodeView.setNotShowKeyboard(true);

        gestureEnabled = true;
        newDeviceTip.setVisibility(View.VISIBLE);
        newDeviceTip.setText("您的账号存在风险，为了账号安全请进行安全认证");
        titleText.setText("登录安全验证");
        phoneLostText.setVisibility(View.VISIBLE);
        // The lost-phone link opens the unbind page through the presenter.
        phoneLostText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.openUnbindPage();
            }
        });

        EventMapData map = new EventMapData();
        map.page_type = "account_code";
        map.page_name = "验证码校验账号";
        map.cli_res_type = "show";
        Util.showEvent(map);
    }

    /**
     * @param keyboardHidden false时调用 setNotShowKeyboard(false)
     */
    public void initBindPhoneView(boolean keyboardHidden) {
        mToolbar.setVisibility(View.VISIBLE);
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_bindphone);
        stub.inflate();
        bindPhonePcodeView = (LoginViewBindPhonePcode) rootView.findViewById(R.id.login_pcode);
        bindPhonePcodeView.setLoginListener(loginListener);
        bindPhonePcodeView.setPcodeListener(pcodeListener);
        bindPhonePcodeView.setSubmitName(getResources().getString(R.string.btn_ok));
        // With keyboardHidden true the view keeps whatever keyboard setting it already has.
        if (!keyboardHidden) {
            bindPhonePcodeView.setNotShowKeyboard(false);
        }
        newDeviceTip = (TextView) rootView.findViewById(R.id.login_new_divice_tip);
        phoneLostText = (TextView) rootView.findViewById(R.id.login_phone_lost);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
    }

    /**
     * Shows the code-failure hint and resets the get-code button; on the special channel the pager
     * is also set to 260 dp tall.
     */
    public void showPcodeInput() {
        pcodeView.setCodeFailVisible(View.VISIBLE);
        if (LoginHelper.isSpecialChannel()) {
            if (viewPager != null) {
                LinearLayout.LayoutParams layoutParms = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
                layoutParms.height = Util.dipToPixel2(260);
                viewPager.setLayoutParams(layoutParms);
            }
        }
        pcodeView.resetGetCodeButton();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the root's own layout params are not applied from the
        // container.
        rootView = inflater.inflate(R.layout.account_main, null);
        // When the fast-login flag is stored, the root slides in after 100 ms with the animation
        // stretched to 400 ms.
        if (SPHelper.getInstance().getBoolean("is_fast_login_success", false)) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation pushRightInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_in);
                    pushRightInAnim.setDuration(400);
                    rootView.startAnimation(pushRightInAnim);

                }
            }, 100);
        }
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores only when one of the init methods has already built the pager; the saved index
        // is applied without animation and the pager height is reset to match it.
        if (savedInstanceState != null && viewPager != null) {
            viewPager.setCurrentItem(savedInstanceState.getInt("index"), false);
            viewPager.resetHeight(savedInstanceState.getInt("index"));
            if (passwordView != null) {
                passwordView.setPhoneNum(savedInstanceState.getString("name"));
                passwordView.setPassword(savedInstanceState.getString("password"));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pager index plus the password page's phone and password under the keys the
        // restore step reads back.
        if (viewPager != null) {
            outState.putInt("index", viewPager.getCurrentItem());
            if (passwordView != null) {
                outState.putString("name", passwordView.getPhoneNum());
                outState.putString("password", passwordView.getPasswordText());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNavigationClick(View view) {
        if (pcodeView != null) {
            pcodeView.hideKeyboard();
        }
        mPresenter.goBack();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent intent) {
        // Any returned intent with a password page present copies its "phone" extra into that
        // page, whatever the request or result code.
        if (intent != null && passwordView != null) {
            passwordView.setPhoneNum(intent.getStringExtra("phone"));
        }
    }

    /**
     * Wraps a fixed list of ready-made views; each page object is the view itself, which is why
     * isViewFromObject compares by identity.
     */
    public class ViewListAdapter extends PagerAdapter {
        public ArrayList<View> views;

        public ViewListAdapter(ArrayList<View> views) {
            super();
            this.views = views;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Attaches the prebuilt view for this position to the pager and returns it as the page
            // key.
            View view = views.get(position);
            container.addView(view);
            return view;
        }
    }
}
