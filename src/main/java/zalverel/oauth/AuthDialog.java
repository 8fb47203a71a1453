/*
 * Shows the authorization page in a title-less dialog that holds a WebView, and watches each page
 * load for a URL starting with the redirect base. The first such URL closes the dialog and stops
 * the load. Its query and fragment parameters are then parsed and passed to the listener, as
 * onComplete unless an error parameter is present. Load errors also close the dialog and report
 * onError. The WebView stays invisible until a page finishes loading.
 */
package zalverel.oauth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class AuthDialog extends Dialog implements View.OnTouchListener{

	@SuppressWarnings("deprecation")
	public class AuthWebViewClient extends WebViewClient {

		/**
		 * Stops the redirect from being handled more than once if the redirect URL starts loading
		 * again.
		 */
		public boolean redirected = false;

		public AuthWebViewClient() {
			super();
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			webView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (url.startsWith(redirectBase) && !redirected) {
				redirected = true;
				dismiss();
				handleRedirect(view, url);
				// Stopping the load keeps the WebView from requesting the redirect target itself.
				view.stopLoading();
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismiss();
			if (listener != null) {
				listener.onError();
			}
		}

	}

	public AuthListener listener;
	public RelativeLayout container;
	public String url, redirectBase;
	public WebView webView;

	public AuthDialog(Context context, String url, String redirect_base_url,AuthListener authlistener) {
		super(context);
		this.listener = authlistener;
		this.url = url;
		// An empty redirect base would make every URL match startsWith, so the constructor refuses
		// it.
		if (TextUtils.isEmpty(redirect_base_url)) {
			throw new IllegalArgumentException("redirectBase empty");
		}
		this.redirectBase = redirect_base_url;
		// setupWindow must run first, because requestWindowFeature has to come before any content
		// is added. It also creates the container that setupWebView adds the WebView to.
		setupWindow(context);
		setupWebView(context);
	}

	private void setupWebView(Context context) {
		this.webView = new WebView(context);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setSavePassword(false);
		this.webView.setWebViewClient(new AuthWebViewClient());
		this.webView.loadUrl(url);
		this.webView.requestFocus();
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.webView.setVisibility(View.INVISIBLE);
		this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
		this.webView.removeJavascriptInterface("accessibility");
		this.webView.removeJavascriptInterface("accessibilityTraversal");

        //去除webview保存密码的提示
		this.webView.getSettings().setSavePassword(false);
		this.container.addView(webView);
	}

	private void setupWindow(Context context) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.container = new RelativeLayout(getContext());
		addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void handleRedirect(WebView paramWebView, String paramString) {
		Bundle localBundle = UrlParser.parseUrl(paramString);
		String errorregex = localBundle.getString("error");
		if (listener != null) {
			// Any error key in the redirect counts as failure, even one with an empty value;
			// otherwise the whole parameter Bundle goes to onComplete.
			if (errorregex == null) {
				listener.onComplete(localBundle);
			} else {
				listener.onError();
			}
		}
	}

	public void onBackPressed() {
		// Back steps through the WebView's history before it closes the dialog.
		if (this.webView.canGoBack()) {
			this.webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

}
