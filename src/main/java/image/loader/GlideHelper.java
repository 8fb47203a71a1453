/*
 * Static pass-throughs to Glide's entry points, so callers can get request managers, fragment and
 * activity lifecycles, the photo cache directory, and test setup or teardown without calling Glide
 * directly. Each request-manager getter casts whatever Glide.with returns to GlideRequests, so it
 * succeeds only when Glide yields that type. No state is kept here; everything lives in Glide's
 * singleton.
 */
package image.loader;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.manager.ActivityFragmentLifecycle;

import java.io.File;

public final class GlideHelper {
    @NonNull
    public static GlideRequests getRequestManagerForFragment(@NonNull Fragment fragment) {
        return (GlideRequests)Glide.with(fragment);
    }

    @NonNull
    public static Glide getGlide(@NonNull Context context) {
        return Glide.get(context);
    }

    @NonNull
    public static GlideRequests getRequestManagerForActivity(@NonNull Activity activity) {
        return (GlideRequests)Glide.with(activity);
    }

    /**
     * Drops the Glide singleton so the next access builds a new one; marked for test use.
     */
    @VisibleForTesting
    public static void tearDownGlide() {
        Glide.tearDown();
    }

    @Deprecated
    @NonNull
    public static GlideRequests getRequestManagerForNativeFragment(@NonNull android.app.Fragment fragment) {
        return (GlideRequests)Glide.with(fragment);
    }

    @VisibleForTesting
    public static void initGlide(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Builds the Glide singleton from the given builder instead of the default configuration;
        // marked for test use.
        Glide.init(context, builder);
    }

    public static ActivityFragmentLifecycle getFragmentLifecycle(Fragment fragment) {
        return Glide.asLifecycleCompat(fragment);
    }

    @Deprecated
    @VisibleForTesting
    public static void initGlideInstance(Glide glide) {
        // Installs an already-built Glide object as the singleton; deprecated and for tests.
        Glide.init(glide);
    }

    @NonNull
    public static GlideRequests getRequestManagerForContext(@NonNull Context context) {
        return (GlideRequests)Glide.with(context);
    }

    @NonNull
    public static GlideRequests getRequestManagerForView(@NonNull View view) {
        return (GlideRequests)Glide.with(view);
    }

    public static ActivityFragmentLifecycle getActivityLifecycle(FragmentActivity fragmentActivity) {
        return Glide.asLifecycleCompat(fragmentActivity);
    }

    @Nullable
    public static File getPhotoCacheDir(@NonNull Context context) {
        // Nullable because Glide returns null when no cache directory can be obtained.
        return Glide.getPhotoCacheDir(context);
    }

    @NonNull
    public static GlideRequests getRequestManagerForFragmentActivity(@NonNull FragmentActivity fragmentActivity) {
        return (GlideRequests)Glide.with(fragmentActivity);
    }

    @Nullable
    public static File getPhotoCacheDirNamed(@NonNull Context context, @NonNull String cacheName) {
        // Same as getPhotoCacheDir, but for a named subdirectory of the cache.
        return Glide.getPhotoCacheDir(context, cacheName);
    }
}
