/*
 * Receives a string message; WindowManager2.sendMessage calls it only with non-empty text.
 */
package app.popup;

/**
 * Desc: 消息回调
 */
public interface MessageCallback {
    void onMessage(String data);
}
