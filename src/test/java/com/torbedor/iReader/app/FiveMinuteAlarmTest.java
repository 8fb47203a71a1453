package com.torbedor.iReader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.torbedor.iReader.plugin.PluginRely;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FiveMinuteAlarmTest {

    private final PluginRely.IMinute5Listener failing = () -> {
        throw new IllegalStateException("update failed");
    };

    @After
    public void leave() {
        PluginRely.mObservers.remove(failing);
    }

    @Test
    public void aListenerThatFailsLeavesTheNextTickSet() {
        PluginRely.mObservers.add(failing);
        new FiveMinuteAlarm().startFiveMinuteAlarm();
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertNotNull(first);

        // five minutes on, the alarm goes off and the listener fails
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        alarms.fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull(next);
        assertEquals(first.getTriggerAtMs() + 5 * 60 * 1000, next.getTriggerAtMs());
    }
}
