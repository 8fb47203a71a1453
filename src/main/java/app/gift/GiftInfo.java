/*
 * Holds the gift state and the preference key prefixes, and builds the claim URL by appending a
 * fixed query parameter to url.
 */
package app.gift;

public class GiftInfo {

    public static final String REQUEST_TIME_KEY = "gift_request_time";
    public static final String CLOSE_KEY_PREFIX = "gift_close_";
    public boolean received;
    public String userId;

    public boolean enabled;
    public String text;
    public String url;
    public long requestTime;

    public String buildGiftUrl() {
        return url + "&pk=get_gift";
    }
}
