package com.vellelor.cata.bkyd;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ResourcesTest {

    @Rule
    public final LocalHostRule localHost = new LocalHostRule();

    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        // Layouts are inflated in activities: some views take their context for one.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(R.style.AppTheme);
        Activity context = controller.setup().get();
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field f : R.layout.class.getFields()) {
            count++;
            try {
                int id = f.getInt(null);
                inflater.inflate(id, new FrameLayout(context), isMerge(context, id));
            } catch (Throwable e) {
                Throwable c = e;
                while (c.getCause() != null && c.getCause() != c) c = c.getCause();
                failed.add(f.getName() + ": " + e + " <- " + c);
            }
        }
        assertTrue(count > 200);
        assertTrue(failed.size() + " of " + count + " layouts fail:\n" + String.join("\n", failed), failed.isEmpty());
    }

    /** A merge layout only inflates into the parent it is given. */
    private static boolean isMerge(Context context, int id) throws Exception {
        XmlResourceParser parser = context.getResources().getLayout(id);
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        return "merge".equals(parser.getName());
    }

    @Test
    public void everyComponentOfTheManifestIsAClassOfItsKind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
        List<String> failed = new ArrayList<>();
        check(info.activities, Activity.class, failed);
        check(info.services, Service.class, failed);
        check(info.receivers, BroadcastReceiver.class, failed);
        check(info.providers, ContentProvider.class, failed);
        assertTrue(info.activities.length > 50);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    private static void check(ComponentInfo[] components, Class<?> kind, List<String> failed) {
        for (int i = 0; components != null && i < components.length; i++) {
            try {
                if (!kind.isAssignableFrom(Class.forName(components[i].name))) {
                    failed.add(components[i].name + ": not a " + kind.getSimpleName());
                }
            } catch (Throwable e) {
                failed.add(components[i].name + ": " + e);
            }
        }
    }
}
