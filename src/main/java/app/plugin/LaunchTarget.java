/*
 * Represents one resolved navigation destination: a target class, a launch bundle and a kind
 * (activity or fragment), and starts it from a host Activity. start and startActivityDirect branch
 * on type. Activity targets go through createIntent. Fragment targets are either pushed onto the
 * current ActivityBase's cover fragment manager through createFragment, or wrapped in an
 * ActivityContainer intent. Every intent-based path writes KEY_SKIP_START_ACTIVITY into extras
 * first, so the bundle is changed in place and is shared with whoever built the target, usually
 * PageRouter, which fills the public fields before any start call.
 */
package app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.activity.ActivityNotFullScreen;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class LaunchTarget {
    /**
     * Kind codes stored in type; with any other value, including the default 0, the start methods
     * return false and createIntent/createFragment return null.
     */
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_FRAGMENT = 2;
    /**
     * 目标类
     */
    public Class targetClass;
    /**
     * 拥有的参数，用于启动
     */
    public Bundle extras;
    /**
     * 类型
     */
    public int type;

    /**
     * Set by PageRouter only for targets resolved through a plugin holder; createIntent and
     * createFragment compare it case-insensitively with one plugin id to add a PlatForm entry to
     * extras.
     */
    public String pluginId;

    /**
     * Takes over every launch, whatever the type, when extras hold KEY_NOT_FULLSCREEN true,
     * sending the whole bundle to ActivityNotFullScreen; returns false so the caller goes on
     * otherwise, or when the host is null. A requestCode of -1 uses plain startActivity, any other
     * value uses startActivityForResult.
     */
    private boolean startNotFullScreen(Activity activity, int requestCode) {
        if (extras != null && extras.getBoolean(PageRouter.KEY_NOT_FULLSCREEN, false)) {
            if (activity == null) return false;
            // Written before putExtras so the flag is part of the copy the intent carries.
            extras.putBoolean(PageRouter.KEY_SKIP_START_ACTIVITY, true);
            Intent intent = new Intent(activity, ActivityNotFullScreen.class);
            intent.putExtras(extras);
            if (-1 == requestCode) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
            Util.overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
            return true;
        }
        return false;
    }

    /**
     * Always launches with check set to true.
     */
    public boolean startForResult(Activity activity, int requestCode) {
        return start(true, activity, requestCode);
    }

    /**
     * 根据类型启动对应的Activity或者Fragment
     *
     * @param activity    宿主Activity
     * @param requestCode ForResult 时 使用的 RequestCode
     * @return 是否启动成功
     */
    public boolean start(boolean check, Activity activity, int requestCode) {
        if (activity == null) return false;
        // The not-fullscreen route is tried before the type check, so it wins for both activities
        // and fragments.
        if (startNotFullScreen(activity, requestCode)) return true;
        if (type == TYPE_ACTIVITY) {
            if (extras == null) extras = new Bundle();
            extras.putBoolean(PageRouter.KEY_SKIP_START_ACTIVITY, true);
            // startActivityForResult is used even when requestCode is -1; Android returns no
            // result for a negative request code, so this acts like a plain start.
            activity.startActivityForResult(createIntent(activity), requestCode);
            // The club player slides in from the bottom; every other activity slides in from the
            // left.
            if (targetClass == ClubPlayerActivity.class) {
                Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.anim_none);
            } else {
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.left_out_none);
            }

            return true;
        } else if (type == TYPE_FRAGMENT) {
            // The "newActivity" flag is normally put by PageRouter.dispatchUrl; true forces the
            // container activity even when an in-place fragment would be possible.
            boolean newActivity = extras != null && extras.getBoolean("newActivity", false);
            // In-place only when the host is an ActivityBase that is also the app's current
            // activity; otherwise the fragment is hosted in a new ActivityContainer.
            if (activity instanceof ActivityBase && activity == APP.getCurrActivity()
                    && newActivity == false) {
                ActivityBase activityBase = (ActivityBase) activity;
                //简单Fragment直接启动
                activityBase.getCoverFragmentManager().startDyncFragmentForResult(check, createFragment(), requestCode);
            } else {
                // The container receives the fragment's bundle; "inAnim" and "outAnim" in extras
                // override the default push_left_in and no exit animation.
                Intent intent = new Intent(activity, ActivityContainer.class);
                if (extras == null) extras = new Bundle();
                extras.putBoolean(PageRouter.KEY_SKIP_START_ACTIVITY, true);
                intent.putExtras(extras);
                // extras is non-null here, so isFromLogin is true exactly when "newActivity" is
                // absent or false; for example a container opened because the host was not current
                // gets true.
                intent.putExtra("isFromLogin", extras == null || !extras.getBoolean("newActivity"));
                activity.startActivityForResult(intent, requestCode);
                Util.overridePendingTransition(activity, extras.getInt(
                        "inAnim", R.anim.push_left_in), extras.getInt(
                        "outAnim", 0));
            }
            return true;
        }
        return false;
    }

    /**
     * Same routing as start without a request code, the not-fullscreen route, the newActivity flag
     * or custom animations; in-place fragments are started with request code 0.
     */
    public boolean startActivityDirect(Activity activity) {
        if (activity == null) return false;
        if (type == TYPE_ACTIVITY) {
            if (extras == null) extras = new Bundle();
            extras.putBoolean(PageRouter.KEY_SKIP_START_ACTIVITY, true);
            activity.startActivity(createIntent(activity));
            if (targetClass == ClubPlayerActivity.class) {
                Util.overridePendingTransition(activity, R.anim.push_bottom_in, 0);
            } else {
                Util.overridePendingTransition(activity, R.anim.push_left_in, 0);
            }
            return true;
        } else if (type == TYPE_FRAGMENT) {
            if (activity instanceof ActivityBase && activity == APP.getCurrActivity()) {
                ActivityBase activityBase = (ActivityBase) activity;
                //简单Fragment直接启动
                activityBase.getCoverFragmentManager().startDyncFragmentForResult(createFragment(), 0);
            } else {
                if (extras == null) extras = new Bundle();
                extras.putBoolean(PageRouter.KEY_SKIP_START_ACTIVITY, true);
                Intent intent = new Intent(activity, ActivityContainer.class);
                intent.putExtras(extras);
                activity.startActivity(intent);
                Util.overridePendingTransition(activity, R.anim.push_left_in, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null for fragment targets. The intent gets a copy of extras as they are at this
     * call.
     */
    public Intent createIntent(Activity activity) {
        if (type != TYPE_ACTIVITY)
            return null;
        // The PlatForm entry is added only when extras already exist; a null bundle stays null.
        if ("pluginweb_search".equalsIgnoreCase(pluginId)) {
            if (extras != null) {
                extras.putSerializable("platForm", new PlatForm("pluginweb_search"));
            }
        }
        Intent src = new Intent(activity, targetClass);
        if (extras != null) {
            src.putExtras(extras);
        }
        return src;
    }

    /**
     * Instantiates targetClass through its no-argument constructor and hands it extras as
     * arguments; any failure, such as no such constructor or a class that is not a BaseFragment,
     * is swallowed and yields null.
     */
    public BaseFragment createFragment() {
        if (type != TYPE_FRAGMENT) return null;
        if ("pluginweb_search".equalsIgnoreCase(pluginId)) {
            if (extras != null) {
                extras.putSerializable("platForm", new PlatForm("pluginweb_search"));
            }
        }
        BaseFragment fragment = null;
        try {
            Object object = targetClass.newInstance();
            fragment = (BaseFragment) object;
            fragment.setArguments(extras);
        } catch (Throwable e) {
            fragment = null;
        }
        return fragment;
    }
}
