/*
 * Shows a login screen that obtains an access token through the helper and hands the outcome to
 * the helper's pending callback before closing itself. Extras from the launching intent fill the
 * fields, and 100 ms after creation startAutoLogin runs. Without an intent token it asks the
 * helper for one and routes the answer to loginCallback, which forwards codes "000" and "102101"
 * or else makes a second request whose answer finishCallback forwards. With an intent token,
 * timeoutRunnable reports it as "000" after 3 seconds. The finished flag and the removal of
 * timeoutRunnable make later results and the pending timer drop out once the flow has ended.
 */
package cm.pass.sdk.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cm.pass.sdk.auth.WaitingBar;

import app.authn.AuthnHelper;
import app.authn.AuthCallback;
import app.authn.AuthResultBuilder;
import zalverel.util.AuthUtils;
import zalverel.util.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate after initViews, so click handlers and the delayed startAutoLogin see it set
     * by the time they run.
     */
    public AuthnHelper authnHelper;
    public String appId;
    public String appKey;
    public String loginType;
    public String accessToken;
    public String uniqueId;
    public String account;
    public String passId;

    /**
     * Created with the activity, so runnables posted here run on that thread's looper; the
     * callbacks use it so finishAuth runs there whatever thread calls onResult.
     */
    public Handler handler = new Handler();

    public Animation shakeAnimation;
    public LinearLayout loginHead;
    public ImageView backButton;
    public TextView appNameText;
    public TextView authAccountText;
    public TextView accountInfoText;
    public TextView loginText;
    public LinearLayout loginButton;
    public WaitingBar waitBar;

    /**
     * While true, loginCallback ignores incoming results; startAutoLogin clears it and finishAuth
     * or a tap on the account text sets it.
     */
    public boolean finished = false;
    public JSONObject authResult = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayout(this, "umc_login"));

        loginType = getIntent().getStringExtra("loginType");
        appId = getIntent().getStringExtra("appId");
        appKey = getIntent().getStringExtra("appKey");
        accessToken = getIntent().getStringExtra("accessToken");
        uniqueId = getIntent().getStringExtra("uniqueid");
        account = getIntent().getStringExtra("account");
        passId = getIntent().getStringExtra("passId");
        initViews();

        authnHelper = AuthnHelper.getInstance(AuthActivity.this);

        // The delay lets onCreate return first; startAutoLogin needs the views from initViews and
        // the helper from the line above.
        handler.postDelayed(new Runnable() {
            public void run() {
                startAutoLogin();
            }
        }, 100);
    }

    private void initViews() {
        // Moves up to 10 px horizontally over 600 ms, and the cycle interpolator repeats that
        // motion 1000 times within the duration.
        shakeAnimation = new TranslateAnimation(0, 10, 0, 0);
        shakeAnimation.setDuration(600);
        CycleInterpolator interpolator = new CycleInterpolator(1000);
        shakeAnimation.setInterpolator(interpolator);

        loginHead = (LinearLayout) findViewById(ResourceHelper.getId(this, "umc_login_head"));

        backButton = (ImageView) findViewById(ResourceHelper.getId(this, "umc_back_bt"));
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishAuth();
                // Closes first, then reports code "102121" with "auth_code", the same result
                // onBackPressed sends.
                authnHelper.getPendingCallback().onResult(AuthResultBuilder.build(
                        "102121",
                        "",
                        "",
                        "",
                        "auth_code", ""));
            }
        });

        appNameText = (TextView) findViewById(ResourceHelper.getId(this, "umc_app_name"));
        appNameText.setText(ResourceHelper.getAppInfo(this).getAppName());

        authAccountText = (TextView) findViewById(ResourceHelper.getId(this, "umc_auth_account"));
        authAccountText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting finished and removing the timer after the request means an earlier
                // loginCallback result and the 3-second token report are both dropped, leaving
                // finishCallback to report this request.
                authnHelper.getAccessTokenByType(AuthActivity.this, appId, appKey, "5", "0", finishCallback);
                finished = true;
                handler.removeCallbacks(timeoutRunnable);
            }
        });

        loginButton = (LinearLayout) findViewById(ResourceHelper.getId(this, "umc_login_bt"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startAutoLogin();
            }
        });

        accountInfoText = (TextView) findViewById(ResourceHelper.getId(this, "umc_account_info"));
        // Shows the intent's "account" extra unchanged.
        accountInfoText.setText(account);

        loginText = (TextView) findViewById(ResourceHelper.getId(this, "umc_login_text"));
        waitBar = (WaitingBar) findViewById(ResourceHelper.getId(this, "umc_waitbar"));

        // 全屏等待框
        LinearLayout loadingLayout = new LinearLayout(this);
        // Wrap-content params shared by the text, the progress bar and the inner row.
        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // ARGB value: alpha 0xb0 (176 of 255) over black gives a translucent dark backdrop.
        loadingLayout.setBackgroundColor(Color.parseColor("#b0000000"));
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv = new TextView(this);
        tv.setLayoutParams(lp2);
        tv.setText("正在获取权限登录...");
        tv.setTextColor(Color.parseColor("#ffffff"));
        tv.setTextSize(22, 2.0f);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        bar.setLayoutParams(lp2);
        bar.setIndeterminate(false);
        ll.addView(bar);
        ll.addView(tv);
        loadingLayout.addView(ll, lp2);
    }

    private void startAutoLogin() {
        // Replaces the intent's loginType with the value AuthUtils computes, so every attempt uses
        // the current type.
        loginType = AuthUtils.getLoginType(AuthActivity.this);
        loginText.setText("正在自动登录");
        waitBar.setVisibility(View.VISIBLE);
        waitBar.startWaiting();
        // Disabled while a request is in flight so tapping the button again does not start a
        // second attempt.
        loginButton.setClickable(false);

        finished = false;
        // A null or empty token triggers a helper request; otherwise the supplied token is
        // reported after 3000 ms unless finishAuth or the account tap removes the timer first.
        if (accessToken == null || "".equals(accessToken)) {
            if (loginType.equals("3")) {
                authnHelper.getAccessTokenByType(AuthActivity.this, appId, appKey, loginType, "0", loginCallback);
            } else {
                authnHelper.getAccessTokenByType(AuthActivity.this, appId, appKey, loginType, "0", loginCallback);
            }
        } else {
            handler.postDelayed(timeoutRunnable, 3000);
        }
    }
    /**
     * Setting the flag and removing the timer before finish() stops both a late loginCallback
     * result and the delayed token report from reaching the pending callback after close.
     */
    private void finishAuth() {
        finished = true;
        handler.removeCallbacks(timeoutRunnable);
        AuthActivity.this.finish();
    }

    public AuthCallback loginCallback = new AuthCallback() {
        public void onResult(JSONObject obj) {
            if (!finished) {
                authResult = obj;
                try {
                    // If "resultcode" is missing, getString throws, and the catch below leaves the
                    // result neither forwarded nor retried.
                    String resultcode = authResult.getString("resultcode");

                    if ("000".equals(resultcode) || "102101".equals(resultcode)) {
                        authnHelper.getPendingCallback().onResult(authResult);
                        handler.post(new Runnable() {
                            public void run() {
                                finishAuth();
                            }
                        });
                    } else {
                        // Automatic login failed: retry with login type "5"
                        handler.post(new Runnable() {
                            public void run() {
                                // Same app credentials as the first attempt, but with type "5" and
                                // flag "1"; its outcome goes through finishCallback.
                                authnHelper.getAccessTokenByType(AuthActivity.this, appId, appKey, "5", "1", finishCallback);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public AuthCallback finishCallback = new AuthCallback() {
        // Not gated by finished, so every result reaching here is forwarded and then closes the
        // screen.
        public void onResult(final JSONObject obj) {
                authnHelper.getPendingCallback().onResult(obj);
                handler.post(new Runnable() {
                    public void run() {
                        finishAuth();
                    }
                });
        }
    };

    // Reports the access token passed in with the intent as a successful result
    public Runnable timeoutRunnable = new Runnable() {
        public void run() {
            // Wraps the intent's accessToken, uniqueId and passId in a "000" result, with the
            // fourth and fifth fields empty.
            authnHelper.getPendingCallback().onResult(AuthResultBuilder.build(
                    "000",
                    accessToken,
                    uniqueId,
                    "",
                    "",
                    passId));
            // Already running on the handler's thread, so finishAuth is called directly instead of
            // posted.
            finishAuth();
        }
    };

    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        // Unlike the back button, this reports the "102121" result before finishing rather than
        // after.
        authnHelper.getPendingCallback().onResult(AuthResultBuilder.build(
                "102121",
                "",
                "",
                "",
                "auth_code", ""));
        finishAuth();
    }
}
