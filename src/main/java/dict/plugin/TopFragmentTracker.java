package dict.plugin;

import android.app.Activity;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * Names the page on top of the current activity, for crash reports.
 */
public class TopFragmentTracker {

    /**
     * The class name of the top fragment of the current activity's cover fragments, or of the
     * activity itself when it shows none; "" without an activity.
     */
    public static String getTopFragmentName() {
        try {
            Activity activity = APP.getCurrActivity();
            if (activity == null) {
                return "";
            }
            if (activity instanceof ActivityBase && ((ActivityBase) activity).getCoverFragmentManager() != null) {
                BaseFragment fragment = ((ActivityBase) activity).getCoverFragmentManager().getTopFragment();
                if (fragment != null) {
                    return fragment.getClass().getName();
                }
            }
            return activity.getClass().getName();
        } catch (Throwable e) {
            return "";
        }
    }
}
