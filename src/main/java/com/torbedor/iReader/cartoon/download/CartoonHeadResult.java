/*
 * Bundles a fee type with a head task and a paint head so they can be passed together as one
 * serializable result.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.cartoon.CartoonPaintHead;

import zalverel.cartoon.CartoonHeadLoader;

import java.io.Serializable;

public class CartoonHeadResult implements Serializable {
    public CartoonPaintHead mHead;
    public CartoonHeadLoader.HeadTask mHeader;
    public int mFeeType;
    
    public CartoonHeadResult(int feeType,CartoonHeadLoader.HeadTask header,CartoonPaintHead head){
        mFeeType=feeType;
        mHead=head;
        mHeader=header;
    }
}
