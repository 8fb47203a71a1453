/*
 * Wraps a target object behind a dynamic proxy and forwards every call to it. When the call is
 * getPackageInfo or getApplicationInfo and its first argument is this app's package name, the
 * returned object is edited in place before it is handed back. The replacement values are fixed at
 * construction, and the paths come from SingleDownloadTask helpers.
 */
package zalverel.packageinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Proxy handler for the package manager that overrides the version, paths and channel
 * reported for this app's own package.
 */
public class BatchDownloadTask implements InvocationHandler{
    /**
     * The real object that each proxied call is delegated to. The handler only edits what this
     * object returns.
     */
    public final Object object;
    public int versionCode;
    public Context context;
    public String versionName;
    public String nativeLibraryDir;
    public String publicSourceDir;
    public String sourceDir;
    public int channel;
    public BatchDownloadTask(Object obj, Context context, int versionCode, String versionName, int channel){
        this.object = obj;
        this.context = context;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.channel = channel;
        // Both source paths are computed once here from the same helper, so publicSourceDir and
        // sourceDir always hold the same value.
        this.nativeLibraryDir = SingleDownloadTask.getNativeLibraryDir(context);
        this.publicSourceDir = SingleDownloadTask.getSourceDir(this.context);
        this.sourceDir = SingleDownloadTask.getSourceDir(this.context);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        Object rs = null;
        try {
            // If the delegated call throws, only the message is logged and rs stays null, so the
            // caller receives null instead of an exception.
            rs = method.invoke(this.object, args);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        // args[0] is read only after the method name matches, so calls to other methods without
        // arguments are never indexed.
        if(method.getName().equals("getPackageInfo") && args[0].equals(context.getPackageName())){
            PackageInfo packageInfo = (PackageInfo)rs;
            if(packageInfo!=null){
                packageInfo.versionCode = versionCode;
                packageInfo.versionName = versionName;
                if(packageInfo.applicationInfo!=null){
                    packageInfo.applicationInfo.nativeLibraryDir = nativeLibraryDir;
                    packageInfo.applicationInfo.publicSourceDir = publicSourceDir;
                    packageInfo.applicationInfo.sourceDir = sourceDir;
                }
            }
        }else if(method.getName().equals("getApplicationInfo") && args[0].equals(context.getPackageName())){
            ApplicationInfo applicationInfo = (ApplicationInfo) rs;
            if(applicationInfo!=null){
                Bundle metaData = applicationInfo.metaData;
                // The channel is replaced only when the metadata already holds an APP_CHANNEL
                // entry. Otherwise the metadata is left unchanged.
                if(metaData!=null && metaData.get("APP_CHANNEL")!=null){
                    applicationInfo.metaData.putInt("APP_CHANNEL",channel);
                }
            }
        }
        // Results from any other method, or for other packages, pass through untouched.
        return rs;
    }

}
