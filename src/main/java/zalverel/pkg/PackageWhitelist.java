package zalverel.pkg;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Package names already found installed in this run, so repeated checks skip the package manager.
 * Kept in memory only; an app removed later in the run still counts as installed.
 */
public class PackageWhitelist {

    private static final Set<String> packages = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static void add(String packageName) {
        if (packageName != null) {
            packages.add(packageName);
        }
    }

    public static boolean contains(String packageName) {
        return packageName != null && packages.contains(packageName);
    }
}
