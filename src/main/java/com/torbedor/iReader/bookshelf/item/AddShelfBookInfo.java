package com.torbedor.iReader.bookshelf.item;

/**
 * The price a book had when it went on the shelf, kept to tell the user when it drops.
 */
public class AddShelfBookInfo {
    public int bookId;
    /**
     * Price when it was put on the shelf, and the price last seen.
     */
    public float price;
    public float curPrice;
    public int feeUnit;
    public boolean isAsset;
    /**
     * When it was put on the shelf, in milliseconds.
     */
    public long time;
    /**
     * The drop may still be shown as a tag on the shelf.
     */
    public boolean isCanShowRemindTag;

    public AddShelfBookInfo() {
    }

    public AddShelfBookInfo(int bookId, float price, int feeUnit, boolean isAsset, long time, float curPrice,
                            boolean isCanShowRemindTag) {
        update(bookId, price, feeUnit, isAsset, time, curPrice, isCanShowRemindTag);
    }

    public void update(int bookId, float price, int feeUnit, boolean isAsset, long time, float curPrice,
                       boolean isCanShowRemindTag) {
        this.bookId = bookId;
        this.price = price;
        this.feeUnit = feeUnit;
        this.isAsset = isAsset;
        this.time = time;
        this.curPrice = curPrice;
        this.isCanShowRemindTag = isCanShowRemindTag;
    }
}
