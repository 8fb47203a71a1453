package zalverel.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Callback of one skin load: told when it starts and how it ended. Also makes the app's service
 * intents explicit, as the platform requires.
 */
public abstract class SingleDownloadTask {

    public void onStart() {
    }

    public void onSuccess() {
    }

    /** The load failed; by default this is passed to onError. */
    public void onFailure() {
        onError();
    }

    public void onError() {
    }

    /**
     * An implicit service intent resolved to the service that answers it (a copy with that
     * component set); other intents are returned as they are.
     */
    public static Intent wrapIntent(Context context, Intent intent) {
        if (intent == null || intent.getComponent() != null) {
            return intent;
        }
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            return intent;
        }
        Intent explicit = new Intent(intent);
        explicit.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        return explicit;
    }
}
