/*
 * Creates an empty marker file under apminsight/crashCommand in the files directory; tryCreate
 * lets this happen once, while createCommandFile can run on every call.
 */
package sudu.crash;

import com.apm.insight.TttTT2T;
import com.apm.insight.runtime.TttT22t;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrashCommandCreator {

    private static AtomicBoolean started = new AtomicBoolean(false);

    public static boolean tryCreate() {
        // The lock makes check and set one step, so only the first caller proceeds; later ones get
        // false even if that write failed.
        synchronized (started) {
            if (started.get()) {
                return false;
            }
            started.set(true);
        }
        return createCommandFile();
    }

    public static boolean createCommandFile() {
        if (!TttT22t.TttTtT2()) {
            return false;
        }
        try {
            File file = new File(TttTT2T.TttTtt2().getFilesDir(), "apminsight/crashCommand");
            file.mkdirs();
            // A time of 1000 ms gives the name 0_1000.
            String commandName = "0_" + System.currentTimeMillis();
            new File(file, commandName).createNewFile();
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

}
