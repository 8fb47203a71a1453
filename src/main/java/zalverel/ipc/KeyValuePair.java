/*
 * A mutable pair of strings that serves as a Param, returning its fields unchanged.
 */
package zalverel.ipc;

import zalverel.network.Param;

public class KeyValuePair implements Param {
    public String key;
    public String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }
}
