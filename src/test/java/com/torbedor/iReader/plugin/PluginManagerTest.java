package com.torbedor.iReader.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dict.plugin.PluginInstallManager;

/**
 * Installed plugins as the plugin screen keeps them: a downloaded package is installed the way the
 * download manager hands it over, the manager lists it with its version (also after a restart),
 * and uninstalling removes it. A package without its manifest is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    private static final String ID = "pluginweb_bookstore_test";

    private final List<Intent> installs = new ArrayList<>();
    private final ActionObservable.ActionReceiver receiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (installs) {
                installs.add(new Intent(intent));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        resetInstalledList();
        ActionManager.registerBroadcastReceiver(receiver, new IntentFilter("action_plugin_install"));
    }

    @After
    public void tearDown() throws Exception {
        ActionManager.unregisterBroadcastReceiver(receiver);
        resetInstalledList();
    }

    /** A new process: the list is read again from the plugin folder. */
    private static void resetInstalledList() throws Exception {
        Field field = PluginManager.class.getDeclaredField("sInstalled");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A downloaded package where the download of plugin ID puts it. */
    private static void writePackage(String manifest) throws Exception {
        File zip = new File(PluginUtil.getZipPath(ID));
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        if (manifest != null) {
            out.putNextEntry(new ZipEntry("plugin.meta"));
            out.write(manifest.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.putNextEntry(new ZipEntry("pages/index.html"));
        out.write("<html><body>store</body></html>".getBytes("UTF-8"));
        out.closeEntry();
        out.close();
    }

    private static FileDownloadInfor downloadInfo() {
        return new FileDownloadInfor(17, PluginUtil.getZipPath(ID), "http://127.0.0.1/" + ID + ".zip", "", ID,
                "1M", 2.5, "Book store", true);
    }

    private Intent install() throws InterruptedException {
        PluginInstallManager.getInstance().installPlugin(PluginFactory.createPlugin(ID), downloadInfo());
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            synchronized (installs) {
                if (!installs.isEmpty()) {
                    return installs.get(0);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the install did not end");
    }

    @Test
    public void installedPluginIsListedWithItsVersionAndUninstalled() throws Exception {
        // the plugin screen has listed the plugins before the download ends
        assertFalse(PluginManager.isInstall(ID));
        writePackage("{\"id\":\"" + ID + "\",\"name\":\"Book store\",\"version\":\"2.5\"}");

        Intent result = install();

        assertTrue(result.getBooleanExtra("actionSuccess", false));
        assertEquals(ID, result.getStringExtra("pluginId"));
        assertEquals(2.5, result.getDoubleExtra("pluginVersion", 0), 0.0001);
        assertTrue("the manager lists the new plugin", PluginManager.isInstall(ID));
        assertEquals(2.5, PluginManager.getPluginVersion(ID), 0.0001);
        assertTrue(new File(PluginUtil.getPlugDir(ID) + "pages/index.html").exists());

        resetInstalledList();
        assertNotNull("listed again after a restart", PluginManager.getInstalledPlugin().get(ID));
        assertEquals(2.5, PluginManager.getPluginVersion(ID), 0.0001);

        PluginInstallManager.getInstance().uninstallPluginWithProgress(PluginFactory.createPlugin(ID), downloadInfo(), false);
        long deadline = System.currentTimeMillis() + 20000;
        File dir = new File(PluginUtil.getPlugDir(ID));
        while ((dir.exists() || PluginManager.isInstall(ID)) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(PluginManager.isInstall(ID));
        assertFalse(dir.exists());
        assertFalse(new File(PluginUtil.getZipPath(ID)).exists());
        resetInstalledList();
        assertFalse("gone after a restart too", PluginManager.isInstall(ID));
    }

    @Test
    public void packageWithoutManifestIsRefused() throws Exception {
        writePackage(null);

        Intent result = install();

        assertFalse(result.getBooleanExtra("actionSuccess", true));
        assertFalse(PluginManager.isInstall(ID));
        assertEquals(0, PluginManager.getPluginVersion(ID), 0);
    }
}
