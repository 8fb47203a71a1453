package zalverel.account;

import com.torbedor.iReader.account.AuthToken;

/**
 * Told about an open-auth request for another app: when it starts and how it ended, with the
 * token the server granted (or its error number) and the caller's tag.
 */
public interface ShelfItemInfo {

    void onStart();

    void onAuthResult(boolean result, int errno, AuthToken token, String tag);
}
