package zalverel.chm;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chapter list of a CHM book. It is read from the book's contents file (.hhc), an html list
 * whose nested &lt;ul&gt; give the levels and whose &lt;object type="text/sitemap"&gt; entries give
 * each chapter's "Name" and "Local" page; or the CHM reader fills it from the archive's files.
 */
public class ChmFileReader {

    private static final Pattern TOKEN = Pattern.compile(
            "<\\s*(/?)\\s*(ul|object)\\b[^>]*>|<\\s*param\\s+([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile(
            "(name|value)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

    private final ArrayList<ChapterItem> chapters = new ArrayList<>();

    /** The list, filled by parseHhc or handed to the CHM reader to fill. */
    public ArrayList<ChapterItem> getChapters() {
        return chapters;
    }

    /**
     * Reads the contents file at path in the book's charset and puts its chapters in the list. A
     * file that can't be read leaves the list empty.
     */
    public void parseHhc(String path, String charset) {
        chapters.clear();
        String html;
        try {
            html = readText(path, charset);
        } catch (IOException e) {
            LOG.e(e);
            return;
        }
        int level = -1;
        String name = null;
        String local = null;
        boolean inObject = false;
        Matcher m = TOKEN.matcher(html);
        while (m.find()) {
            boolean closing = m.group(1) != null && m.group(1).length() > 0;
            String tag = m.group(2);
            if (tag != null && tag.equalsIgnoreCase("ul")) {
                level += closing ? -1 : 1;
            } else if (tag != null) {
                if (!closing) {
                    inObject = true;
                    name = null;
                    local = null;
                } else if (inObject) {
                    inObject = false;
                    if (name != null && name.length() > 0) {
                        ChmChapter chapter = new ChmChapter(name, local, Math.max(level, 0));
                        chapter.mLevel = Math.max(level, 0);
                        chapter.mId = chapters.size();
                        chapters.add(chapter);
                    }
                }
            } else if (inObject) {
                String paramName = null;
                String paramValue = null;
                Matcher a = ATTR.matcher(m.group(3));
                while (a.find()) {
                    String value = a.group(3) != null ? a.group(3) : a.group(4) != null ? a.group(4) : a.group(5);
                    if (a.group(1).equalsIgnoreCase("name")) {
                        paramName = value;
                    } else {
                        paramValue = value;
                    }
                }
                if ("Name".equalsIgnoreCase(paramName)) {
                    name = paramValue;
                } else if ("Local".equalsIgnoreCase(paramName)) {
                    local = paramValue;
                }
            }
        }
    }

    /** Drops the chapters when the book closes. */
    public void release() {
        chapters.clear();
    }

    private static String readText(String path, String charset) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            try {
                return out.toString(charset == null || charset.length() == 0 ? "GBK" : charset);
            } catch (java.io.UnsupportedEncodingException e) {
                return out.toString("GBK");
            }
        } finally {
            in.close();
        }
    }
}
