/*
 * Plain holder pairing a host name with an integer ttl.
 */
package zalverel.http2;

public class HostEntry {
    public String host;
    public int ttl;
}
