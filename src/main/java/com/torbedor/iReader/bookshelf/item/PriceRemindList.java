package com.torbedor.iReader.bookshelf.item;

import java.util.List;

/**
 * The server's list of shelf books whose price dropped, with its message.
 */
public class PriceRemindList {
    public String msg;
    public List<PriceRemindBook> bookLists;
}
