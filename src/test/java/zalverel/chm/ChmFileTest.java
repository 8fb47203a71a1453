package zalverel.chm;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * A folder of a CHM file listed by its name, as the file's directory gives its entries.
 */
public class ChmFileTest {

    /** One directory entry as stored in the file: name length, name, section, offset, length. */
    private static ChmEntry entry(String path) throws Exception {
        return entry(path, 0, 0);
    }

    private static ChmEntry entry(String path, int offset, int length) throws Exception {
        byte[] name = path.getBytes("UTF-8");
        byte[] data = new byte[name.length + 4];
        data[0] = (byte) name.length;
        System.arraycopy(name, 0, data, 1, name.length);
        data[name.length + 2] = (byte) offset;
        data[name.length + 3] = (byte) length;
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

    @Test
    public void pageInSubfolderWritesItsOwnContent() throws Exception {
        File data = File.createTempFile("book", ".chm");
        Files.write(data.toPath(), "rootsub!".getBytes("UTF-8"));
        ChmFile chm = new ChmFile();
        chm.init(data.getPath(), "");
        chm.file = new RandomAccessFile(data, "r");
        chm.directoryEntries.add(entry("/index.html", 0, 4));
        chm.directoryEntries.add(entry("/sub/index.html", 4, 4));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chm.writeEntryByPath(out, "/sub/index.html");
        chm.file.close();
        data.delete();
        assertEquals("sub!", out.toString("UTF-8"));
    }
}
