package zalverel.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

/**
 * Makes a service intent explicit before it reaches the platform, which refuses implicit service
 * intents (Android 5.0 and up): an intent naming only an action gets the component of the one
 * service of this app that answers it. Other intents pass unchanged.
 */
public class ServiceIntentHelper {

    public static Intent resolve(Context context, Intent service) {
        if (service == null || service.getComponent() != null || service.getPackage() != null) {
            return service;
        }
        List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(service, 0);
        if (infos == null) {
            return service;
        }
        ServiceInfo found = null;
        for (ResolveInfo info : infos) {
            if (info.serviceInfo != null && context.getPackageName().equals(info.serviceInfo.packageName)) {
                if (found != null) {
                    // more than one of our services answers: leave the choice to the platform
                    return service;
                }
                found = info.serviceInfo;
            }
        }
        if (found == null) {
            return service;
        }
        Intent explicit = new Intent(service);
        explicit.setComponent(new ComponentName(found.packageName, found.name));
        return explicit;
    }
}
