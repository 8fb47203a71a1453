package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/**
 * The pay page of a chapter: price, balance and its buttons.
 */
public class FeePreInfo implements Serializable {
    public String mPrice;
    public String mAmount;
    public String mCouponDesc;
    public boolean mAutoBuySwitch;
    public FeeButton[] mFeeButtons;
    public FeeButton mAdInfo;
    public FeeButton mRechargeInfo;
}
