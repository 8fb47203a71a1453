package com.torbedor.iReader.read.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.Util;

import app.reader.PageLayoutSettings;
import app.reader.ThemeConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfigMgrTest {

    @Before
    public void freshSettings() {
        // The singleton outlives a test; each test reads the new app's settings.
        ConfigMgr.instance = null;
    }

    @Test
    public void nightModeSwitchesThemeTellsTheScreensAndIsKept() {
        ConfigChanger changer = new ConfigChanger();
        changer.themeTo(ThemeConstants.BG_2);
        final int[] heard = {0};
        GlobalObserver.NightChangeObserver observer = new GlobalObserver.NightChangeObserver() {
            @Override
            public void onNightChanged() {
                heard[0]++;
            }
        };
        GlobalObserver.getInstance().registerNightChangeObserver(observer);
        try {
            changer.enableNightMode(true, false);
            assertEquals(1, heard[0]);
            ConfigMgr reloaded = new ConfigMgr();
            assertTrue(reloaded.getGeneralConfig().mEnableNight);
            assertTrue(reloaded.getReadConfig().isNightMode());

            // No change, no news.
            changer.enableNightMode(true, false);
            assertEquals(1, heard[0]);

            changer.enableNightMode(false, false);
            assertEquals(2, heard[0]);
            reloaded = new ConfigMgr();
            assertFalse(reloaded.getGeneralConfig().mEnableNight);
            assertEquals(ThemeConstants.BG_2, reloaded.getReadConfig().mUseTheme);
        } finally {
            GlobalObserver.getInstance().unRegisterNightChangeObserver(observer);
        }
    }

    @Test
    public void readerSettingsAreKeptAndTheFontSizeStaysInBounds() {
        ConfigChanger changer = new ConfigChanger();
        int max = Util.inToPixel(APP.getAppContext(), ConfigChanger.SIZE_MAX_INCH);
        changer.sizeTo(max - 1);
        changer.sizeIn();
        changer.fontFamilyTo("楷体", 0);
        changer.enableTwoPage(true);

        Config_Read read = new ConfigMgr().getReadConfig();
        assertEquals(max, read.mFontSize);
        assertEquals("楷体", read.mFontFamily);
        assertTrue((read.getEnableFlag() & Config_Read.FLAG_TWO_PAGE) != 0);
    }

    @Test
    public void settingsBackupRestoresTheSavedValues() throws Exception {
        ConfigMgr mgr = ConfigMgr.getInstance();
        mgr.getReadConfig().changeFontFamilyTo("宋体");
        mgr.getGeneralConfig().changeAppLockSwitch(true);
        // Settings reach their files in the background, as when a screen pauses.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        String zip = PATH.getBackupDir() + "settings.zip";
        assertTrue(mgr.saveToZipFile(zip));

        mgr.getReadConfig().changeFontFamilyTo("黑体");
        mgr.getGeneralConfig().changeAppLockSwitch(false);
        assertTrue(mgr.restoreFromZipFile(zip));

        assertEquals("宋体", mgr.getReadConfig().mFontFamily);
        assertTrue(mgr.getGeneralConfig().mEnableAppLock);
        assertEquals("宋体", new ConfigMgr().getReadConfig().mFontFamily);
        assertFalse(mgr.restoreFromZipFile(PATH.getBackupDir() + "missing.zip"));
    }

    @Test
    public void aNewReadersPageHasTheLayoutsBottomPadding() {
        // Nothing is stored yet, so the one-page layout falls back to its screen-size defaults.
        int bottom = new ConfigMgr().getReadConfig().buildRenderConfig().paddingBottom;
        assertEquals(Util.inToPixel(APP.getAppContext(), PageLayoutSettings.defaultPaddingBottom), bottom);
    }
}
