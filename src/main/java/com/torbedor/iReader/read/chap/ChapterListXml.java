package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.tools.LOG;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a book's chapter list file (PATH.getChapListPathName_New): a root element with the list's
 * versions ("ver" local, "sver" server), its state ("pvs") and whether the book is finished
 * ("over"), and one "chap" element per chapter with its index, name and further attributes.
 */
abstract class ChapterListXml extends DefaultHandler {

    public int mLocalChapListVersion;
    public int mServerChapListVersion;
    public int mChapListPvs;
    public boolean mCompleted;
    public final ArrayList<ChapterItem> mChapters = new ArrayList<ChapterItem>();

    /** Makes the item of one chapter element. */
    abstract ChapterItem createItem(Attributes attrs);

    /** Reads the file again; false when it is missing or broken. */
    boolean read(String path) {
        mChapters.clear();
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(in), this);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        String name = localName == null || localName.length() == 0 ? qName : localName;
        if ("chap".equals(name)) {
            mChapters.add(createItem(attrs));
        } else if (mChapters.isEmpty() && attrs.getValue("ver") != null) {
            mLocalChapListVersion = intOf(attrs, "ver", 0);
            mServerChapListVersion = intOf(attrs, "sver", 0);
            mChapListPvs = intOf(attrs, "pvs", 0);
            mCompleted = intOf(attrs, "over", 0) == 1;
        }
    }

    static int intOf(Attributes attrs, String name, int def) {
        String v = attrs.getValue(name);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String strOf(Attributes attrs, String name) {
        String v = attrs.getValue(name);
        return v == null ? "" : v;
    }
}
