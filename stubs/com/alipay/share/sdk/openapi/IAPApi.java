// Stand-in for the Alipay share SDK (com.alipay.share.sdk), which no public registry serves:
// it reports that Alipay is not installed.
package com.alipay.share.sdk.openapi;

public interface IAPApi {

    boolean isZFBAppInstalled();

    boolean isZFBSupportAPI();
}
