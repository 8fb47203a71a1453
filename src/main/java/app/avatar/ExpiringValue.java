/*
 * Keeps a token and label usable while marked permanent or until expireTime passes; reset clears
 * every field.
 */
package app.avatar;

public class ExpiringValue {
	public boolean permanent;
	public long expireTime;
	public String token;
	public String label;

	public boolean isValid() {
		return permanent || (expireTime > System.currentTimeMillis());
	}

	public void reset() {
		token = null;
		label = "";
		expireTime = 0;
		permanent = false;
	}
}
