/*
 * Base for Wi-Fi transfer request handlers: each subclass turns a target and HTTP exchange into an
 * ActionResponse, reusing the shared success code and message.
 */
package com.torbedor.iReader.wifi.action;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.wifi.liteserver.ActionResponse;

import app.httpserver.HttpExchange;

public abstract class AbsAction {

    public int successCode = 0;
    public String successMessage = "success";

    public Handler mainHandler;

    public AbsAction() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public abstract ActionResponse handle(String target, HttpExchange exchange) throws Exception;

}
