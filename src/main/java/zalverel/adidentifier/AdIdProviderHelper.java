/*
 * Finds services that answer the ad-ID action among system packages and picks one of them as the
 * provider. queryAdIdServices resolves services for the action and keeps only system apps, either
 * through the query flag or, on older releases, through isSystemApp. selectPreferredService then
 * loads each package's info and keeps the best one by isPreferredOver. That ranking puts the
 * high-priority permission request first, then the earlier install time, then the lower package
 * name.
 */
package zalverel.adidentifier;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AdIdProviderHelper {
    public static final String ACTION_GET_AD_ID = "androidx.ads.identifier.provider.GET_AD_ID";
    @VisibleForTesting
    public static final String HIGH_PRIORITY_PERMISSION = "androidx.ads.identifier.provider.HIGH_PRIORITY";

    /**
     * Scans the requested permissions for the high-priority one; a null array counts as not
     * requesting it.
     */
    public static boolean requestsHighPriority(PackageInfo packageInfo) {
        String[] requestedPermissions = packageInfo.requestedPermissions;
        if (requestedPermissions != null) {
            for (String permission : requestedPermissions) {
                if (HIGH_PRIORITY_PERMISSION.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    @NonNull
    public static List<ServiceInfo> queryAdIdServices(@NonNull PackageManager packageManager) {
        Intent intent = new Intent(ACTION_GET_AD_ID);
        int flags = 0;
        // MATCH_SYSTEM_ONLY exists from API 24; below that, flags stay 0 and the loop below
        // filters instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            flags = PackageManager.MATCH_SYSTEM_ONLY;
        }
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentServices(intent, flags);
        // Returns an immutable empty list here, so callers must not add to the result.
        if (resolveInfoList == null || resolveInfoList.isEmpty()) {
            return Collections.emptyList();
        }
        List<ServiceInfo> serviceInfoList = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            // Below API 24 the query cannot be restricted to system apps, so filter here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || isSystemApp(serviceInfo.packageName, packageManager)) {
                serviceInfoList.add(serviceInfo);
            }
        }
        return serviceInfoList;
    }

    // Prefers high-priority providers, then the earliest installed, then the lower package name.
    public static boolean isPreferredOver(PackageInfo candidate, PackageInfo current) {
        boolean candidateRequestHighPriority = requestsHighPriority(candidate);
        // When exactly one side requests high priority, the candidate wins only if it is that
        // side.
        if (candidateRequestHighPriority != requestsHighPriority(current)) {
            return candidateRequestHighPriority;
        }
        long candidateTime = candidate.firstInstallTime;
        long currentTime = current.firstInstallTime;
        // Example: candidate installed at 1000 and current at 2000 makes the candidate preferred;
        // equal times fall through to the name, so "a.x" beats "b.y" and identical packages give
        // false.
        if (candidateTime != currentTime) {
            return candidateTime < currentTime;
        }
        return candidate.packageName.compareTo(current.packageName) < 0;
    }

    public static boolean isSystemApp(@NonNull String packageName, @NonNull PackageManager packageManager) {
        try {
            // A package that cannot be found counts as non-system.
            if ((packageManager.getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Nullable
    public static ServiceInfo selectPreferredService(@NonNull List<ServiceInfo> providerServiceInfoList,
                                              @NonNull PackageManager packageManager) {
        // Returns null for an empty list, and also returns null below when every package lookup
        // fails.
        if (providerServiceInfoList.isEmpty()) {
            return null;
        }
        ServiceInfo resolvedService = null;
        PackageInfo selectedPackageInfo = null;
        for (ServiceInfo serviceInfo : providerServiceInfoList) {
            PackageInfo packageInfo;
            try {
                // 4096: request the package's permissions
                packageInfo = packageManager.getPackageInfo(serviceInfo.packageName, 4096);
            } catch (PackageManager.NameNotFoundException ignored) {
                // A package removed between the query and this lookup is skipped.
                continue;
            }
            // The first resolvable package becomes the baseline; later ones replace it only when
            // strictly preferred, so a full tie keeps the earlier list entry.
            if (selectedPackageInfo == null || isPreferredOver(packageInfo, selectedPackageInfo)) {
                resolvedService = serviceInfo;
                selectedPackageInfo = packageInfo;
            }
        }
        return resolvedService;
    }
}
