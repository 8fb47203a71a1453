package zalverel.bookupdate;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Counts the chapters of a book's chapter list file (PATH.getChapListPathName_New): one "chap"
 * element per chapter.
 */
public class CacheThread extends DefaultHandler {

    public int chapterCount;

    @Override
    public void startDocument() {
        chapterCount = 0;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName == null || localName.length() == 0 ? qName : localName;
        if ("chap".equals(name)) {
            chapterCount++;
        }
    }
}
