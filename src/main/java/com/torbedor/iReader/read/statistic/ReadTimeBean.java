package com.torbedor.iReader.read.statistic;

/**
 * Reading time in seconds: what the server has for today and in all, what this device counted
 * since the server's figures, and the current session.
 */
public class ReadTimeBean {

    public int serverTodayTime;
    public int serverTotalTime;
    public int localReadTime;
    public int sessionReadTime;

    public ReadTimeBean(int serverTodayTime, int serverTotalTime, int localReadTime, int sessionReadTime) {
        this.serverTodayTime = serverTodayTime;
        this.serverTotalTime = serverTotalTime;
        this.localReadTime = localReadTime;
        this.sessionReadTime = sessionReadTime;
    }

    /** Today's time as the server knows it (0 while not known). */
    public int getTodayReadTime() {
        return Math.max(serverTodayTime, 0);
    }

    public int getTotalReadTime() {
        return Math.max(serverTotalTime, 0);
    }

    /** Time read on this device that the server does not have yet. */
    public int getCurReadTime() {
        return localReadTime;
    }

    public int getSessionReadTime() {
        return sessionReadTime;
    }
}
