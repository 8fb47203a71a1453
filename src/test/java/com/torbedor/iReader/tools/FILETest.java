package com.torbedor.iReader.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.app.PATH;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FILETest {

    private String dir;

    @Before
    public void workDir() {
        dir = PATH.getWorkDir() + "filetest/";
    }

    @Test
    public void writeReadCopyRenameAndDelete() {
        String path = dir + "a/b/note.txt";
        assertTrue(FILE.writePathContent(path, "第一章 hello"));
        assertEquals("第一章 hello", FILE.read(path));

        String copy = dir + "c/copy.txt";
        assertEquals(FILE.getSize(path), FILE.copy(path, copy));
        assertEquals("第一章 hello", FILE.read(copy));

        String moved = dir + "c/moved.txt";
        assertTrue(FILE.rename(copy, moved));
        assertFalse(FILE.isExist(copy));
        assertEquals("第一章 hello", FILE.read(moved));

        assertTrue(FILE.delete(moved));
        assertFalse(FILE.isExist(moved));
    }

    @Test
    public void aMissingFileGivesNothingBack() {
        String missing = dir + "missing.txt";
        assertNull(FILE.read(missing));
        assertNull(FILE.readToByte(missing));
        assertNull(FILE.read(missing, 0, 4));
        assertEquals(-1, FILE.copy(missing, dir + "copy.txt"));
        assertFalse(FILE.isExist(dir + "copy.txt"));
        assertFalse(FILE.delete(missing));
        // A directory where the file should go: the write reports why it failed.
        FILE.createDir(dir + "taken");
        assertFalse(FILE.writeFileReturnError(new byte[]{1}, dir + "taken").isEmpty());
    }

    @Test
    public void readsAPartOfAFile() {
        String path = dir + "bytes.bin";
        FILE.writeFile(new byte[]{0, 0, 1, 2, 3, 4, 5}, path);

        assertArrayEquals(new byte[]{1, 2}, FILE.read(path, 2, 2));
        assertArrayEquals(new byte[]{3, 4, 5}, FILE.read(path, 4, -1));
        assertArrayEquals(new byte[]{4, 5}, FILE.read(path, 5, 10));
        byte[] buffer = new byte[4];
        assertTrue(FILE.readData(path, 3, 3, buffer, 1));
        assertArrayEquals(new byte[]{0, 2, 3, 4}, buffer);
        assertFalse(FILE.readData(path, 6, 3, buffer, 0));
    }

    @Test
    public void deletesADirectoryTreeOrEmptiesIt() {
        FILE.writePathContent(dir + "tree/x.txt", "12345");
        FILE.writePathContent(dir + "tree/sub/y.txt", "123");
        assertEquals(8, FILE.getFileSize(new File(dir + "tree")));

        FILE.deleteFilesInDirectory(dir + "tree");
        assertTrue(FILE.isDirExist(dir + "tree"));
        assertEquals(0, new File(dir + "tree").list().length);

        FILE.writePathContent(dir + "tree/sub/z.txt", "1");
        assertTrue(FILE.deleteDirectory(new File(dir + "tree")));
        assertFalse(FILE.isExist(dir + "tree"));
    }

    @Test
    public void theHighestVersionDirectoryWins() {
        for (String name : new String[]{"3", "12", "7", "notes"}) {
            FILE.createDir(dir + "plugin/" + name);
        }
        assertEquals(12, FILE.getMaxVersion(dir + "plugin/"));
        assertEquals(dir + "plugin/12/", FILE.getMaxVersionDir(dir + "plugin/"));
        String[] below = FILE.getVersionDirBelowMax(dir + "plugin/").toArray(new String[0]);
        Arrays.sort(below);
        assertArrayEquals(new String[]{dir + "plugin/3/", dir + "plugin/7/"}, below);
        assertEquals("", FILE.getMaxVersionDir(dir + "none/"));
    }

    @Test
    public void namesOfAPath() {
        assertEquals("book.tar.gz", FILE.getName("/sdcard/a.b/book.tar.gz"));
        assertEquals("book.tar", FILE.getNameNoPostfix("/sdcard/a.b/book.tar.gz"));
        assertEquals("gz", FILE.getExt("/sdcard/a.b/book.tar.gz"));
        assertEquals("", FILE.getExt("/sdcard/a.b/README"));
        assertEquals(".hidden", FILE.getNameNoPostfix("/sdcard/.hidden"));
        assertEquals("/sdcard/a.b/", FILE.getDirName("/sdcard/a.b/book.tar.gz"));
    }
}
