package zalverel.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubDownload;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import zalverel.serializedepub.DownloadManager;

/**
 * Adding a cloud book to the shelf: a serialised epub book whose download is still queued is
 * added too, and the caller is told.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudBookUtilsTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void queuedEpubSerialBookIsAddedToTheShelf() {
        CloudBook book = new CloudBook();
        book.mBookId = 301;
        book.mEpubSerial = 1;
        book.setFilePath(PATH.getSerializedEpubBookDir(301) + "book.zyepub");
        // its download waits in the queue, as the restore after a restart leaves it
        SerializedEpubDownload download = new SerializedEpubDownload(false);
        download.init("http://localhost/book", book.getFilePath(), 0, true);
        download.mDownloadInfo.downloadStatus = 2;
        DownloadManager.getInstance().getBookStore().add(download);
        final List<String> checked = new ArrayList<>();

        CloudBookUtils.addBookToShelf(book, null, null, new CloudBookUtils.CloudBookActions() {
            public void onBookOpened(int id, CloudBook b) {
            }

            public void onFileChecked(String filePath, boolean isInBookshlef) {
                checked.add(filePath);
            }

            public void onCommandDone(int id, String result) {
            }

            public void onCoverShown(CloudBook b, ImageView imageView) {
            }
        });
        AppHost.settle();

        assertTrue(book.mIsInBookShelf);
        assertEquals(1, checked.size());
        assertEquals(book.getFilePath(), checked.get(0));
    }
}
