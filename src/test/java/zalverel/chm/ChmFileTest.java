package zalverel.chm;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import org.junit.Test;

import java.util.ArrayList;

/**
 * A folder of a CHM file listed by its name, as the file's directory gives its entries.
 */
public class ChmFileTest {

    /** One directory entry as stored in the file: name length, name, section, offset, length. */
    private static ChmEntry entry(String path) throws Exception {
        byte[] name = path.getBytes("UTF-8");
        byte[] data = new byte[name.length + 4];
        data[0] = (byte) name.length;
        System.arraycopy(name, 0, data, 1, name.length);
        ChmEntry entry = new ChmEntry();
        entry.readEntry(data, 0, "UTF-8");
        return entry;
    }

    @Test
    public void folderNamedWithoutLeadingSlashListsWholeNames() throws Exception {
        ChmFile chm = new ChmFile();
        chm.init("/sdcard/book.chm", "");
        chm.fileEntries.add(entry("/images/"));
        chm.fileEntries.add(entry("/images/cover.png"));
        chm.fileEntries.add(entry("/images/maps/"));

        ArrayList<ChapterItem> chapters = new ArrayList<>();
        assertEquals(3, chm.listDirectory(chapters, "images"));

        assertEquals("..", chapters.get(0).mName);
        assertEquals("cover.png", chapters.get(1).mName);
        assertEquals("maps", chapters.get(2).mName);
    }
}
