package zalverel.readtime;

import static org.junit.Assert.assertTrue;

import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The reader's clock of reading time, as the reader drives it on a page turn.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReadTimeTrackerTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void turningOntoTheMiddlePageAfterTwoMinutesCountsTheTime() {
        // opened on the page from 30% to 45% of chapter 3
        ReadTimeTracker tracker = new ReadTimeTracker(ReadTimeTracker.TYPE_READ, 1001, 3, 0, 0.30F, 0.45F);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));

        tracker.onPageRead(3, 0, false, 0.45F, 0.60F);

        assertTrue(String.valueOf(tracker.readTotalTime), tracker.readTotalTime > 0);
    }
}
