/*
 * Read-only name and value pair for a request header.
 */
package zalverel.network;

public interface Header {
    String getName();

    String getValue();

}
