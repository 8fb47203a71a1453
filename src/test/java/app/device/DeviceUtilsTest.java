package app.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's times ("yyyy-MM-dd HH:mm:ss", as an ad schedule's days) read as milliseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void aNoonTimeIsReadTwelveHoursAfterMidnight() {
        long midnight = DeviceUtils.parseTimeMillis("2024-05-01 00:30:00");
        long noon = DeviceUtils.parseTimeMillis("2024-05-01 12:30:00");
        assertEquals(12 * 60 * 60 * 1000L, noon - midnight);
    }
}
