package install;

import com.torbedor.iReader.online.ui.CustomWebView;

/**
 * Tells a payment page that the payment app it asked for has just been installed.
 */
public class InstallNotifier {

    /** The page is loaded again, so it offers the installed app. */
    public static void notifyInstalled(CustomWebView webView) {
        if (webView != null) {
            webView.reload();
        }
    }
}
