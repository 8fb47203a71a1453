package com.torbedor.iReader.wifi.liteserver;

/**
 * Answer of a wifi-transfer action, sent to the browser as JSON: code (0 success), message and
 * the data.
 */
public class ActionResponse {

    public int code;
    public String msg;
    public Object body;
}
