// Stand-in for the China Mobile pass SDK (cm.pass.sdk), which no public registry serves:
// a stored login token: its mask (a), unique id (c), encrypted token (d) and expiry (h).
package cm.pass.sdk.b;

public class a {

    private final String mask;
    private final String uniqueId;
    private final String token;
    private final String expire;

    public a(String mask, String uniqueId, String token, String expire) {
        this.mask = mask;
        this.uniqueId = uniqueId;
        this.token = token;
        this.expire = expire;
    }

    public String a() {
        return mask;
    }

    public String c() {
        return uniqueId;
    }

    public String d() {
        return token;
    }

    public String h() {
        return expire;
    }
}
