package app.docopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.support.v4.content.FileProvider;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.office.OfficeCloseReceiver;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A document opened in the office viewer: where the viewer left it when it closed (its progress,
 * scale and scroll offsets, as its close broadcast reports them) goes back to it on the next open;
 * a document it closes that is not on the shelf goes there with where it was left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WpsDocOpenerTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        DocOpenHelper.opener = null;
        AppHost.leave();
    }

    @Test
    public void reopenedDocumentGetsWhereTheViewerLeftIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File doc = new File(app.getFilesDir(), "report.doc");
        FileOutputStream out = new FileOutputStream(doc);
        out.write("report".getBytes("UTF-8"));
        out.close();
        // the system installs the app's file provider under the authority the opener names
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.vellelor.cata.bkyd.provider";
        provider.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        // no screen of the app is in front (an earlier test's may be left in the static field)
        APP.setCurrActivity(null);
        DocOpenHelper.setOpener(null, app);

        assertEquals(true, DocOpenHelper.openDocument(doc.getAbsolutePath()));
        assertNotNull(shadowOf(app).getNextStartedActivity());

        // the viewer closes the document, as its close broadcast reports it
        Intent closed = new Intent();
        closed.putExtra("ThirdPackage", app.getPackageName());
        closed.putExtra("CloseFile", doc.getAbsolutePath());
        closed.putExtra("ViewProgress", 40f);
        closed.putExtra("ViewScale", 1.5f);
        closed.putExtra("ViewScrollX", 12);
        closed.putExtra("ViewScrollY", 34);
        new OfficeCloseReceiver().onReceive(app, closed);
        AppHost.settle();

        assertEquals(true, DocOpenHelper.openDocument(doc.getAbsolutePath()));
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(40f, reopened.getFloatExtra(WpsKeys.viewProgress, -1), 0.001f);
        assertEquals(1.5f, reopened.getFloatExtra(WpsKeys.viewScale, -1), 0.001f);
        assertEquals(12, reopened.getIntExtra(WpsKeys.viewScrollX, -1));
        assertEquals(34, reopened.getIntExtra(WpsKeys.viewScrollY, -1));
    }

    @Test
    public void documentClosedOffTheShelfIsShelvedWhereTheViewerLeftIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File doc = new File(app.getFilesDir(), "notes.doc");
        assertTrue(doc.createNewFile());
        assertNull(DBAdapter.getInstance().queryBook(doc.getAbsolutePath()));

        Intent closed = new Intent();
        closed.putExtra("ThirdPackage", app.getPackageName());
        closed.putExtra("CloseFile", doc.getAbsolutePath());
        closed.putExtra("ViewProgress", 40f);
        new OfficeCloseReceiver().onReceive(app, closed);

        BookItem item = DBAdapter.getInstance().queryBook(doc.getAbsolutePath());
        assertNotNull(item);
        assertEquals(0.4f, item.mReadPercent, 0.001f);
    }
}
