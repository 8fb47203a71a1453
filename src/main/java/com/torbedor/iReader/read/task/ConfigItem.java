package com.torbedor.iReader.read.task;

/**
 * A step of the reading task: the coins given once the user has read for the step's time, and the
 * step's status (0 not reached, 1 coins taken, 2 reached and waiting).
 */
public class ConfigItem {

    public int coin;
    public int time;
    public int status;

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
