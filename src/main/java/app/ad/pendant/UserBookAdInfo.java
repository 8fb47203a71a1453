/*
 * Shape of the user-and-book ad reply, where key usr maps to user and key book to books. AdManager
 * counts isGroup 1 as group membership and stores chargeBegin only when showAd is 1, the value
 * isShowAd tests.
 */
package app.ad.pendant;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class UserBookAdInfo {

    @JSONField(name = "usr")
    public UserInfo user;
    @JSONField(name = "book")
    public List<BookInfo> books;

    @Override
    public String toString() {
        return "UserAndBookADInfo{" +
                "user=" + user +
                ", book=" + books +
                '}';
    }

    public static class UserInfo {

        @JSONField(name = "isGroup")
        public int group;

        @Override
        public String toString() {
            return "UserInfo{" +
                    "isGroup=" + group +
                    '}';
        }
    }

    public static class BookInfo {

        @JSONField(name = "id")
        public String id;
        @JSONField(name = "showAd")
        public int showAd;
        @JSONField(name = "chargeBegin")
        public int chargeBegin;

        public boolean isShowAd() {
            return 1 == showAd;
        }

        @Override
        public String toString() {
            return "BookInfo{" +
                    "id='" + id + '\'' +
                    ", showAd=" + showAd +
                    ", chargeBegin=" + chargeBegin +
                    '}';
        }
    }
}
