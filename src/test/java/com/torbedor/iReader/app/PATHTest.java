package com.torbedor.iReader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PATHTest {

    @Test
    public void directoriesLieInTheAppsOwnStorageAndExist() {
        Context context = RuntimeEnvironment.getApplication();
        String files = context.getFilesDir().getAbsolutePath() + "/";
        String[] dirs = {PATH.getWorkDir(), PATH.getBookDir(), PATH.getChapDir(), PATH.getFontDir(),
                PATH.getDataBaseDir(), PATH.getLogDir(), PATH.getSerializedEpubBookDir(7)};
        for (String dir : dirs) {
            assertTrue(dir, dir.startsWith(files) && dir.endsWith("/"));
            assertTrue(dir, new File(dir).isDirectory());
        }
        String cache = PATH.getCacheDir();
        assertTrue(cache, cache.startsWith(context.getExternalCacheDir().getAbsolutePath() + "/")
                || cache.startsWith(context.getCacheDir().getAbsolutePath() + "/"));
        assertTrue(PATH.isInternalBook(PATH.getBookDir() + "a.txt"));
        assertFalse(PATH.isInternalBook("/sdcard/Download/a.txt"));
    }

    @Test
    public void aChapterFileNamesItsBookAndChapter() {
        String chap = PATH.getChapPathName(1024, 37);
        assertTrue(chap.startsWith(PATH.getChapDir() + "1024/"));
        assertTrue(PATH.isChapPathName(chap));
        assertEquals(1024, PATH.getBookIDByChapPathName(chap));
        assertEquals(37, PATH.getChapIDByChapPathName(chap));

        assertFalse(PATH.isChapPathName(PATH.getChapListPathName_New(1024)));
        assertEquals(-1, PATH.getChapIDByChapPathName("/sdcard/my_book_1.chp"));
    }
}
