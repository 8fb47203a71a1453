/*
 * Supplies the current network type to callers as an integer code.
 */
package zalverel.http2;

public interface NetworkTypeProvider {
    int getNetworkType();
}
