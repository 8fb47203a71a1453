package app.quavinix;

import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A comic chapter's download: each start of a paint runs its own head task.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CartoonPaintTaskTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        APP.setCurrHandler(null);
        AppHost.leave();
    }

    @Test
    public void aSecondStartOfThePaintRunsItsOwnHeadTask() throws IOException {
        final List<CartoonDownloadResult> ended = new ArrayList<>();
        APP.setCurrHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 910005) {
                    ended.add((CartoonDownloadResult) msg.obj);
                }
            }
        });
        File head = new File(PATH.getCartoonPaintHeadPath("4301", "1"));
        head.getParentFile().mkdirs();
        head.createNewFile();
        CartoonPaintTask first = new CartoonPaintTask("4301", 1, "", "");
        first.startTask();
        AppHost.settle();
        head.createNewFile();
        CartoonPaintTask second = new CartoonPaintTask("4301", 1, "", "");
        second.startTask();
        AppHost.settle();

        assertSame(first.getDownloadInfo(), ended.get(0).mDOWNLOAD_INFO);
        assertSame(second.getDownloadInfo(), ended.get(1).mDOWNLOAD_INFO);
    }
}
