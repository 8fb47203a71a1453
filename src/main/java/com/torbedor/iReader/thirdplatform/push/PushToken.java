package com.torbedor.iReader.thirdplatform.push;

/**
 * A device token given by a phone maker's push channel.
 */
public class PushToken {

    public static final String CHANNEL_HONOR = "honor";

    public final String token;
    public final String channel;

    public PushToken(String token) {
        this(token, CHANNEL_HONOR);
    }

    public PushToken(String token, String channel) {
        this.token = token;
        this.channel = channel;
    }
}
