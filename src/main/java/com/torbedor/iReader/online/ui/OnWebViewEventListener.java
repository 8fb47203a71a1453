package com.torbedor.iReader.online.ui;

/**
 * Events of a CustomWebView: 0 the page failed, 1 a page started, 3 a page finished, 4 the
 * title came (data: the title), 5 loading was stopped, 6 a page loaded without error, 7 the
 * progress changed (data: 0-100), 8 a load was asked for.
 */
public interface OnWebViewEventListener {

    int EVENT_ERROR = 0;
    int EVENT_PAGE_STARTED = 1;
    int EVENT_PAGE_FINISHED = 3;
    int EVENT_TITLE = 4;
    int EVENT_STOPPED = 5;
    int EVENT_LOADED = 6;
    int EVENT_PROGRESS = 7;
    int EVENT_LOAD_REQUESTED = 8;

    void onWebViewEvent(CustomWebView view, int type, Object data);
}
