package com.torbedor.iReader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.core.EnvConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class URLTest {

    private static final String HOST = "http://127.0.0.1:8123";

    @After
    public void backToTheDefaultHosts() {
        // The environment is static: later tests start from the default hosts.
        EnvConfig.customHost = "";
        EnvConfig.initEnv(false);
    }

    @Test
    public void customHostPointsTheBasesAndTheirEndpointsAtIt() {
        RuntimeEnvironment.getApplication().getSharedPreferences(EnvConfig.prefsName, Context.MODE_PRIVATE)
                .edit().putString(EnvConfig.customHostKey, HOST).commit();
        EnvConfig.initEnv(false);

        assertEquals(HOST, URL.URL_BASE_PHP);
        assertEquals(HOST, URL.URL_BASE_PHP_WEB_ROOT);
        assertEquals(HOST, URL.URL_BASE_R);
        assertTrue(URL.getUpdateURl(), URL.getUpdateURl().startsWith(HOST + "/"));
        assertTrue(URL.URL_BOOK_DETAIL, URL.URL_BOOK_DETAIL.startsWith(HOST + "/"));
        assertTrue(URL.isIreaderHost(URL.URL_BOOK_DETAIL));
        assertFalse(URL.isIreaderHost("http://elsewhere.example/a"));
    }

    @Test
    public void requestParametersJoinTheUrlAndDropFromTheCacheKey() {
        String plain = URL.appendURLParamNoSign("http://h/x");
        assertTrue(plain, plain.startsWith("http://h/x?") && plain.contains("p2=" + Device.PLATFORM_ID));
        String more = URL.appendURLParamNoSign("http://h/x?a=1");
        assertTrue(more, more.startsWith("http://h/x?a=1&") && !more.contains("?&") && !more.contains("&&"));

        assertEquals("http://h/x?a=1&b=2", URL.toConversion("http://h/x?a=1&zysid=abc&sign=s&b=2&timestamp=9"));
        assertEquals("http://h/x?a=5&b=2", URL.replaceUrlParam("http://h/x?a=1&b=2", "a", "5"));
        assertEquals("http://h/x?b=2&a=5", URL.replaceUrlParam("http://h/x?b=2", "a", "5"));
    }
}
