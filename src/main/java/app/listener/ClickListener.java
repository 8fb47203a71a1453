/*
 * Callback for a click or long click at an integer position.
 */
package app.listener;

/**
 * 较粗粒度的事件监听
 */
public interface ClickListener {

    void onClick(int position);

    void onLongClick(int position);

}
