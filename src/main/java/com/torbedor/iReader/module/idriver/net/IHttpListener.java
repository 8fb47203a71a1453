package com.torbedor.iReader.module.idriver.net;

/**
 * Events of a request made through INetBinder. The data of event 7 is a DATA_ON_FILE, of 4 a
 * DATA_ON_RECV, of 11 a DATA_ON_ERR_STATUS; other events pass the channel's data.
 */
public interface IHttpListener {

    void onHttpEvent(int event, Object data);
}
