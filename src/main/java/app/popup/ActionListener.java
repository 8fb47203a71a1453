/*
 * Receives a text together with an action code, either TYPE_PRIMARY or TYPE_SECONDARY.
 */
package app.popup;

/**
 * Desc: 动作监听器
 */
public interface ActionListener {
    int TYPE_PRIMARY = 1;
    int TYPE_SECONDARY = 2;

    void onAction(String text, int action);
}
