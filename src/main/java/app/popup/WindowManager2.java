/*
 * Process-wide singleton that tracks shown CommonWindow popups by integer key and relays strings,
 * messages, HTML and actions to one registered listener of each kind. Adding shows a window only
 * for a new key, and removing dismisses only when the key is present. Each relay method drops null
 * or empty text and does nothing while its listener is unset.
 */
package app.popup;

import android.text.TextUtils;

import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;

import java.util.LinkedHashMap;

/**
 * Desc: popup 管理
 */
public class WindowManager2 {

    /**
     * Insertion-ordered; a key maps to at most one window, and a null window can be stored without
     * being shown.
     */
    public LinkedHashMap<Integer, CommonWindow> windows = new LinkedHashMap<>();

    public void addWindow(int key, CommonWindow window) {
        // A duplicate key is ignored, so the existing window stays and the new one is neither
        // stored nor shown.
        if (windows.containsKey(key)) return;
        windows.put(key, window);
        if (window != null) {
            window.show();
        }
    }

    public void removeWindow(int key, CommonWindow window) {
        if (!windows.containsKey(key)) return;
        windows.remove(key);
        // The window argument, not the one stored under the key, is the one dismissed.
        window.dismiss();
    }

    public boolean isEmpty() {
        return windows.size() == 0;
    }


    /**
     * Each slot holds a single listener; a later setter call replaces the earlier one.
     */
    public StringCallback stringCallback;
    public ActionListener actionListener;
    public MessageCallback messageCallback;
    public HtmlCallback htmlCallback;


    public void setStringCallback(StringCallback stringCallback) {
        this.stringCallback = stringCallback;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setMessageCallback(MessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    public void setHtmlCallback(HtmlCallback htmlCallback) {
        this.htmlCallback = htmlCallback;
    }

    public void sendString(String data) {
        if (stringCallback != null && !TextUtils.isEmpty(data)) {
            stringCallback.onResult(data);
        }
    }

    public void sendMessage(String data) {
        if (messageCallback != null && !TextUtils.isEmpty(data)) {
            messageCallback.onMessage(data);
        }
    }

    public void loadHtml(String html){
        if (htmlCallback != null && !TextUtils.isEmpty(html)) {
            htmlCallback.onHtml(html);
        }
    }

    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;

    public void dispatchAction(int type, String text) {
        if (actionListener != null && !TextUtils.isEmpty(text)) {
            // Type 1 or 2 is forwarded unchanged; any other value, such as TYPE_THREE or
            // TYPE_FOUR, is dropped.
            switch (type) {
                case ActionListener.TYPE_PRIMARY:
                    actionListener.onAction(text, ActionListener.TYPE_PRIMARY);
                    break;
                case ActionListener.TYPE_SECONDARY:
                    actionListener.onAction(text, ActionListener.TYPE_SECONDARY);
                    break;
            }
        }
    }




    public static WindowManager2 instance;

    /**
     * Creates the shared instance lazily under a class lock, re-checking null inside so concurrent
     * first calls build only one.
     */
    public static WindowManager2 getInstance() {
        if (instance == null) {
            synchronized (WindowManager2.class) {
                if (instance == null) {
                    instance = new WindowManager2();
                }
            }
        }
        return instance;
    }
}
