package com.torbedor.app.did.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

/**
 * The Android id, read when the system has it; a blank id at the first ask is read again on a
 * later one.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidIdProviderTest {

    @Test
    public void anIdThatComesAfterABlankOneIsRead() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertNull(getId(context));

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", getId(context));
    }

    /** Asks on the main thread, as the app's coroutines do, and lets the 30 s wait pass. */
    private static String getId(Context context) {
        Deferred<String> id = BuildersKt.async(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                (scope, continuation) -> AndroidIdProvider.INSTANCE.getId(context, continuation));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        return id.getCompleted();
    }
}
