package zalverel.lifecycle;

import com.torbedor.iReader.tools.LOG;

/**
 * Marks in the start-up time log when the welcome screen has come up, and keeps the first such
 * time of the run.
 */
public class ResumeTracker {

    /** When the welcome screen first finished resuming in this run, 0 before. */
    public static long firstResumeTime;

    public static void onPostResume() {
        if (firstResumeTime == 0) {
            firstResumeTime = System.currentTimeMillis();
        }
        LOG.time("welcome onPostResume");
    }
}
