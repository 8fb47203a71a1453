package com.torbedor.iReader.bookshelf.rec.bean;

/**
 * A step of the daily reading reward: read progressTo minutes for amount coins.
 */
public class ReadTimeTaskBean {
    public int progressTo;
    public int amount;
    public boolean isReWarded;
}
