package com.torbedor.iReader.sign;

/**
 * Extra data of a recommended (listening) book card of the bookshelf header.
 */
public class Task20OtherData {

    public String author;
    public String category;
    public int listenBookId;
}
