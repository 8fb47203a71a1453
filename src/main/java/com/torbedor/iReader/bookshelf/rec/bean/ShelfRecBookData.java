package com.torbedor.iReader.bookshelf.rec.bean;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.List;

/**
 * A card of the book recommendations over the shelf: one book or several, or a state card
 * (loading 1111, failed 2222, empty 5555).
 * <p>
 * View types of book cards: 1 one book, 2 one book with the sign-in, 3 several books with the
 * sign-in, 4 several books. The sign-in goes with the first card.
 */
public class ShelfRecBookData {

    public static final int TYPE_SINGLE_BOOK_NO_SIGN = 1;
    public static final int TYPE_SINGLE_BOOK = 2;
    public static final int TYPE_MORE_BOOK = 3;
    public static final int TYPE_MORE_BOOK_NO_SIGN = 4;
    public static final int TYPE_LOADING = 1111;
    public static final int TYPE_ERROR = 2222;
    public static final int TYPE_EMPTY = 5555;
    /**
     * The card backgrounds cycle through this many styles.
     */
    public static final int CARD_TYPE_COUNT = 3;

    private int viewType;
    private int recCardType;
    private String recommend;
    private String url;
    private List<BooksBean> books;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getRecCardType() {
        return recCardType;
    }

    /**
     * Sets the card style and, for a book card, its view type from its place in the pager.
     */
    public void setALLType(int position) {
        recCardType = position % CARD_TYPE_COUNT;
        if (viewType == TYPE_LOADING || viewType == TYPE_ERROR || viewType == TYPE_EMPTY) {
            return;
        }
        boolean several = books != null && books.size() > 1;
        boolean first = position == 0;
        if (several) {
            viewType = first ? TYPE_MORE_BOOK : TYPE_MORE_BOOK_NO_SIGN;
        } else {
            viewType = first ? TYPE_SINGLE_BOOK : TYPE_SINGLE_BOOK_NO_SIGN;
        }
    }

    public String getRecommend() {
        return recommend;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<BooksBean> getBooks() {
        return books;
    }

    public void setBooks(List<BooksBean> books) {
        this.books = books;
    }

    /**
     * A recommended book as the server lists it.
     */
    public static class BooksBean {
        private int id;
        private String name;
        private String author;
        private String picUrl;
        private String url;
        private String readUrl;
        private String recommend;
        private String desc;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public void setPicUrl(String picUrl) {
            this.picUrl = picUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getReadUrl() {
            return readUrl;
        }

        public void setReadUrl(String readUrl) {
            this.readUrl = readUrl;
        }

        public String getRecommend() {
            return recommend;
        }

        public void setRecommend(String recommend) {
            this.recommend = recommend;
        }

        /**
         * A line about the book, as the shelf's scrolling push text shows it.
         */
        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        /**
         * Opens the book to read (its read address, or its page when it has none).
         */
        public void parseBookENC() {
            String target = TextUtils.isEmpty(readUrl) ? url : readUrl;
            if (!TextUtils.isEmpty(target) && APP.getCurrActivity() != null) {
                PluginRely.startActivityOrFragment(APP.getCurrActivity(), target, null);
            }
        }

        /**
         * A card with this book alone.
         */
        public ShelfRecBookData toShelfRecBookData() {
            ShelfRecBookData data = new ShelfRecBookData();
            List<BooksBean> list = new ArrayList<>();
            list.add(this);
            data.setBooks(list);
            data.setRecommend(recommend);
            data.setUrl(url);
            data.setViewType(TYPE_SINGLE_BOOK_NO_SIGN);
            return data;
        }
    }
}
