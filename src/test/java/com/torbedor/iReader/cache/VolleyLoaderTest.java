package com.torbedor.iReader.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.base.ErrorVolley;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class VolleyLoaderTest {

    private MockWebServer server;

    /** What the listener heard, in order. */
    private final List<ImageContainer> responses = new ArrayList<ImageContainer>();
    private final List<Boolean> immediates = new ArrayList<Boolean>();
    private final List<ErrorVolley> errors = new ArrayList<ErrorVolley>();

    private final ImageListener listener = new ImageListener() {
        @Override
        public void onResponse(ImageContainer response, boolean immediate) {
            responses.add(response);
            immediates.add(immediate);
        }

        @Override
        public void onErrorResponse(ErrorVolley error) {
            errors.add(error);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anImageFromTheServerReachesTheListenerAndIsKept() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png(4, 3))));
        final String path = PATH.getCoverDir() + "1.png";
        String url = server.url("/cover/1.png").toString();

        VolleyLoader.getInstance().get(url, path, listener);
        assertEquals(1, responses.size());
        assertNull(responses.get(0).getBitmap());
        assertTrue(immediates.get(0));

        waitFor(() -> responses.size() > 1 || !errors.isEmpty());
        assertTrue("load failed: " + errors, errors.isEmpty());
        ImageContainer loaded = responses.get(1);
        assertNotNull(loaded.getBitmap());
        assertEquals(4, loaded.getBitmap().getWidth());
        assertEquals(3, loaded.getBitmap().getHeight());
        assertEquals(path, loaded.mCacheKey);
        assertFalse(immediates.get(1));
        assertEquals("/cover/1.png", server.takeRequest().getPath());

        waitFor(() -> new File(path).length() > 0);
        assertTrue(new File(path).length() > 0);

        // Asked again, it comes from memory at once.
        VolleyLoader.getInstance().get(url, path, listener);
        assertEquals(3, responses.size());
        assertNotNull(responses.get(2).getBitmap());
        assertFalse(immediates.get(2));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aMissingImageIsReportedWithItsKey() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        String path = PATH.getCoverDir() + "missing.png";

        VolleyLoader.getInstance().get(server.url("/cover/missing.png").toString(), path, listener);
        waitFor(() -> !errors.isEmpty());

        assertEquals(1, errors.size());
        assertEquals(path, errors.get(0).mCacheKey);
        assertEquals(1, responses.size());
        assertNull(responses.get(0).getBitmap());
        assertFalse(new File(path).exists());
    }
}
