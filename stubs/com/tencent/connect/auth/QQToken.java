// Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which no public registry serves:
// the token a Tencent instance holds.
package com.tencent.connect.auth;

public class QQToken {

    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
