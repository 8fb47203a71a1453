package com.torbedor.iReader.module.idriver.net.bean;

/**
 * Data of the file event of a download.
 */
public class DATA_ON_FILE {
    public String lastModified;
    public String filePathName;
    public int fileSize;
    public int fileWriteLength;
}
