package com.torbedor.iReader.online.ui.booklist.detail.model;

import android.graphics.Color;

import java.io.Serializable;
import java.util.List;

/**
 * A book list as its detail page gets it from the server: the list, its maker and its books.
 */
public class BookListDetailModel implements Serializable {

    public Info info;
    public User user;
    public List<Book> books;

    public static class Info implements Serializable {
        public String id;
        public String name;
        public String desc;
        public String updateTime;
        /**
         * "check" while the list is being reviewed.
         */
        public String status;
        /**
         * "public" when others may see it.
         */
        public String isPublic;
        /**
         * The user may still add it to the favourites.
         */
        public boolean canCollect;
        public String collectNum;
        /**
         * The share command (JSON with a "Data" object).
         */
        public String shareAction;
    }

    public static class User implements Serializable {
        public String userName;
        public String nickName;
        public String avatar;
        public String homepage;
    }

    public static class Book implements Serializable {
        /**
         * Background of the "独家" and "首发" tags.
         */
        public static int tagColor = Color.parseColor("#ffe8554d");
        /**
         * Background of the "上新" tag, and of any other tag.
         */
        public static int contentColor = Color.parseColor("#ff4a90e2");
        public static int priceColor = Color.parseColor("#fff5a623");

        public String id;
        public String name;
        public String author;
        public String cover;
        public String url;
        public String description;
        public String category;
        public String tag;
        public String bookRating;
        public String recommend;
        /**
         * Counts of the likes and dislikes, and whether the user may still give one.
         */
        public String like;
        public String dislike;
        public boolean likable = true;
        public boolean dislikeable = true;
        /**
         * State of the page: the description is opened, the like is to be animated, the book's
         * showing was reported.
         */
        public boolean expanded;
        public boolean pendingLikeAnimate;
        public boolean isAddShowEvent;
    }
}
