/*
 * Plain mutable holder for a code, level, message and url.
 */
package zalverel.http2;

public class ConnInfo {
	public int code;
	public int level;
	public String message;
	public String url;
}
