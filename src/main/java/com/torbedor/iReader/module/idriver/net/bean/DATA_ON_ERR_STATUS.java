package com.torbedor.iReader.module.idriver.net.bean;

/**
 * Data of the error-status event.
 */
public class DATA_ON_ERR_STATUS {
    public int statusCode;
    public String data;
}
