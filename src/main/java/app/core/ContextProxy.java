/*
 * Context wrapper whose resources and class loader are fixed at construction: the resources come
 * from the base's application context and the class loader from the base itself. The static
 * helpers pass application attach and create events on to APP, and setField writes a field by
 * reflection.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import java.lang.reflect.Field;

public class ContextProxy extends ContextWrapper {
    public Resources resources = null;
    public ClassLoader classLoader = null;

    public ContextProxy(Context base) {
        super(base);
        resources = base.getApplicationContext().getResources();
        classLoader = base.getClassLoader();
    }

    /**
     * Does nothing for a null object or an empty name. Otherwise it walks every class up the
     * hierarchy and sets each declared field with that name, including shadowed ones. Missing
     * fields and failures are swallowed.
     */
    public static void setField(Object object, String name, Object value) {
        if (object == null || TextUtils.isEmpty(name)) {
            return;
        }
        Class clazz = object.getClass();
        while (clazz != null) {
            try {
                Field tField = clazz.getDeclaredField(name);
                if (tField != null) {
                    tField.setAccessible(true);
                    tField.set(object, value);
                }
            } catch (Throwable e) {
            }
            clazz = clazz.getSuperclass();
        }
    }

    public static void initAttachBaseContext(Application mApp) {
        APP.onApplicationAttachBaseContext(mApp);
    }

    public static void notifyApplicationCreated(Application app) {
        APP.onApplicationCreated(app);
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public Resources getResources() {
        return resources;
    }
}
