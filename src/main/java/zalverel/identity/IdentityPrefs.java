/*
 * Wraps one SharedPreferences file and a single shared Editor behind a static instance. The file
 * is opened lazily, using a mode that is resolved once and then cached. Every getter and putter
 * first calls ensurePrefs, which opens the file through DeviceIdentity's context if nothing has
 * opened it yet. Constructing INSTANCE already does this, so DeviceIdentity's context must be set
 * before this class is first loaded. Each put is applied immediately through the shared editor.
 */
package zalverel.identity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

/**
 * 内部设施专用 SharedPreferences
 *
 * <p>使用独立的 SP 文件 {@code com.torbedor.iReader.SharedPreferences.Identity}，
 * 可通过 {@link #attachContext(Context)} 注入 Context，
 * 业务层通过 {@link #getInstance()} 直接读取。</p>
 */
public class IdentityPrefs {
    /** 独立 SP 文件名 */
    public static final String PREFS_NAME = "com.torbedor.iReader.SharedPreferences.Identity";

    /** 静态单例 */
    public static final IdentityPrefs INSTANCE = new IdentityPrefs();

    /**
     * Both stay null until ensurePrefs or initWithContext runs; the single editor is reused by
     * every put and by clearAll.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    /**
     * The value -100 means the mode has not been resolved yet; after the first getContextMode call
     * this field holds the resolved mode.
     */
    public static int cachedContextMode = -100;

    public IdentityPrefs() {
        init();
    }

    /**
     * 使用传入的 Context 初始化底层 SharedPreferences。
     *
     * @param context 初始化时的 Context（如 Application Context）
     */
    @SuppressLint("CommitPrefEdits")
    private void initWithContext(Context context) {
        // Opens the file only when nothing has opened it yet. Because the constructor already
        // calls init, a later attachContext keeps the existing preferences and ignores the context
        // it is given.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, getContextMode());
            editor = prefs.edit();
        }
    }

    /**
     * 获取单例实例。
     * <p>建议在 {@link DeviceIdentity#init} 之后调用，
     * 以确保 SharedPreferences 已完成初始化。</p>
     */
    public static IdentityPrefs getInstance() {
        return INSTANCE;
    }

    /**
     * 通过反射读取 Context.MODE_MULTI_PROCESS，失败时使用 MODE_PRIVATE，结果会缓存。
     *
     * @return SharedPreferences 打开模式
     */
    public static int getContextMode() {
        if (cachedContextMode != -100) {
            return cachedContextMode;
        } else {
            try {
                Class<Context> clazz = Context.class;
                // getField finds only public fields, and getInt(null) reads the field as a static
                // value.
                Field field = clazz.getField("MODE_MULTI_PROCESS");
                cachedContextMode = field.getInt(null);
                return cachedContextMode;
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            }
        }
        // Reached only when the reflective read threw. The private mode is then cached, so
        // reflection is not tried again.
        cachedContextMode = Context.MODE_PRIVATE;
        return Context.MODE_PRIVATE;
    }

    /**
     * 尚未初始化时，使用 DeviceIdentity 的 Context 创建 SharedPreferences
     */
    @SuppressLint("CommitPrefEdits")
    private void ensurePrefs() {
        if (prefs == null) {
            // Throws NullPointerException if DeviceIdentity.init has not yet set the context.
            prefs = DeviceIdentity.getContext().getSharedPreferences(
                    PREFS_NAME, getContextMode());
            editor = prefs.edit();
        }
    }

    /**
     * 立即完成底层 SP 初始化
     */
    public void init() {
        ensurePrefs();
    }

    public void attachContext(Context context) {
        initWithContext(context);
    }

    // ---------- 读 ----------

    public float getFloat(String key, float defaultValue) {
        ensurePrefs();
        return prefs.getFloat(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        ensurePrefs();
        return prefs.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        ensurePrefs();
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        ensurePrefs();
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        ensurePrefs();
        return prefs.getLong(key, defaultValue);
    }

    // ---------- 写 ----------

    public void putFloat(String key, float value) {
        ensurePrefs();
        editor.putFloat(key, value);
        // apply writes asynchronously; because the editor is shared, it also commits any other
        // edit still pending on it.
        editor.apply();
    }

    public void putString(String key, String value) {
        ensurePrefs();
        editor.putString(key, value);
        editor.apply();
    }

    public void putBoolean(String key, boolean value) {
        ensurePrefs();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putInt(String key, int value) {
        ensurePrefs();
        editor.putInt(key, value);
        editor.apply();
    }

    public void putLong(String key, long value) {
        ensurePrefs();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * 清空独立 SP 中的所有数据
     */
    public void clearAll() {
        // Skips ensurePrefs and uses editor directly, relying on the constructor having already
        // set it.
        editor.clear().apply();
    }
}
