package com.torbedor.iReader.Platform.Share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.torbedor.iReader.app.DeviceInfor;
import com.vellelor.cata.bkyd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The share facade as a page calls it: a target app that is not on the device is reported to the
 * caller's status listener (status 6 and the message to show); an installed one gets the share.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private Activity activity;
    private final List<Object[]> statuses = new ArrayList<>();
    private final IShareStatus status = new IShareStatus() {
        @Override
        public void onShareStatus(MessageReq req, int code, String desc) {
            statuses.add(new Object[]{req, code, desc});
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the network as the device has it now
        DeviceInfor.setNetType(DeviceInfor.getNetTypeImmediately(activity));
    }

    private static MessageReqLink link() {
        return new MessageReqLink("A good book", "Read it with me", "summary", "detail", "link",
                "http://127.0.0.1/share/42", "");
    }

    private void assertOneStatus(MessageReq req, int code, String desc) {
        assertEquals(1, statuses.size());
        assertSame(req, statuses.get(0)[0]);
        assertEquals(code, statuses.get(0)[1]);
        assertEquals(desc, statuses.get(0)[2]);
        assertEquals(code, Share.getInstance().getSharedStatus());
        assertNull("the finished share is let go", Share.getInstance().getmBase());
    }

    @Test
    public void weChatNotInstalledIsReported() {
        MessageReqLink req = link();

        Share.getInstance().onShare(activity, ShareEnum.WEIXIN, req, status);

        assertOneStatus(req, 6, activity.getString(R.string.WXAppInstalled_noSpace));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void weiboNotInstalledIsReported() {
        MessageReqLink req = link();

        Share.getInstance().onShare(activity, ShareEnum.WEIBO, req, status);

        assertOneStatus(req, 6, "未安装微博客户端");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installedWeiboGetsTheShare() throws Exception {
        ComponentName weibo = new ComponentName(SystemShareHandler.WEIBO_PACKAGE, "com.sina.weibo.ComposerActivity");
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(weibo);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(weibo, filter);
        MessageReqLink req = link();

        Share.getInstance().onShare(activity, ShareEnum.WEIBO, req, status);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(SystemShareHandler.WEIBO_PACKAGE, sent.getPackage());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("A good book") && text.contains("http://127.0.0.1/share/42"));
        assertTrue("no status for a share handed over", statuses.isEmpty());
    }
}
