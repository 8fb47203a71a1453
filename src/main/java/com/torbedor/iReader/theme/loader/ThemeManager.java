/*
 * Manages the app-wide theme as a singleton and lets UI code read colors, drawables and other
 * resources through one helper. The constructor reads the saved mode and skin path from
 * SPHelperTemp and restores them. A skin package is opened on TaskExecutor into a Resources object
 * built from a fresh AssetManager. The result is then applied in a Runnable posted to the
 * application handler, which updates skinResources, themeMode and the helper, persists the mode
 * and path, and calls the callback and listeners. Default mode skips loading and points the helper
 * at the context's own Resources. Listeners are held weakly in a copy-on-write list.
 */
package com.torbedor.iReader.theme.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.download.SingleDownloadTask;
import zalverel.task.TaskExecutor;
import app.theme.ThemeResources;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 皮肤管理
 */
public class ThemeManager {

    /**
     * 默认
     */
    public static final int THEME_DEFAULT = 0;

    /**
     * 皮肤
     */
    public static final int THEME_SKIN = 4;

    /**
     * Display names of the reader skins; isDefaultSkin compares the reader config's skin name
     * against the first of these.
     */
    public static final String DESC_THEME_DEFAULT_SKIN = "经典白";
    public static final String DESC_THEME_WOOD_SKIN = "原木简约";
    public static final String DESC_THEME_NEW_YEAR_2019_SKIN = "2019新春";
    public static final String DESC_THEME_NEW_YEAR_2018_SKIN = "2018新春";
    public static final String DESC_THEME_WOOD_2_SKIN = "经典木纹";
    public static final String DESC_THEME_BLUE_SKIN = "青蓝";
    public static final String DESC_THEME_THREE_SKIN = "缤纷粉";
    public static final String DESC_THEME_TWO_SKIN = "鹅卵灰";
    public static final String DESC_THEME_ONE_SKIN = "艾绿";

    /**
     * 颜色
     */
    public static final int THEME_COLOR = 1;

    /**
     * 夜间模式
     */
    public static final int THEME_NIGHT = 2;

    /**
     * 本地保存主题
     */
    public static final String SP_THEME_MODE = "themeMode";
    /**
     * Keys under which SPHelperTemp stores the skin package path and the chosen theme color.
     */
    public static final String SP_THEME_PATH = "themePath";
    public static final String SP_THEME_COLOR = "themeColor";

    /**
     * 全局唯一实例
     */
    @SuppressLint("StaticFieldLeak")
    public static ThemeManager instance;
    /**
     * Monitor for the double-checked creation in getInstance.
     */
    public static Object lock = new Object();
    public Context context = IreaderApplication.getInstance();

    /**
     * 主题皮肤资源包
     */
    public String themePath;

    /**
     * 主题模式
     */
    public int themeMode;

    /**
     * 加载皮肤包后为皮肤资源，默认主题时为系统Resources
     */
    public Resources skinResources;
    /**
     * Created lazily on first attach, so it stays null until then; attach, detach and
     * notifySkinUpdate each handle null.
     */
    public List<WeakReference<OnThemeChangedListener>> listeners;

    /**
     * 皮肤模块
     */
    public ThemeResources skinHelper = new ThemeResources(IreaderApplication.getInstance());

    /**
     * Lazy singleton: the first call runs the constructor, which may start an asynchronous skin
     * load.
     */
    public static ThemeManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ThemeManager();
                }
            }
        }
        return instance;
    }

    /**
     * The local themeMode shadows the field, which stays at its initial 0 (THEME_DEFAULT) until a
     * load result is applied. A saved COLOR or NIGHT mode therefore differs from the field, and
     * setThemeMode does reload it.
     */
    public ThemeManager() {
        int themeMode = SPHelperTemp.getInstance().getInt(SP_THEME_MODE, THEME_DEFAULT);
        if (themeMode != THEME_DEFAULT) {
            String themePath = SPHelperTemp.getInstance().getString(SP_THEME_PATH, null);
            // An empty or null saved path passes this check and goes on to setThemeMode. A path
            // outside the skin directory clears the stored path and resets the reader skin, and
            // the field keeps the default mode.
            if (!TextUtils.isEmpty(themePath) && !themePath.startsWith(PATH.getSkinDir())) {
                // 皮肤路径不在皮肤目录下时，恢复默认皮肤
                SPHelperTemp.getInstance().setString(SP_THEME_PATH, null);
                ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
                return;
            }
            setThemeMode(themeMode, themePath, new SingleDownloadTask() {
                @Override
                public void onSuccess() {

                }

                // On a failed load, falls back to the default theme and resets the reader skin
                // name.
                @Override
                public void onFailure() {
                    // 出错启用默认皮肤
                    ThemeManager.getInstance().setThemeMode(ThemeManager.THEME_DEFAULT, null, null);
                    ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
                }

                @Override
                public void onStart() {

                }
            });
        }
    }

    /**
     * attach的时候 添加监听
     *
     * @param listener 监听
     */
    public void attach(OnThemeChangedListener listener) {
        // Backed by a CopyOnWriteArrayList, so iteration in notifySkinUpdate works on a snapshot
        // and listeners may attach or detach during a callback.
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        try {
            // Duplicates are detected by identity against live references, so attaching the same
            // listener twice keeps a single entry.
            if (!isAttached(listener)) {
                listeners.add(new WeakReference<>(listener));
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Compares by reference, and entries whose referent was collected never match.
     */
    private boolean isAttached(OnThemeChangedListener listener) {
        for (WeakReference<OnThemeChangedListener> ref : listeners) {
            if (ref != null && ref.get() == listener) {
                return true;
            }
        }
        return false;
    }

    /**
     * 注销监听
     *
     * @param listener 监听
     */
    public void detach(OnThemeChangedListener listener) {
        if (listeners == null) {
            return;
        }
        // Nothing is pruned when the listener is not found, so cleared references are only removed
        // alongside a successful detach.
        if (isAttached(listener)) {
            removeListener(listener);
        }
    }

    /**
     * 删除监听，同时清理已回收的引用
     *
     * @param listener 监听
     */
    private void removeListener(OnThemeChangedListener listener) {
        // 倒序清理
        for (int i = listeners.size() - 1; i >= 0; i--) {
            WeakReference<OnThemeChangedListener> ref = listeners.get(i);
            if (ref == null || ref.get() == null || ref.get() == listener) {
                listeners.remove(i);
            }
        }
    }

    /**
     * 获取指定布尔资源值
     *
     * @param id 资源id
     * @return 资源id对应的指定资源值
     */
    public boolean getBoolean(int id) {
        // Each resource getter delegates to skinHelper, which holds whichever Resources
        // onPostExecute or setThemeMode last gave it.
        return skinHelper.getThemeBoolean(id);
    }

    /**
     * 获取指定颜色的值
     *
     * @param id 资源值
     * @return 资源id对应的指定资源值
     */
    public int getColor(int id) {
        return skinHelper.getThemeColor(id);
    }

    public ColorStateList getColorStateList(int id) {
        return skinHelper.getThemeColorStateList(id);
    }

    /**
     * 获取指定尺寸的值
     *
     * @param id 资源值
     * @return 资源id对应的指定资源值
     */
    public int getDimensionPixelSize(int id) {
        return skinHelper.getThemeDimensionPixelSize(id);
    }

    /**
     * 获取drawable
     *
     * @param id 资源值
     * @return 资源id对应的Drawable
     */
    public Drawable getDrawable(int id) {
        return getDrawable(id, false);
    }

    /**
     * 获取drawable
     *
     * @param id             资源值
     * @param noDrawableBind 传给皮肤模块的标志
     * @return 资源id对应的Drawable
     */
    public Drawable getDrawable(int id, boolean noDrawableBind) {
        return skinHelper.getThemeDrawable(id, noDrawableBind);
    }

    /**
     * 根据资源名获取资源id
     *
     * @param name   资源名
     * @param defStr "drawable"等
     * @return 自定义资源id
     */
    public int getIdentifier(String name, String defStr) {
        return skinHelper.getThemeIdentifier(name, defStr);
    }

    /**
     * 获取指定整型资源值
     *
     * @param id 资源值
     * @return 资源id对应的指定资源值
     */
    public int getInteger(int id) {
        return skinHelper.getThemeInteger(id);
    }

    /**
     * 获取当前Resources
     *
     * @return 非默认主题时，主题资源包对应资源。默认时，为系统资源
     */
    public Resources getResources() {
        // Holds whatever was last assigned: the skin package Resources after a load, the context
        // Resources after a switch to default, and null if a load result was null.
        return skinResources;
    }

    /**
     * 获取指定string的值
     *
     * @param id 资源值
     * @return 资源id对应的指定资源值
     */
    public String getString(int id) {
        return skinHelper.getThemeString(id);
    }

    public int getThemeMode() {
        return themeMode;
    }

    public String getThemePath() {
        return themePath;
    }

    /**
     * 是否是深色主题
     */
    @Deprecated
    public boolean isDarkTheme() {
        // Counts the default mode together with night mode as dark.
        return themeMode == THEME_DEFAULT || themeMode == THEME_NIGHT;
    }

    /**
     * 是否是默认主题
     *
     * @return true 默认主题
     */
    public boolean isDefaultTheme() {
        return themeMode == THEME_DEFAULT;
    }

    /**
     * 是否是默认皮肤
     *
     * @return true 默认皮肤
     */
    public static boolean isDefaultSkin() {
        // Reads the reader config rather than themeMode, so it reflects the reader skin name only.
        return DESC_THEME_DEFAULT_SKIN.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
    }

    /**
     * 主题切换时同步主题对应逻辑的监听
     *
     * @param isReaderPlugin false 颜色主题 true 皮肤
     */
    public void notifySkinUpdate(boolean isReaderPlugin) {
        if (listeners == null) {
            return;
        }
        // Cleared references are skipped here but stay in the list.
        for (WeakReference<OnThemeChangedListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onThemeChanged(isReaderPlugin);
            }
        }
    }

    /**
     * 在主线程应用皮肤加载结果
     */
    public void onPostExecute(final Resources r, final SingleDownloadTask callback, final int themeMode) {
        // Runs after TaskExecutor finishes, so every field write below happens inside the posted
        // Runnable.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // On failure r is null, and the helper still receives it and themeMode still takes
                // the requested value before onFailure runs.
                skinResources = r;
                skinHelper.setDisabled(false);
                skinHelper.setThemeResources(skinResources);
                skinHelper.refreshColors();

                ThemeManager.this.themeMode = themeMode;
                if (skinResources != null) {

                    // onSuccess runs before listeners are told and before the mode and path are
                    // saved.
                    if (callback != null) {
                        callback.onSuccess();
                    }

                    // 颜色主题需重新应用保存的颜色
                    if (getThemeMode() == THEME_COLOR) {
                        // A color theme reapplies the saved color (0 if none was saved), and
                        // setThemeColor notifies listeners with false. Other modes notify with
                        // true.
                        setThemeColor(SPHelperTemp.getInstance().getInt(SP_THEME_COLOR, 0));
                    } else {
                        notifySkinUpdate(true);
                    }
                    // Mode and path are persisted only on success, so a failed load leaves the
                    // previous saved values in place.
                    SPHelperTemp.getInstance().setInt(SP_THEME_MODE, themeMode);
                    SPHelperTemp.getInstance().setString(SP_THEME_PATH, themePath);
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    /**
     * 设置主题颜色
     *
     * @param themeColor 颜色
     */
    public void setThemeColor(int themeColor) {
        // Listeners are notified before the color is stored, so any of them reading SP_THEME_COLOR
        // still sees the previous value.
        skinHelper.setAllEntryColors(themeColor);
        notifySkinUpdate(false);
        SPHelperTemp.getInstance().setInt(SP_THEME_COLOR, themeColor);
    }

    /**
     * 注册需要跟随主题的资源id
     *
     * @param colorId 需要设置主题的真实id
     */
    public void setThemeColorId(int... colorId) {
        skinHelper.registerEntries(colorId);
    }

    /**
     * For COLOR and NIGHT, a request for the current mode does nothing and never calls the
     * callback. SKIN always reloads, even with the same mode.
     */
    public void setThemeMode(final int themeMode, String path, SingleDownloadTask callback) {
        switch (themeMode) {

            case THEME_COLOR:
            case THEME_NIGHT:
                //颜色或夜间主题，模式变化时才加载
                if (themeMode != this.themeMode) {
                    loadSkin(path, themeMode, callback);
                }
                return;
            case THEME_SKIN:
                //皮肤主题
                loadSkin(path, themeMode, callback);
                return;
            // The default mode reports success at once, even when the mode is already default.
            case THEME_DEFAULT:
                //默认主题
                if (callback != null) {
                    callback.onSuccess();
                }
                break;
        }

        // Reached only by THEME_DEFAULT or an unknown mode value; the latter skips the switch
        // cases and still changes the mode if it differs.
        if (themeMode == this.themeMode) {
            return;
        }

        // The helper is disabled and given the context Resources so lookups fall back to the
        // built-in resources. This switch happens on the calling thread, not through the handler.
        skinHelper.setDisabled(true);
        skinResources = context.getResources();
        skinHelper.setThemeResources(skinResources);
        skinHelper.refreshColors();
        this.themeMode = themeMode;
        notifySkinUpdate(true);
        SPHelperTemp.getInstance().setInt(SP_THEME_MODE, this.themeMode);
    }

    /**
     * 解析皮肤包
     *
     * @param path     皮肤路径 路径开头如果是"asset://"代表是assets里面的资源，否则是外部资源
     */
    private void loadSkin(final String path, final int themeMode, final SingleDownloadTask callback) {
        // onStart is called on the caller's thread before the background work is queued.
        if (callback != null) {
            callback.onStart();
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null path throws at startsWith inside the try, and the catch reports it as
                    // a failure.
                    String skinPkgPath = path;
                    String outPath = PATH.getSkinDir();
                    if (skinPkgPath.startsWith("asset://")) {
                        // 将assets中的资源文件复制到PATH.getSkinDir目录
                        skinPkgPath = path.substring("asset://".length());
                        Util.copy(context, skinPkgPath, outPath, skinPkgPath);
                        skinPkgPath = outPath + skinPkgPath;
                    }
                    themePath = path;
                    File skinFile = new File(skinPkgPath);
                    if (!skinFile.exists()) {
                        onPostExecute(null, callback, themeMode);
                        return;
                    }
                    // 通过反射把皮肤包加入新的AssetManager
                    AssetManager assetMag = AssetManager.class.newInstance();
                    Method assetMag_addAssetPathMtd = assetMag.getClass()
                            .getMethod("addAssetPath", String.class);
                    LOG.D("season", "skinPkgPath:" + skinPkgPath);
                    assetMag_addAssetPathMtd.invoke(assetMag, skinPkgPath);
                    // 创建皮肤资源对象
                    Resources defRes = context.getResources();
                    // Uses the app's display metrics and configuration so the skin's resources
                    // resolve for the same density and locale.
                    Resources superRes = new Resources(assetMag,
                            defRes.getDisplayMetrics(), defRes.getConfiguration());
                    // A package without R.color.theme_color (no identifier for it) is treated as a
                    // failed load and reported as null, the same as a missing file.
                    if (ThemeResources.findThemeIdentifier(superRes, R.color.theme_color) <= 0) {
                        onPostExecute(null, callback, themeMode);
                        return;
                    }
                    onPostExecute(superRes, callback, themeMode);
                } catch (Exception e) {
                    // A reflection or I/O error is logged and reported through onPostExecute with
                    // null, which ends in onFailure.
                    LOG.e(e);
                    onPostExecute(null, callback, themeMode);
                }
            }
        });
    }
}
