package sudu.storage;

import com.torbedor.iReader.DB.SPHelper;

import kotlin.jvm.functions.Function0;

/**
 * Values kept across runs by key; getOrPut makes and keeps a value the first time it is asked for.
 */
public class KeyValueStore {

    public static synchronized String getOrPut(String key, Function0<String> producer) {
        String value = SPHelper.getInstance().getString(key, null);
        if (value == null) {
            value = producer.invoke();
            SPHelper.getInstance().setString(key, value);
        }
        return value;
    }
}
