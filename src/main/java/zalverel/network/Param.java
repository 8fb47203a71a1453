/*
 * Key and value pair used as a request parameter.
 */
package zalverel.network;

public interface Param {
    String getKey();
    
    String getValue();
}
