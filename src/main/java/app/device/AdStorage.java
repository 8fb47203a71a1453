package app.device;

import android.content.Context;

import com.torbedor.iReader.app.PATH;

import java.io.File;

/**
 * Where the ad module keeps its files, and the context it works with; set up by init.
 */
public class AdStorage {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** The dir of downloaded ad files, ending in a separator, made when missing. */
    public static String getAdDirectory() {
        String dir = PATH.getCacheDir() + "ad" + File.separator;
        new File(dir).mkdirs();
        return dir;
    }

    /** The same dir as a File. */
    public static File getCacheDir() {
        return new File(getAdDirectory());
    }
}
