package com.torbedor.iReader.networkDiagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.networkDiagnose.item.DNSServerResult;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.evrovia.DiagnoseCallbacks;
import app.evrovia.DnsServerTask;
import app.evrovia.TaskQueue;

/**
 * The network diagnosis as the about page's 网络诊断 row opens it (mine, settings, about), with no
 * server: the checks run, each shows its failure, and the screen ends on the abnormal verdict.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkDiagnoseTest {

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        if (!opened.isEmpty()) {
            opened.get(opened.size() - 1).pause().stop();
        }
        for (ActivityController<? extends Activity> controller : opened) {
            controller.destroy();
        }
        AppHost.leave();
    }

    private ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) throws Exception {
        ActivityController<? extends Activity> to = AppHost.next(from);
        opened.add(to);
        return to;
    }

    @Test
    public void diagnosisRunsItsChecksAndShowsEachFailed() throws Exception {
        ActivityController<? extends Activity> welcome = AppHost.launch();
        AppHost.confirmAgreement(welcome.get());
        ActivityController<? extends Activity> main = next(welcome);
        MainTabFragment tabs = ((ActivityBookShelf) main.get()).mainTabFragment;
        AppHost.tapTab(main.get(), R.string.tab_me);
        Util.resetLastClickTime();
        ((MineFragment) tabs.tabEntries[MainTabConfig.currentTabIndex].fragment).settingItem.performClick();
        ActivityController<? extends Activity> setting = next(main);
        ListView items = setting.get().findViewById(android.R.id.list);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (AppHost.texts(items.getChildAt(i)).contains("[关于]")) {
                Util.resetLastClickTime();
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
            }
        }
        ActivityController<? extends Activity> aboutPage = next(setting);
        ActivityAbout about = (ActivityAbout) aboutPage.get();
        Util.resetLastClickTime();
        about.networkDiagnoseItem.performClick();
        ActivityController<? extends Activity> diagnose = next(aboutPage);
        assertTrue(diagnose.get() instanceof NetworkDiagnoseActivity);

        // the checks run on their own threads: wait, about thirty seconds at most, for the verdict
        NetworkDiagnoseFragment page = (NetworkDiagnoseFragment) ((NetworkDiagnoseActivity) diagnose.get())
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        String abnormal = about.getString(R.string.diagnose_result_abnormal);
        for (int i = 0; i < 3000 && !abnormal.contentEquals(page.resultText.getText()); i++) {
            Thread.sleep(10);
            AppHost.settle();
        }
        String texts = AppHost.texts(diagnose.get().getWindow().getDecorView());
        assertTrue(texts, texts.startsWith("[" + about.getString(R.string.diagnose_network_button) + "] [" + abnormal + "]"));
        assertEquals(about.getString(R.string.diagnose_dns_abnormal_tip), page.dnsCheckingText.getText().toString());
        assertEquals(about.getString(R.string.diagnose_link_abnormal), page.linkCheckingText.getText().toString());
        assertEquals(about.getString(R.string.diagnose_cdn_abnormal), page.cdnCheckingText.getText().toString());
        String failed = "/ms " + about.getString(R.string.diagnose_abnormal);
        assertTrue(texts, page.dnsResultText.getText().toString().endsWith(failed)
                && page.linkResultText.getText().toString().endsWith(failed)
                && page.cdnResultText.getText().toString().endsWith(failed));
        assertTrue(texts, page.screenshotText.isShown() && page.customerServiceText.isShown());
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }

    /** The DNS server step as the last of a queue: its result is in before the queue says it finished. */
    @Test
    public void dnsServerStepReportsBeforeTheQueueFinishes() {
        final List<String> order = new ArrayList<>();
        DnsServerTask dnsServer = new DnsServerTask(new DiagnoseCallbacks.DiagnoseCallback<DNSServerResult>() {
            @Override
            public void onSuccess(DNSServerResult result) {
                order.add("result");
            }

            @Override
            public void onError(DiagnoseException e) {
                order.add("result");
            }
        });
        new TaskQueue().setOnFinishedListener(new TaskQueue.OnFinishedListener() {
            @Override
            public void onFinished() {
                order.add("finished");
            }
        }).addTask(dnsServer).start();
        assertEquals(Arrays.asList("result", "finished"), order);
    }
}
