package com.torbedor.iReader.globalDialog.bean;

import java.util.HashSet;

/**
 * A pop-up or floating entry the server asks to show (parsed with fastjson): the pages it shows
 * on (pageLocation, comma separated), the time it is valid (seconds), its picture, where a tap
 * goes and the addresses its exposure and click are reported to.
 */
public class GlobalDialogBean {

    public int id;
    public String actId;
    /**
     * 1 shows it once.
     */
    public int showType;
    /**
     * On which networks it is shown.
     */
    public int internetType;
    public long startTime;
    public long endTime;
    public String picUrl;
    public String jumpUrl;
    public String deepLink;
    public String pageLocation = "";
    public String reportUrl;
    public String clickUrl;
    public String miaozhenExposeUrl;
    public String miaozhenClickUrl;

    /**
     * The pages (by name) its exposure was reported on.
     */
    private final HashSet<String> exposedPages = new HashSet<>();

    public boolean isExposed(String page) {
        return exposedPages.contains(page);
    }

    public void setExposed(String page) {
        exposedPages.add(page);
    }
}
