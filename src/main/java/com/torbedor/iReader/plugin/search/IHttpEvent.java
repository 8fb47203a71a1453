package com.torbedor.iReader.plugin.search;

/**
 * Answer of a request the search plugin made through the program.
 */
public interface IHttpEvent {

    void onHttpEventSuccess(Object result);

    void onHttpEventError(int code, String message);
}
