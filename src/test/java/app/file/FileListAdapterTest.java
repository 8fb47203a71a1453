package app.file;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.torbedor.iReader.bookshelf.item.FileItem;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * The picture list's selection: keeping one picture selected clears every other one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileListAdapterTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void clearSelectionExceptClearsEveryOtherSelectedItem() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<FileItem> items = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            FileItem item = new FileItem(new File(app.getFilesDir(), name));
            item.mSelected = true;
            items.add(item);
        }
        LocalImageAdapter adapter = new LocalImageAdapter(app, null, items, 1);

        adapter.clearSelectionExcept(items.get(1).getFullPath());

        assertEquals(false, items.get(0).mSelected);
        assertEquals(true, items.get(1).mSelected);
        assertEquals(false, items.get(2).mSelected);
    }
}
