package zalverel.http2;

import static org.junit.Assert.assertEquals;

import com.torbedor.net.HttpChannel;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A request the app's channel can't send tells its listener so.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HttpRequestTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void anAddressWithoutSchemeEndsInAnError() {
        List<Integer> events = new ArrayList<>();
        HttpChannel channel = new HttpChannel();
        channel.setListener2((request, event, data) -> events.add(event));

        channel.getAsync("www.books.example/cover/1001.jpg");

        assertEquals("[0]", events.toString());
    }
}
