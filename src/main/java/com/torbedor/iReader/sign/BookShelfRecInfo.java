package com.torbedor.iReader.sign;

/**
 * A card of the bookshelf header that points somewhere (an activity, or a live streamer): picture,
 * title, subtitle, tag, address; for a streamer its state, id, room and series.
 */
public class BookShelfRecInfo {

    public String pic;
    public String title;
    public String subTitle;
    public String tag;
    public String url;
    /**
     * "living" while the streamer is live.
     */
    public String status;
    public String streamerId;
    public String roomId;
    public String series;
}
