package com.torbedor.iReader.guide;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;

/**
 * Which first-use guides are still to show. A guide is shown once: its key is then stored as
 * true. Some guides are for new users only (USER_NEW) or for users who upgraded (USER_OLD).
 */
public class GuideUtil {

    public static final int USER_OLD = 1001;
    public static final int USER_NEW = 1002;
    public static final String KEY_USER_TYPE = "guide_user_type";

    public static boolean needShowGuide(String key) {
        return !SPHelperTemp.getInstance().getBoolean(key, false);
    }

    /**
     * @param userType the users the guide is for, USER_OLD or USER_NEW
     */
    public static boolean needShowGuide(String key, int userType) {
        return needShowGuide(key) && SPHelper.getInstance().getInt(KEY_USER_TYPE, USER_OLD) == userType;
    }

    public static void setGuideShown(String key) {
        SPHelperTemp.getInstance().setBoolean(key, true);
    }

    /**
     * The user installed the app fresh.
     */
    public static void saveNewUserProp() {
        SPHelper.getInstance().setInt(KEY_USER_TYPE, USER_NEW);
    }

    /**
     * The user came from an earlier version, if lastVersion is one.
     */
    public static void saveOldUserProp(String lastVersion) {
        if (!TextUtils.isEmpty(lastVersion)) {
            SPHelper.getInstance().setInt(KEY_USER_TYPE, USER_OLD);
        }
    }

    /**
     * Whether the guides of this version were gone through: the stored version is this one.
     */
    public static boolean hasShowGuide() {
        return Device.APP_UPDATE_VERSION.equals(SPHelper.getInstance().getString("iReader_version", ""));
    }
}
