package zalverel.auth;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;

/**
 * Alipay links of web pages: a page opened on an "alipays:" link hands it to the Alipay app and
 * waits; when the page comes back to the front it is reloaded, so the server shows how the
 * payment or signing went. Nothing here decides that it succeeded.
 */
public class PayManager {

    public static final String ALIPAY_SCHEME = "alipays";

    /** The page waiting for the user to come back from Alipay. */
    public static WeakReference<WebView> waitingPage;

    /**
     * Opens an Alipay link in the Alipay app for the page; other links are left to the page.
     */
    public static void handleAlipayReturn(Uri uri, WebView webView) {
        if (uri == null || webView == null || !ALIPAY_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webView.getContext().startActivity(intent);
            waitingPage = new WeakReference<>(webView);
        } catch (Exception e) {
            // No Alipay app to take the link.
            LOG.e(e);
        }
    }

    /**
     * The page is in front again: if it waited on Alipay, it is reloaded.
     */
    public static void signPending(WebView webView) {
        if (webView == null || waitingPage == null || waitingPage.get() != webView) {
            return;
        }
        waitingPage = null;
        webView.reload();
    }
}
