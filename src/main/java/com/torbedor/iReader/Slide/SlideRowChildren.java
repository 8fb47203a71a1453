package com.torbedor.iReader.Slide;

import java.io.Serializable;

/**
 * One entry of a slide row; in the plugin row, one plugin: its name (id), display name, versions,
 * icon, download address and CRC.
 */
public class SlideRowChildren implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mName;
    public String mShowName;
    public String mVersion;
    /**
     * Lowest app version the plugin works with.
     */
    public String mApplyVersion;
    public String mIconURL;
    public String mURL;
    public String mCRC;
}
