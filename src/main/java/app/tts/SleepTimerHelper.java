/*
 * Runs a single app-wide sleep timer through the plugin alarm clock, with every field static.
 * setSleepMinutes starts or cancels the clock and registers one shared callback. That callback
 * caches the remaining time and passes ticks and completion to one static listener. The state int
 * starts at STATE_OFF and changes only through setState; timer events never touch it.
 */
package app.tts;

import app.tws.callback.TtsTimeListener;
import com.torbedor.iReader.plugin.PluginRely;

public class SleepTimerHelper {

    /**
     * 初始状态
     */
    public static final int STATE_IDLE = 0;
    /**
     * 倒计时运行中
     */
    public static final int STATE_RUNNING = 1;

    /**
     * 定时剩余时间
     */
    public static long remainingTime = -1;
    /**
     * state
     */
    public static int state = -1;
    /**
     * state is OFF
     */
    public static final int STATE_OFF = -1;
    /**
     * lastTickTime
     */
    public static long lastTickTime = 0;

    /**
     * A single reused instance, so the contains checks can stop it from being registered twice. On
     * finish it notifies the listener before it cancels the clock.
     */
    public static PluginRely.ProxyAlarmClockCallback alarmClockCallback = new PluginRely.ProxyAlarmClockCallback() {
        @Override
        public void clockTimer(long time) {
            remainingTime = time;
            if (getListener() != null) {
                getListener().onTick(time);
            }
        }

        @Override
        public void clockTimerFinish() {
            if (getListener() != null) {
                getListener().onReady();
            }
            PluginRely.cancelAlarmClock();
        }
    };

    public static boolean isOff() {
        return state == STATE_OFF;
    }

    public static void setSleepMinutes(int sleepMin) {
        if (sleepMin > 0) {
            // If getAlarmClockCallbacks returns null, no callback is registered, but the clock
            // still starts.
            if (PluginRely.getAlarmClockCallbacks() != null && !PluginRely.getAlarmClockCallbacks().contains(alarmClockCallback)) {
                PluginRely.addClockTimerCallback(alarmClockCallback);
            }
            // Converts minutes to milliseconds, so 30 becomes 1,800,000. The int product overflows
            // above 35,791 minutes.
            PluginRely.startAlarmClock(sleepMin * 60 * 1000);
        } else {
            // Zero or negative minutes turn the timer off, and remainingTime goes back to -1, its
            // no-timer value.
            remainingTime = -1;
            PluginRely.cancelAlarmClock();
            PluginRely.removeClockTimerCallback(alarmClockCallback);
        }
    }


    public static void setState(int state) {
        SleepTimerHelper.state = state;
    }

    /**
     * 定时进行中时重新注册回调
     */
    public static void resumeClockCallback() {
        if (PluginRely.getClockingTime() > 0 && PluginRely.getAlarmClockCallbacks() != null && !PluginRely.getAlarmClockCallbacks().contains(alarmClockCallback)) {
            PluginRely.addClockTimerCallback(alarmClockCallback);
        }
    }

    /**
     * 是否处于运行中
     */
    public static boolean isRunning() {
        return state == STATE_RUNNING;
    }

    /**
     * 获取时间回调监听
     *
     * @return
     */
    public static TtsTimeListener getListener() {
        return listener;
    }

    public static void setListener(TtsTimeListener listener) {
        SleepTimerHelper.listener = listener;
    }

    /**
     * 获取当前状态机状态
     */
    public static int getState() {
        return state;
    }

    public static TtsTimeListener listener;


    /**
     * 距上次调用是否在600毫秒内
     *
     * @return
     */
    public static boolean checkTickDebounce() {
        // Calls at t=1000 and then t=1300 return true; calls at t=1000 and then t=1700 return
        // false. Each call moves lastTickTime forward, so the first call ever compares against 0
        // and returns false.
        boolean canTick = System.currentTimeMillis() - lastTickTime > 0 && System.currentTimeMillis() - lastTickTime < 600;
        lastTickTime = System.currentTimeMillis();
        return canTick;
    }

    /**
     * 是否处于初始状态
     */
    public static boolean isIdle() {
        return state == STATE_IDLE;
    }
}
