package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/**
 * What a chapter costs and how it is paid.
 */
public class ChargingInfo implements Serializable {
    public float price;
    public int feeType;
    public String orderUrl;
    public String discountInfo;
    /**
     * How many following chapters may be downloaded ahead.
     */
    public int nextCacheMaxNum;
}
