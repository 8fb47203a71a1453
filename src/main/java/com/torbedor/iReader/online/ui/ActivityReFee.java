/*
 * Hosts a fee or order page in a CustomWebView inside a full-width window anchored to the bottom
 * of the screen, with its title block pushed down by a quarter of the longer screen side. onCreate
 * wires the views and reads the "url" extra, and the first onStart loads that url or finishes when
 * it is absent. Web view events drive the title text, the back button and the error page. The
 * close button and a back key with no history left post message 603 through APP, and handleMessage
 * here answers 603 by resetting OrderManager and finishing. Results from child screens notify the
 * page, reload the url or close a blank page.
 */
package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import fee.FeeState;

import order.OrderManager;

import app.util2.StringUtils;
import util.WindowUtil;

public class ActivityReFee extends ActivityOnlineBase
{
    /**
     * Title block whose top margin updateTopMargin sets from the screen size or the multi-window
     * state.
     */
    public ViewGroup titleLayout;
    public TextView  orderTitle;
    public View backButton;
    public String url;
    /**
     * Set on the first onStart so the url is loaded once; later onStart calls, such as on
     * returning from another activity, keep the current page.
     */
    public boolean started;

    /**
     * Maps CustomWebView event codes onto this screen: 4 sets the title and back button, 6 hides
     * the error page, 5 is forwarded to the handler as message 4, and 0 shows the error page.
     */
    public OnWebViewEventListener webViewListener = new OnWebViewEventListener()
    {
        @Override
        public void onWebViewEvent(CustomWebView view, int eventType, Object data)
        {
            switch (eventType)
            {
                // title loaded
                case 4:
                    // For event 4 the data must be the page title as a String, otherwise the cast
                    // throws.
                    String title = (String) data;
                    ActivityReFee.getOrderTitle(ActivityReFee.this).setText(title);
                    // The back button shows only when the web view has history to go back to and
                    // has not asked for the icon to be hidden; a null web view hides it.
                    boolean needHideBackIcon = mWebView != null && mWebView.needHideBackIcon();
                    if (mWebView != null && mWebView.canGoBack() && !needHideBackIcon)
                        ActivityReFee.getBackButton(ActivityReFee.this).setVisibility(View.VISIBLE);
                    else
                        ActivityReFee.getBackButton(ActivityReFee.this).setVisibility(View.GONE);
                    break;

                case 6:
                    hideErrorPage();
                    break;

                case 5:
                    getHandler().sendEmptyMessage(4);
                    break;

                // load error
                case 0:
                    // The static flag is cleared before the history is cleared, so it acts only
                    // once; the error page is shown either way.
                    if (ActivityOnline.needClearHistory)
                    {
                        ActivityOnline.needClearHistory = false;
                        mWebView.clearHistory();
                    }
                    showErrorPage();
                    break;
            }
        }

    };

    /**
     * Runs after the 200 ms delay from hideErrorPage, so it reads the web view's parent as it is
     * at that moment.
     */
    public Runnable hideErrorRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            // A web view that is not attached has no error view beside it to remove.
            if (parent == null)
                return;
            // A single child means only the web view is present and the error view is already
            // gone.
            if (parent.getChildCount() > 1)
            {
                parent.removeView(mErrorView);
                // If the parent is not a MultiSwipeRefreshLayout the cast throws; that is logged,
                // and the removal above still stands.
                try
                {
                    ((MultiSwipeRefreshLayout) parent).setSwipeableChildren(mErrorView);
                } catch (Throwable e)
                {
                    LOG.e(e);
                }
            }
            parent.postInvalidate();
        }
    };

    /**
     * Static accessors that the anonymous listener uses to reach the title and back button of the
     * given activity.
     */
    public static TextView getOrderTitle(ActivityReFee activity)
    {
        return activity.orderTitle;
    }

    public static View getBackButton(ActivityReFee activity)
    {
        return activity.backButton;
    }

    /**
     * In multi-window mode the margin is a fixed 100 dp; otherwise it is a quarter of the longer
     * display side, e.g. 1080 x 1920 gives w = 1080, h = 1920 and a margin of 480 px.
     */
    private void updateTopMargin(boolean update)
    {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
        if (APP.isInMultiWindowMode)
        {
            params.topMargin = Util.dipToPixel2(this, 100);
        } else
        {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int w = dm.widthPixels >= dm.heightPixels ? dm.heightPixels : dm.widthPixels;
            // On a square display both sides are equal, so h is still that side.
            int h = dm.widthPixels == w ? dm.heightPixels : dm.widthPixels;
            params.topMargin = h / 4;
        }
        // From onCreate the params are changed before the first layout and need no reapplying;
        // later calls pass true so that setLayoutParams requests a new layout.
        if (update)
            titleLayout.setLayoutParams(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The window style is applied before super.onCreate and before any content view is set.
        WindowUtil.applyWindowStyle(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_fee);
        FeeState.getInstance().setShowing(true);
        titleLayout = (ViewGroup) findViewById(R.id.online_title);
        orderTitle = (TextView) findViewById(R.id.tv_order_title);
        updateTopMargin(false);
        // Anchors the window at the bottom, makes it fill the screen and lays it out over the
        // whole screen area, including the decor insets.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.gravity = Gravity.BOTTOM;
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        p.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        getWindow().setAttributes(p);
        findViewById(R.id.online_fee_x).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing goes through message 603 so handleMessage resets OrderManager before
                // finishing.
                APP.sendEmptyMessage(603);
            }
        });
        backButton = findViewById(R.id.online_fee_back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mWebView != null)
                {
                    // Steps back in web history and reports a back click on the order page with an
                    // empty page key.
                    mWebView.goBack();
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("page_type", "order");
                    params.put("page_name", "订单页");
                    params.put("page_key", "");
                    params.put("cli_res_type", "back");
                    BEvent.clickEvent(params, true, null);
                }
            }
        });
        mWebView = (CustomWebView) findViewById(R.id.online_fee_webview);
        // The listener is attached before onStart loads any url.
        mWebView.init(webViewListener);
        Intent intent = getIntent();
        // A missing extra leaves url null, and onStart then finishes the activity.
        if (intent != null)
            url = intent.getStringExtra("url");

    }

    @Override
    public boolean isSupportTranslucentBar()
    {
        return false;
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode)
    {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        // The margin is recalculated and applied at once, since the window mode changed after
        // layout.
        updateTopMargin(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (!started)
        {
            started = true;
            // Without a url there is nothing to show, so the activity closes on its first start.
            if (url != null)
            {
                mWebView.loadUrl(url);
            } else
            {
                finish();
            }
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Applied after super.finish: no enter animation and a slide out to the bottom for this
        // window.
        Util.overridePendingTransition(this, 0, R.anim.slide_out_bottom_500);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean isEnableGuesture()
    {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys are consumed on both down and up, so they do nothing on this screen.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;

            case KeyEvent.KEYCODE_BACK:
                // Back steps through web history first and closes the screen, through message 603,
                // only when there is no history left.
                if (mWebView.canGoBack())
                    mWebView.goBack();
                else
                    APP.sendEmptyMessage(603);
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Each handled case sets result; because the return short-circuits, only unhandled
        // messages reach super.handleMessage.
        boolean result = false;

        switch (msg.what)
        {
            case 101:
            {
                // Finishes only when the web view has no history to go back to; the message counts
                // as handled either way.
                if (!mWebView.canGoBack())
                    finish();
                result = true;
                break;
            }

            case 90018:
                APP.showToast(APP.getString(R.string.quit_auto_read));
                result = true;
                break;

            case 603:
                // 603 resets OrderManager before closing, while 80050 closes without the reset.
                OrderManager.getInstance().reset();
                hideProgressDialog();
                finish();
                result = true;
                break;

            case 80050:
                hideProgressDialog();
                finish();
                result = true;
                break;

            case 910017:
                // msg.obj must be a CartoonHeadResult for this message.
                CartoonHelper.handleHeadResult((CartoonHeadResult) msg.obj);
                result = true;
                break;
        }

        return result || super.handleMessage(msg);
    }

    @Override
    public void hideErrorPage()
    {
        // Delays the removal by 200 ms through hideErrorRunnable instead of removing the error
        // view at once.
        getHandler().postDelayed(hideErrorRunnable, 200);
    }

    /**
     * Closes the activity when the current page has no title or is titled "about:blank"; a null
     * web view leaves it open.
     */
    private void finishIfBlankPage()
    {
        if (mWebView != null)
        {
            String strTitle = mWebView.getTitle();
            if (StringUtils.isEmpty(strTitle) || TextUtils.equals("about:blank", strTitle))
            {
                // The pending session flag is cleared before finishing.
                session.SessionState.setPending(false);
                finish(); // "about:blank"之类页面直接退出
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 网页窗口关闭时通知页面
        if (resultCode == 24576)
        {
            // 24576 is the result code that ActivityWeb and ActivityWebNoTitle set when they
            // finish; the page's clientWindowClose JavaScript function is then called.
            mWebView.loadUrl("javascript:clientWindowClose()");
        }
        // For request codes 8451 and 28672, RESULT_OK with a non-blank url reloads the original
        // url; any other result closes the screen if the page is blank.
        if (requestCode == 8451 || requestCode == 28672)
        {
            if (resultCode == RESULT_OK && !StringUtils.isBlank(url))
            {
                if (mWebView != null)
                {
                    mWebView.loadUrl(url);
                }
            } else
            {
                finishIfBlankPage();
            }
        }
    }
}
