/*
 * Contract for a timer that can be started, stopped and queried, with four single-bit flags and
 * their union.
 */
package action;

/**
 * 定时器控制接口，主要包括定时器开始，停止等方法
 */
public interface TimerControl {
    int FLAG_VALUE_1 = 1;
    int FLAG_VALUE_2 = 2;
    int FLAG_VALUE_4 = 4;
    int FLAG_VALUE_8 = 8;
    /**
     * The union of all four bits: 1|2|4|8 = 15.
     */
    int FLAG_VALUE_15 = FLAG_VALUE_1 | FLAG_VALUE_2 | FLAG_VALUE_4 | FLAG_VALUE_8;

    /**
     * 设置计时器的状态
     */
    void setState(int state);

    /**
     * 计时器状态
     */
    boolean isRunning();

    /**
     * 定时器开始
     */
    void start();

    /**
     * 定时器停止
     */
    void stop();
}
