// Stand-in for the Sina Weibo SDK 4.x auth API (com.sina.weibo.sdk.auth), which no public registry serves
// (Maven Central has only the 11.x SDK, without SsoHandler): the failure handed to the listener.
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {

    private final String errorMessage;

    public WbConnectErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
