/*
 * A single-method callback taking no arguments, invoked through onAction.
 */
package zalverel.callback4;

/**
 * 无参数动作回调接口
 */
public interface ActionCallback {
    void onAction();
}
