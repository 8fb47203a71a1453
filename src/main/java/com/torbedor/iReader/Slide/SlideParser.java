package com.torbedor.iReader.Slide;

import android.util.Xml;

import com.torbedor.iReader.tools.LOG;

import org.xmlpull.v1.XmlPullParser;

import zalverel.slide.SlideChannel;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the slide configuration (from the server, or the copy bundled in the assets):
 * <pre>
 * &lt;slide bannerUrl="..."&gt;
 *   &lt;channel&gt;
 *     &lt;row type="plugin" name="..."&gt;
 *       &lt;item name="..." showName="..." version="..." applyVersion="..." iconUrl="..." url="..." crc="..."/&gt;
 *     &lt;/row&gt;
 *   &lt;/channel&gt;
 * &lt;/slide&gt;
 * </pre>
 */
public class SlideParser {

    private String bannerURL = "";
    private ArrayList<SlideChannel> channels = new ArrayList<>();

    /**
     * Parses the stream; false when it is missing or not a slide configuration. fromAsset tells the
     * bundled copy.
     */
    public boolean onParser(InputStream is, boolean fromAsset) {
        if (is == null) {
            return false;
        }
        ArrayList<SlideChannel> result = new ArrayList<>();
        String banner = "";
        boolean found = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            SlideChannel channel = null;
            SlideRow row = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("slide".equalsIgnoreCase(tag)) {
                        found = true;
                        banner = attr(parser, "bannerUrl");
                    } else if ("channel".equalsIgnoreCase(tag)) {
                        channel = new SlideChannel();
                        result.add(channel);
                    } else if ("row".equalsIgnoreCase(tag) && channel != null) {
                        row = new SlideRow();
                        row.mType = attr(parser, "type");
                        row.mName = attr(parser, "name");
                        channel.addRow(row);
                    } else if ("item".equalsIgnoreCase(tag) && row != null) {
                        SlideRowChildren child = new SlideRowChildren();
                        child.mName = attr(parser, "name");
                        child.mShowName = attr(parser, "showName");
                        child.mVersion = attr(parser, "version");
                        child.mApplyVersion = attr(parser, "applyVersion");
                        child.mIconURL = attr(parser, "iconUrl");
                        child.mURL = attr(parser, "url");
                        child.mCRC = attr(parser, "crc");
                        row.mArrayList.add(child);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("row".equalsIgnoreCase(parser.getName())) {
                        row = null;
                    } else if ("channel".equalsIgnoreCase(parser.getName())) {
                        channel = null;
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
        if (!found) {
            return false;
        }
        bannerURL = banner;
        channels = result;
        return true;
    }

    private static String attr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    public String getBannerURL() {
        return bannerURL;
    }

    public ArrayList<SlideChannel> getArrayList() {
        return channels;
    }
}
