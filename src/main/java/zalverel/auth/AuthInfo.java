/*
 * Mutable holder for one login's uid, access token, expiry and key.
 */
package zalverel.auth;

public class AuthInfo {

    public String uid;
    public String accessToken;
    public long expiresIn;
    public String key;

    public AuthInfo(String key) {
        this.key = key;
    }
}
