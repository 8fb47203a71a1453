/*
 * Loads the ad SDK's remote core through AdLoader, giving it a registry that maps local interface
 * classes to the names of their remote implementation classes. The static block writes the version
 * constants into SDK fields before any method runs. Callers start with initWithContext or init;
 * isInitialized then checks two volatile fields that nothing in this class assigns, and
 * getClassLoader returns the remote loader.
 */
package zalverel.ads;

import android.content.Context;

import com.qumeng.advlib.common.b;
import com.qumeng.advlib.common.d;
import com.qumeng.advlib.core.IADBrowser;
import com.qumeng.advlib.core.IAwakenQuietlyActivityWrapper;
import com.qumeng.advlib.core.IInciteAd;
import com.qumeng.advlib.core.IMultiAdObject;
import com.qumeng.advlib.core.IMultiAdRequest;
import com.qumeng.advlib.core.QMConfig;
import com.qumeng.advlib.core._factory;
import com.qumeng.advlib.core.c;
import com.qumeng.advlib.ui.banner.Banner;

import zalverel.crypto.AdLoader;
import zalverel.crypto.PluginRegistry;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 广告 SDK 管理器，负责加载与初始化
 */
public class AdSdkManager {

    public static final String AD_VERSION = "11.411";
    public static final String PROVIDER_NAME = "qumeng";
    public static final String CORE_VERSION = "3.441";

    /**
     * Volatile so a value written on one thread is seen by other threads calling isInitialized.
     */
    public static volatile boolean initialized = false;
    public static volatile ClassLoader remoteClassLoader = null;
    public static String loadedVersion = null;
    public static AtomicInteger initCount = new AtomicInteger(0);

    static {
        // Runs once at class load, so these values are set before init or getLibVersion reach the
        // SDK.
        d.c = AD_VERSION;
        d.d_5 = CORE_VERSION;
    }

    public static boolean init(QMConfig config) {
        // Returns the result of AdLoader.loadRemoteCore as is; this method keeps no state.
        return AdLoader.loadRemoteCore(config, new PluginRegistry() {
            @Override
            public String getChannelId() {
                return getLibVersion();
            }

            @Override
            public Map<Class, String> getServiceMap() {
                // 接口类与远程实现类名的对应关系
                Map<Class, String> map = new LinkedHashMap<Class, String>();
                // The LinkedHashMap keeps insertion order, so the loader receives the pairs in the
                // order listed, starting with the factory interface.
                map.put(_factory.class, "com.qumeng.advlib.__remote__.core.ICliFactory");
                map.put(Banner.class, "com.qumeng.advlib.__remote__.ui.banner._imp_adbanner");
                map.put(IADBrowser.class, "com.qumeng.advlib.__remote__.ui.front._imp_adbrowser");
                map.put(IInciteAd.class, "com.qumeng.advlib.__remote__.ui.front._imp_inciteadactivity");
                map.put(IMultiAdRequest.class, "com.qumeng.advlib.__remote__.core.MultiAdRequest");
                map.put(IMultiAdObject.class, "com.qumeng.advlib.__remote__.core.MultiAdObject");
                map.put(IAwakenQuietlyActivityWrapper.class, "com.qumeng.advlib.trdparty.unionset.apply.AwakenQuietlyActivityWrapper");
                map.put(c.class, "com.qumeng.advlib.__remote__.__bootstrap__.LibInit");
                return map;
            }

            @Override
            public String getAppId() {
                return CORE_VERSION;
            }

            @Override
            public String getVersionName() {
                return PROVIDER_NAME;
            }

            @Override
            public String getSecret() {
                return AD_VERSION;
            }
        });
    }

    public static ClassLoader getClassLoader() {
        return remoteClassLoader;
    }

    public static boolean initWithContext(Context context) {
        // Builds a default configuration from the context and delegates to init.
        QMConfig config = new QMConfig.Builder().build(context);
        return init(config);
    }

    public static String getLibVersion() {
        try {
            // Looks up the class registered for c and reads its static field reflectively;
            // setAccessible allows reading a private field.
            Class libInitClass = b.c().b(c.class);
            Field field = libInitClass.getDeclaredField("aisdk_lib_version");
            field.setAccessible(true);
            Object value = field.get(null);
            // A non-string value, or any throwable from the lookup, yields an empty string, so
            // callers never get null.
            return value instanceof String ? (String) value : "";
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        }
    }

    public static boolean isInitialized() {
        // Both the loader and the flag must be set; either alone counts as not initialized.
        return remoteClassLoader != null && initialized;
    }
}
