package app.listen;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The sleep timer of listening: counts down from the time set, tells the listener the time left
 * each second and when it ran out. A negative time means "until the current chapter ends": no
 * countdown runs and isContinueAlarm is true.
 */
public class SleepTimer {

    /** Told each second how many ms are left, and once when the time ran out. */
    public interface SleepTimerListener {
        void clockTimer(long currentLeft);

        void clockTimerFinish();
    }

    private static final long TICK = 1000L;

    private static volatile SleepTimer instance;

    /** Set by the listening page while a timer is shown as running. */
    public boolean isClockStarted;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SleepTimerListener listener;
    private long endTime;
    private long remaining;
    private boolean continueAlarm;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = getRemainingMillis();
            if (left <= 0) {
                stopTicking();
                remaining = 0;
                isClockStarted = false;
                if (listener != null) {
                    listener.clockTimerFinish();
                }
                return;
            }
            if (listener != null) {
                listener.clockTimer(left);
            }
            handler.postDelayed(this, Math.min(TICK, left));
        }
    };

    public static SleepTimer getInstance() {
        if (instance == null) {
            synchronized (SleepTimer.class) {
                if (instance == null) {
                    instance = new SleepTimer();
                }
            }
        }
        return instance;
    }

    public void setTimerListener(SleepTimerListener listener) {
        this.listener = listener;
    }

    /** Starts the timer for time ms, or until the chapter ends when time is negative. */
    public void startAlarm(long time) {
        stopTicking();
        if (time < 0) {
            continueAlarm = true;
            remaining = 0;
            isClockStarted = true;
            return;
        }
        continueAlarm = false;
        endTime = SystemClock.elapsedRealtime() + time;
        isClockStarted = true;
        handler.post(tick);
    }

    /** Sets the time left; a running timer goes on from it. */
    public void setClockingTime(long time) {
        if (isClockStarted && !continueAlarm) {
            endTime = SystemClock.elapsedRealtime() + time;
        } else {
            remaining = time;
        }
    }

    public void cancel() {
        stopTicking();
        continueAlarm = false;
        remaining = 0;
        isClockStarted = false;
    }

    private void stopTicking() {
        handler.removeCallbacks(tick);
        endTime = 0;
    }

    /** ms left, 0 when no countdown runs. */
    public long getRemainingMillis() {
        if (endTime == 0) {
            return remaining;
        }
        return Math.max(0, endTime - SystemClock.elapsedRealtime());
    }

    public long getRemainingTime() {
        return getRemainingMillis();
    }

    public boolean isContinueAlarm() {
        return continueAlarm;
    }
}
