package zalverel.share;

import com.torbedor.iReader.Platform.Share.ShareStatus;

/**
 * The plain outcome handling of a web share, with no success listener.
 */
public class ShareStatusBase extends ShareStatus {

    public ShareStatusBase() {
        super();
    }
}
