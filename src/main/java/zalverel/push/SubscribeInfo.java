/*
 * Key and value pair for one push subscription tag, both starting empty.
 */
package zalverel.push;

public class SubscribeInfo {

    public String key;

    public String value;

    public SubscribeInfo() {
        key = "";
        value = "";
    }

}
