package adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zalverel.ad3.AdAction;
import zalverel.ad3.AdResource;
import zalverel.banner.BannerAdReporter;

/**
 * An ad's reports: each event is sent to the ad service with the report address its action names.
 */
@RunWith(RobolectricTestRunner.class)
public class AdReporterTest {

    @Test
    public void aClickSendsTheClickReportAndACompletionTheInstallReport() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AdResource slot = new AdResource();
        slot.action = new AdResource.Action();
        slot.action.adAction = AdAction.fromJson(new JSONObject()
                .put(AdAction.CLICK_REPORT_URL_KEY, "http://ad.example/click")
                .put(AdAction.INSTALL_REPORT_URL_KEY, "http://ad.example/install"));
        BannerAdReporter reporter = new BannerAdReporter(activity, "6", null, slot);

        reporter.report(BannerAdReporter.REPORT_CLICK, null);
        Intent click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(click);
        assertEquals("com.torbedor.ad.report.log", click.getAction());
        assertTrue(click.getStringExtra("url"), click.getStringExtra("url").startsWith("http://ad.example/click?"));

        reporter.reportComplete();
        Intent complete = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(complete);
        assertTrue(complete.getStringExtra("url"), complete.getStringExtra("url").startsWith("http://ad.example/install?"));
    }
}
