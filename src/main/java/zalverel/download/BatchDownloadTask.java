package zalverel.download;

import zalverel.footer.FooterMenu;

/**
 * The reader's footer of recommended books as the book-end feature builds it. The feature comes
 * with a pendant ad offer, and no ad service is reachable in this build, so it reports itself off.
 */
public class BatchDownloadTask extends FooterMenu {

    public static boolean isFeatureEnabled() {
        return false;
    }
}
