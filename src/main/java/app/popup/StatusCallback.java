/*
 * Reports an integer status code; four named constants with values 1 to 4 are declared.
 */
package app.popup;

/**
 * Desc: 状态回调
 */
public interface StatusCallback {
    int STATUS_ONE = 1;
    int STATUS_TWO = 2;
    int STATUS_THREE = 3;
    int STATUS_FOUR = 4;

    void onStatus(int status);
}
