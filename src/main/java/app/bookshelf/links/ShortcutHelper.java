/*
 * Checks for and creates a home-screen launcher shortcut for the app. hasShortcut matches the app
 * label against the launcher's favorites provider. createShortcut broadcasts an install request
 * once, remembered by a stored preference flag. A single shared instance is created lazily on the
 * first getInstance call.
 */
package app.bookshelf.links;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.qq.e.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.Util;

public final class ShortcutHelper {

    public static ShortcutHelper instance;

    public static ShortcutHelper getInstance() {
        if (instance == null) {
            instance = new ShortcutHelper();
        }
        return instance;
    }

    /**
     * If the label lookup fails, title stays null and the query still runs with it. Returns true
     * only when the favorites query yields a cursor with at least one row. The cursor is closed in
     * finally on every path out of the query.
     */
    public boolean hasShortcut(Context context) {
        Cursor c = null;
        String title = null;
        try {
            PackageManager pm = context.getPackageManager();
            title = pm.getApplicationLabel(
                    pm.getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA)).toString();
        } catch (Exception localException) {
            // label stays null when it cannot be read
        }
        Uri uri = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(uri, null, "title=?", new String[]{title}, null);
            return (null != c) && (c.getCount() > 0);
        } finally {
            Util.close(c);
        }
    }

    public void createShortcut(Context context) {
        // The flag is set after the broadcast whether or not the launcher added the shortcut, so
        // later calls return here and no second request is sent.
        if (SPHelper.getInstance().getBoolean("HasAddShorCut", false)) {
            return;
        }

        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        String label = context.getResources().getString(R.string.app_name);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        // Asks the launcher not to add a second shortcut with the same name.
        shortcutIntent.putExtra("duplicate", false);
        ComponentName comp = new ComponentName(
                context.getPackageName(), "com.vellelor.iReader.ui.activity.WelcomeActivity");
        // The shortcut opens WelcomeActivity as a main launcher entry. The new-task and
        // reset-if-needed flags make it behave like tapping the app icon.
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        Intent.ShortcutIconResource iconRes =
                Intent.ShortcutIconResource.fromContext
                        (context, com.vellelor.cata.bkyd.R.mipmap.icon);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        context.sendBroadcast(shortcutIntent);
        SPHelper.getInstance().setBoolean("HasAddShorCut", true);
    }


    public interface ShortcutCallback {
        void onCallback(Intent intent);
    }


}
