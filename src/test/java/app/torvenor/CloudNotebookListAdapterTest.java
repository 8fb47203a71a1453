package app.torvenor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.DataSetObserver;

import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import app.maintab.recommend.CloudPresenter;

/**
 * The cloud's notebook list: notebooks the server has deleted leave the list, and the list is
 * told so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudNotebookListAdapterTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void deletedNotebooksLeaveTheShownList() {
        Application app = RuntimeEnvironment.getApplication();
        CloudNotebookListAdapter adapter = new CloudNotebookListAdapter(app);
        adapter.setPresenter(new CloudPresenter(null));
        List<CloudNotebookBean> notebooks = new ArrayList<>();
        for (String id : new String[]{"11", "42", "57"}) {
            CloudNotebookBean notebook = new CloudNotebookBean();
            notebook.setBookId(id);
            notebook.setBookName("book " + id);
            notebooks.add(notebook);
        }
        adapter.setItems(notebooks);
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        notebooks.get(0).mSelect = true;
        notebooks.get(2).mSelect = true;

        adapter.onItemsRemoved();
        // the server answers that the two are deleted (its stand-in does not serve this request)
        adapter.deleter.cancel();
        adapter.deleter.callback.onResult(5, adapter.deleter.notepadId, adapter.deleter.notepadName);
        AppHost.settle();

        assertEquals("11,57", adapter.deleter.notepadId);
        assertEquals(1, adapter.getCount());
        assertEquals("42", adapter.getItem(0).getBookId());
        assertEquals(1, changes[0]);
    }
}
