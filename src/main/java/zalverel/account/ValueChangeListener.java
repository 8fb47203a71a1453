/*
 * Callback that receives a key together with a string value through onChange.
 */
package zalverel.account;

public interface ValueChangeListener {
    void onChange(String key, String value);
}
