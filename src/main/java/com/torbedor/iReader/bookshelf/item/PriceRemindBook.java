package com.torbedor.iReader.bookshelf.item;

/**
 * A book of the shelf whose price dropped, as the price reminder lists it.
 */
public class PriceRemindBook implements Comparable<PriceRemindBook> {
    public int bookId;
    public String bookName;
    public int bookType;
    public String author;
    public String pic;
    public String url;
    public float price;
    public int feeUnit;
    public boolean isAsset;
    public String buyStr;
    public String readStr;
    /**
     * How much cheaper it is than when it went on the shelf; -1 when it is not any more.
     */
    public float remindPrice;
    public long add2ShelfTime;
    public boolean showRemindTag;

    /** Natural order of the reminder lists: the biggest price drop first, equal drops by book id. */
    @Override
    public int compareTo(PriceRemindBook other) {
        int byDrop = Float.compare(other.remindPrice, remindPrice);
        return byDrop != 0 ? byDrop : Integer.compare(bookId, other.bookId);
    }
}
