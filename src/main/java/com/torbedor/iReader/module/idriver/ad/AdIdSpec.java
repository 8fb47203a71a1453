package com.torbedor.iReader.module.idriver.ad;

/**
 * An ad id carries its kind in the high byte and an index in the low three bytes, e.g.
 * 0x03000000 | 2 is the third ad of kind 0x03000000 (50331648).
 */
public class AdIdSpec {

    private static final int TYPE_MASK = 0xFF000000;
    private static final int INDEX_MASK = 0x00FFFFFF;

    public static int getAdType(int adId) {
        return adId & TYPE_MASK;
    }

    /**
     * Joins the kind of type (an ad kind or a whole ad id) with index.
     */
    public static int makeAdIdSpec(int type, int index) {
        return (type & TYPE_MASK) | (index & INDEX_MASK);
    }
}
