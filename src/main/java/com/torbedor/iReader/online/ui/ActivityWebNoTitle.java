/*
 * Full-screen variant of ActivityWeb that hides the top WebFragment's toolbar, overlays a back
 * icon at the top-left corner and closes directly on back instead of walking web history. It also
 * passes results with code 4100 to a JavaScript callback in the current page, and it fires a
 * resize event in the page when created.
 */
package com.torbedor.iReader.online.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;

import app.payment.WebJsBridge;

public class ActivityWebNoTitle extends ActivityWeb
{

    public ImageView backIcon;
    /**
     * Back finishes the screen at once, bypassing any web history.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isEnableGuesture()
    {
        return false;
    }

    /**
     * Does nothing unless a WebFragment is on top and its toolbar is visible.
     */
    public void hideTopBar()
    {
        if(getCoverFragmentManager().getTopFragment()!=null &&getCoverFragmentManager().getTopFragment() instanceof WebFragment)
        {
            ViewGroup viewGroup = ((WebFragment)getCoverFragmentManager().getTopFragment()).getToolbar();
            if(viewGroup!=null && viewGroup.getVisibility() == View.VISIBLE)
                viewGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Lets page scripts that listen for resize run once the activity is created.
     */
    public void dispatchWebEvent()
    {
        if(getCoverFragmentManager().getTopFragment()!=null &&getCoverFragmentManager().getTopFragment() instanceof WebFragment)
        {
            ((WebFragment)getCoverFragmentManager().getTopFragment()).getWebView().loadUrl("javascript:window.dispatchEvent(new Event('resize'))");
        }
    }

    /**
     * Returns null when the top fragment is not a WebFragment, so callers must check, as
     * onActivityResult does.
     */
    public WebView getWebView()
    {
        if(getCoverFragmentManager().getTopFragment()!=null &&getCoverFragmentManager().getTopFragment() instanceof WebFragment)
        {
            return ((WebFragment)getCoverFragmentManager().getTopFragment()).getWebView();
        }
        return null;
    }

    @Override
    public void finish()
    {
        // super.finish then runs ActivityWeb.finish, which still opens the bookshelf when the
        // screen was launched from it.
        setResult(24576);
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == 4100)
        {
            // For result 4100 the data must be non-null; an empty method name skips the JavaScript
            // call.
            String methodName = data.getStringExtra("CallBackMethod");
            String methodParams = data.getStringExtra("CallBackExtra");
            if (!TextUtils.isEmpty(methodName))
            {
                 WebView webView = getWebView();
                 if(webView!=null)
                 {
                     WebJsBridge.callJsWithString(webView, methodName, methodParams);
                 }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // backIcon is created in onCreate, which runs before the window is attached.
        backIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        dispatchWebEvent();
        // Switches the window to full screen after super.onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideTopBar();

        // The icon is added over the existing content, pinned top-left at its natural size.
        backIcon = new ImageView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        backIcon.setImageResource(R.drawable.game_center__html_game_view__back_icon);
        addContentView(backIcon,layoutParams);
    }

}
