package com.vellelor.cata.bkyd;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import app.core.EnvConfig;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Keeps the screens a test opens on this machine: before the application is created (the test
 * class runs with @LazyApplication ON), the app's server bases go to a local server through the
 * custom_host setting, and every other HTTP request goes to it as a proxy. It answers 404, as a
 * server without the page would.
 */
public class LocalHostRule extends ExternalResource {

    public final MockWebServer server = new MockWebServer();

    @Override
    protected void before() throws Throwable {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getPort()));
        }
        EnvConfig.customHost = server.url("").toString().replaceAll("/$", "");
        // Created here when lazy; its onCreate sets the bases from the setting.
        RuntimeEnvironment.getApplication();
        EnvConfig.initEnv(false);
    }

    @Override
    protected void after() {
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        EnvConfig.customHost = "";
        EnvConfig.initEnv(false);
        try {
            server.shutdown();
        } catch (Exception e) {
            // the server's threads end with the JVM
        }
    }
}
