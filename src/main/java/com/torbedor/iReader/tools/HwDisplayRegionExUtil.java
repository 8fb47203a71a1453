/*
 * Reads, through reflection, the safe insets and region bounds that the class named by CLASS_NAME
 * reports for a WindowInsets, and stores them by area-type ordinal. loadDisplayRegions must run
 * first: it loads that class, asks it for a region object and fills safeInsets and regionBounds.
 * getSafeInset and getBound only read those maps and return null for anything that was not loaded.
 * A shared instance is held in InstanceHolder and returned by getInstance.
 */
package com.torbedor.iReader.tools;

import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HwDisplayRegionExUtil {
    public static final String GET_SAFE_INSETS = "getSafeInsets";
    public static final String GET_DISPLAY_REGION = "getDisplayRegion";
    public static final String GET_BOUNDS = "getBounds";
    public static final String CLASS_NAME = "com.huawei.android.view.HwDisplayRegionEx";

    public Class regionClass;
    public Object regionExInstance;
    public Map<Integer, Rect> safeInsets;
    public Map<Integer, List<Rect>> regionBounds;

    public static class InstanceHolder {
        /**
         * The field is created when InstanceHolder is first used, which gives lazy creation
         * through class initialization.
         */
        public static HwDisplayRegionExUtil instance = new HwDisplayRegionExUtil();

        public static HwDisplayRegionExUtil get() {
            return instance;
        }
    }

    public HwDisplayRegionExUtil() {
        safeInsets = new HashMap<>();
        regionBounds = new HashMap<>();
    }

    /**
     * type is a DisplayAreaType ordinal, passed as the int that the reflected method takes. On
     * failure the exception goes to LOG.e and the key stays absent.
     */
    private void loadSafeInsets(int type) {
        try {
            Method getDisplayRegionMethod = regionClass.getMethod(GET_SAFE_INSETS, int.class);
            Rect safeRect = (Rect) getDisplayRegionMethod.invoke(regionExInstance, type);
            safeInsets.put(type, safeRect);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void loadBounds(int type) {
        try {
            Method getBoundsMethod = regionClass.getMethod(GET_BOUNDS, int.class);
            @SuppressWarnings("unchecked")
            List<Rect> list = (List<Rect>) getBoundsMethod.invoke(regionExInstance, type);
            // Null or empty lists are not stored, so getBound returns null for that area.
            if (list == null || list.isEmpty()) {
                return;
            }
            regionBounds.put(type, list);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static HwDisplayRegionExUtil getInstance() {
        return InstanceHolder.get();
    }

    // 通过反射读取华为 HwDisplayRegionEx 各区域的安全边距和边界
    public void loadDisplayRegions(WindowInsets windowInsets) {
        // WindowInsets only exists from API 20, so nothing is loaded below that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return;
        }
        try {
            if (regionClass == null) {
                regionClass = Class.forName(CLASS_NAME);
            }
            Method m = regionClass.getMethod(GET_DISPLAY_REGION, WindowInsets.class);
            regionExInstance = m.invoke(regionClass, windowInsets);
        } catch (Exception e) {
            LOG.e(e);
        }

        // Without the class nothing more can be read. If only the region object failed, the loops
        // below still run, and each call that fails is logged.
        if (regionClass == null) {
            return;
        }

        int start = DisplayAreaType.DISPLAY_AREA_TYPE_UNION.ordinal();
        int end = DisplayAreaType.DISPLAY_AREA_TYPE_CUTOUT.ordinal();
        // Safe insets are read for all four area types, ordinals 0 to 3.
        for (int i = start; i <= end; i++) {
            loadSafeInsets(i);
        }

        // Bounds skip the union type and cover ordinals 1 to 3, so getBound for
        // DISPLAY_AREA_TYPE_UNION always returns null.
        start = DisplayAreaType.DISPLAY_AREA_TYPE_ROUND_CORNER.ordinal();
        for (int i = start; i <= end; i++) {
            loadBounds(i);
        }
    }

    public Rect getSafeInset(DisplayAreaType type) {
        if (type == null || safeInsets == null || safeInsets.isEmpty()) {
            return null;
        }
        int key = type.ordinal();
        if (!safeInsets.containsKey(key)) {
            return null;
        }
        return safeInsets.get(key);
    }

    public Rect getBound(DisplayAreaType type, DisplayRegionType position) {
        if (type == null || position == null || regionBounds == null || regionBounds.isEmpty()) {
            return null;
        }

        int key = type.ordinal();
        if (!regionBounds.containsKey(key)) {
            return null;
        }

        List<Rect> rects = regionBounds.get(key);
        if (rects == null || rects.isEmpty()) {
            return null;
        }

        // The position's ordinal indexes the stored list. For example, RIGHT_BOTTOM is index 2, so
        // a stored list of two rects gives null.
        int pos = position.ordinal();
        if (rects.size() <= pos) {
            return null;
        }

        return rects.get(pos);
    }

    public enum DisplayAreaType {
        DISPLAY_AREA_TYPE_UNION,
        DISPLAY_AREA_TYPE_ROUND_CORNER,
        DISPLAY_AREA_TYPE_SIDE,
        DISPLAY_AREA_TYPE_CUTOUT
    }

    public enum DisplayRegionType {
        LEFT_TOP,
        LEFT_RIGHT,
        RIGHT_BOTTOM,
        LEFT_BOTTOM
    }
}
