/*
 * Holds the parsed gift response tree that parseGiftResponse fills with fastjson, mapping JSON
 * keys to fields through each JSONField name. Keys absent from the JSON leave fields at null or 0.
 * cacheResponseImages reads body.receivedGifts and body.giftBox.authorInfos to warm the image
 * cache, while an AuthorInfo and AuthorRankTag feed buildChapterPatch.
 */
package zalverel.gift;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class GiftResponse {
    @JSONField(name = "code")
    public int code;
    @JSONField(name = "msg")
    public String msg;
    @JSONField(name = "body")
    public GiftBody body;

    public static class GiftBody {
        @JSONField(name = "styleType")
        public int styleType;
        @JSONField(name = "tip")
        public String tip;

        @JSONField(name = "giftBox")
        public AuthorSection giftBox;
        /**
         * The JSON key is the singular "receivedGift", but it holds a list.
         */
        @JSONField(name = "receivedGift")
        public List<ReceivedGift> receivedGifts;
        @JSONField(name = "textResponse")
        public List<TextResponse> textResponses;

        @JSONField(name = "audioResponse")
        public List<AudioResponse> audioResponses;
    }

    public static class AuthorSection {
        @JSONField(name = "lineSwitch")
        public int lineSwitch;
        @JSONField(name = "giftSwitch")
        public int giftSwitch;
        @JSONField(name = "sendGiftTitle")
        public String sendGiftTitle;
        /**
         * The JSON key is the singular "authorInfo"; cacheResponseImages needs this list to be
         * non-null before it caches anything.
         */
        @JSONField(name = "authorInfo")
        public List<AuthorInfo> authorInfos;
        @JSONField(name = "authorRankTag")
        public AuthorRankTag authorRankTag;
    }

    public static class AuthorInfo {
        @JSONField(name = "authorIcon")
        public String authorIcon;
        /**
         * This key is snake case, unlike its siblings in this class.
         */
        @JSONField(name = "author_name")
        public String authorName;
        /**
         * buildChapterPatch uses this value as the id of the rendered patch.
         */
        @JSONField(name = "authorId")
        public String authorId;
        @JSONField(name = "authorUrl")
        public String authorUrl;
    }

    /**
     * This tag is passed with the author URL to LannoRiaHelper.applyAuthorStyle.
     */
    public static class AuthorRankTag {
        @JSONField(name = "rank")
        public int rank;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "url")
        public String url;
        @JSONField(name = "style")
        public String style;
    }

    public static class ReceivedGift {
        /**
         * These keys are snake case, unlike the body and section classes above.
         */
        @JSONField(name = "gift_id")
        public int giftId;
        @JSONField(name = "gift_name")
        public String giftName;
        @JSONField(name = "image")
        public String image;
        @JSONField(name = "arc")
        public int arc;
        @JSONField(name = "default_comment")
        public String defaultComment;
        @JSONField(name = "comment_style")
        public int commentStyle;
        @JSONField(name = "user_nick")
        public String userNick;
        @JSONField(name = "user_name")
        public String userName;
    }

    public static class TextResponse {
        @JSONField(name = "id")
        public int textId;
        @JSONField(name = "type")
        public String type;
        @JSONField(name = "content")
        public String content;
        @JSONField(name = "pic")
        public String picUrl;
    }
    public static class AudioResponse {
        @JSONField(name = "id")
        public int audioId;
        @JSONField(name = "audio")
        public String audioUrl;
        @JSONField(name = "pic")
        public String picUrl;
        @JSONField(name = "duration")
        public int duration;
        @JSONField(name = "type")
        public String type;
    }



}
