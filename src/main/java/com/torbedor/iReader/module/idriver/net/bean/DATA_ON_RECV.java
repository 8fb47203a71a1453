package com.torbedor.iReader.module.idriver.net.bean;

/**
 * Data of the progress event: bytes expected and bytes received.
 */
public class DATA_ON_RECV {
    public int contentLength;
    public int recvLength;
}
