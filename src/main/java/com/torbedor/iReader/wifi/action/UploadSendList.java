/*
 * Accepts the list of files a client is about to send. handle reads the request body as a JSON
 * array of strings and broadcasts it with the sender's address on the main thread, replying with
 * the success code once parsing succeeds.
 */
package com.torbedor.iReader.wifi.action;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;

import app.httpserver.HttpExchange;

import java.util.ArrayList;

/**
 * 传书列表
 */

public class UploadSendList extends AbsAction {

    public static final String TAG = "UploadSendList";

    /**
     * Posting to the main looper runs the ACTION_WIFI_RECEIVE_FILELIST broadcast on the UI thread
     * instead of the request thread.
     */
    private void broadcastFileList(final String device, final ArrayList<String> list) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILELIST");
                intent.putExtra("device", device);
                intent.putStringArrayListExtra("list", list);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    @Override
    public ActionResponse handle(String target, HttpExchange exchange) throws Exception {
        long l = System.currentTimeMillis();
        // The read time is logged; a body that is not a JSON array makes parsing throw out of
        // handle before any broadcast.
        String s = exchange.getResponse().readString();
        LOG.I(TAG, "read " + (System.currentTimeMillis() - l));
        broadcastFileList(exchange.getSocket().getInetAddress().toString(), (ArrayList<String>) JSON.parseArray(s, String.class));

        ActionResponse actionResponse = new ActionResponse();
        actionResponse.code = successCode;
        actionResponse.msg = successMessage;
        return actionResponse;
    }
}
