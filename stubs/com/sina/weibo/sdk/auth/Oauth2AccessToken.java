// Stand-in for the Sina Weibo SDK 4.x auth API (com.sina.weibo.sdk.auth), which no public registry serves
// (Maven Central has only the 11.x SDK, without SsoHandler): the token a successful login gives.
// The stand-in never logs in, so it never makes one.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {

    private final String uid;
    private final String token;
    private final long expiresTime;

    public Oauth2AccessToken(String uid, String token, long expiresTime) {
        this.uid = uid;
        this.token = token;
        this.expiresTime = expiresTime;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }
}
