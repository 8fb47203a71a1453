package com.torbedor.iReader.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.torbedor.iReader.app.PATH;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LOGTest {

    private static ShadowLog.LogItem last(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        assertTrue("nothing logged for " + tag, !logs.isEmpty());
        return logs.get(logs.size() - 1);
    }

    @Test
    public void logsGoToAndroidLogWithTheirTagAndLevel() {
        RuntimeException failure = new RuntimeException("boom");
        LOG.E("DBAdapter", "open failed", failure);
        LOG.D("Reader", null);
        LOG.e(failure);
        LOG.APM_D("start", "12ms");

        ShadowLog.LogItem error = last("DBAdapter");
        assertEquals(Log.ERROR, error.type);
        assertEquals("open failed", error.msg);
        assertSame(failure, error.throwable);
        assertEquals(Log.DEBUG, last("Reader").type);
        assertEquals("null", last("Reader").msg);
        assertSame(failure, last(LOG.TAG).throwable);
        assertEquals("12ms", last("APM_start").msg);
    }

    @Test
    public void requestsAreAppendedToTheRequestLog() {
        LOG.log2File("http://127.0.0.1/a");
        LOG.log2File("http://127.0.0.1/b", Collections.singletonMap("bid", "7"));

        String text = FILE.read(PATH.getLogDir() + LOG.LOG_FILE);
        String[] lines = text.split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].endsWith(" http://127.0.0.1/a"));
        assertTrue(lines[1], lines[1].endsWith(" http://127.0.0.1/b {bid=7}"));
    }
}
