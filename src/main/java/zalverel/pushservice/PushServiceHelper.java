package zalverel.pushservice;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.torbedor.norrevo.keepalive.KeepAliveService;

import app.norrevo.AppContext;
import zalverel.util.Log2;

/**
 * Keeps the push service running while push is on: a periodic job (KeepAliveService) restarts
 * NorrevoService if the system has stopped it. Jobs need Android 5.0; below it nothing is
 * scheduled.
 */
public class PushServiceHelper {

    public static final int JOB_ID = 0x6e6f72;
    /** How often the job runs, 15 minutes (the shortest period the system allows from 7.0). */
    public static final long PERIOD_MILLIS = 15L * 60L * 1000L;

    private static final PushServiceHelper instance = new PushServiceHelper();

    public static PushServiceHelper getInstance() {
        return instance;
    }

    public void start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            schedule(AppContext.getInstance().getContext());
        } catch (Throwable e) {
            Log2.e(e);
        }
    }

    public void stop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            JobScheduler scheduler = (JobScheduler) AppContext.getInstance().getContext()
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.cancel(JOB_ID);
            }
        } catch (Throwable e) {
            Log2.e(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, KeepAliveService.class))
                .setPeriodic(PERIOD_MILLIS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        scheduler.schedule(job);
    }
}
