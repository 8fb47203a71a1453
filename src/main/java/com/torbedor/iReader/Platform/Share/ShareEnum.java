package com.torbedor.iReader.Platform.Share;

/**
 * The places a share request can go. NOTE opens the note card, which then shares as an image;
 * NONE is an unknown channel.
 */
public enum ShareEnum {
    WEIXIN,
    WEIXIN_FRIEND,
    QQ,
    QQ_ZONE,
    WEIBO,
    OTHER,
    NOTE,
    NONE
}
