/*
 * A countdown listener: a ready signal, then ticks carrying the remaining milliseconds.
 */
package app.tws.callback;

/**
 * 定时器倒计时回调：就绪、滴答
 */
public interface TtsTimeListener {
    void onReady();

    void onTick(long remainingMs);
}
