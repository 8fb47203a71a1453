// Stand-in for the Alipay share SDK (com.alipay.share.sdk), which no public registry serves:
// the api it creates reports that Alipay is not installed, so nothing can be shared to it.
package com.alipay.share.sdk.openapi;

import android.content.Context;

public class APAPIFactory {

    public static IAPApi createZFBApi(Context context, String appId, boolean checkSignature) {
        return new IAPApi() {
            @Override
            public boolean isZFBAppInstalled() {
                return false;
            }

            @Override
            public boolean isZFBSupportAPI() {
                return false;
            }
        };
    }
}
