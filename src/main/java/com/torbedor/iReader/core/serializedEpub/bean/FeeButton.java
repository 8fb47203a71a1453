package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/**
 * A button of the chapter's pay page.
 */
public class FeeButton implements Serializable {
    public String mName;
    public String mDesc;
    public String mType;
    public String mUrl;
    /**
     * The button is shown highlighted.
     */
    public boolean isLight;
}
