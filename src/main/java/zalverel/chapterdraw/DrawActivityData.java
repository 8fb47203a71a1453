/*
 * Plain data holders that fastjson fills from the server's coin-draw response. They hold a list of
 * title and url tags, plus a reading-activity block with chapter progress, the activity id, the
 * coin amount, two draw flags and two lists pairing chapters with coins. Fields are public and
 * also have plain getters and setters. No checks or defaults apply beyond Java's zero, false and
 * null, so any list or nested object is null when the JSON leaves it out.
 */
package zalverel.chapterdraw;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * 领取金币类
 */
public class DrawActivityData {

    /**
     * Mapped from the JSON key tag, singular, although the field is a list.
     */
    @JSONField(name = "tag")
    public ArrayList<DrawTag> tags;

    /**
     * 阅读X章领取金币
     **/
    @JSONField(name = "chapterActInfo")
    public ChapterActInfo chapterActInfo;

    public void setChapterActInfo(ChapterActInfo chapterActInfo) {
        this.chapterActInfo = chapterActInfo;
    }

    public ChapterActInfo getChapterActInfo() {
        return chapterActInfo;
    }

    public ArrayList<DrawTag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<DrawTag> tags) {
        this.tags = tags;
    }

    /**
     * Reading-reward state, used both as part of the controller's reward data and as the parsed
     * body of a gift response. DrawAfterLoginTask requests a gift only when actId is non-empty.
     * ShowDrawResultTask checks drawAmount on the response and chapterGifts on the controller's
     * copy.
     */
    public static class ChapterActInfo {

        /**
         * 当前阅读章节
         **/
        @JSONField(name = "readChapter")
        public int readChapter;

        /**
         * 可领取阅读章节
         **/
        @JSONField(name = "receivedChapter")
        public int receivedChapter;

        /**
         * 可领取的阅读奖励领取活动ID
         **/
        @JSONField(name = "actId")
        public String actId;

        /**
         * 可领取的阅读奖励可领取的金币数量
         **/
        @JSONField(name = "drawAmount")
        public int drawAmount;

        /**
         * 阅读章节活动描述
         **/
        @JSONField(name = "desc")
        public String desc;

        /**
         * 能不能领取当前书籍的金币
         **/
        @JSONField(name = "canThisBookDraw")
        public boolean canThisBookDraw;

        /**
         * 能不能领取全部书籍的金币
         **/
        @JSONField(name = "canAllBookDraw")
        public boolean canAllBookDraw;

        /**
         * 章节赠送列表
         **/
        @JSONField(name = "drawChapterList")
        public ArrayList<ChapterDrawItem> drawChapterList;

        /**
         * 章节赠送金币礼物列表
         **/
        @JSONField(name = "chapterGifts")
        public ArrayList<ChapterDrawItem> chapterGifts;


        public void setReceivedChapter(int receivedChapter) {
            this.receivedChapter = receivedChapter;
        }

        public void setCanThisBookDraw(boolean canThisBookDraw) {
            this.canThisBookDraw = canThisBookDraw;
        }

        public String getDesc() {
            return desc;
        }

        public void setDrawAmount(int drawAmount) {
            this.drawAmount = drawAmount;
        }

        public boolean isCanThisBookDraw() {
            return canThisBookDraw;
        }

        public boolean isCanAllBookDraw() {
            return canAllBookDraw;
        }

        public void setActId(String actId) {
            this.actId = actId;
        }

        public int getReadChapter() {
            return readChapter;
        }

        public String getActId() {
            return actId;
        }

        public int getReceivedChapter() {
            return receivedChapter;
        }

        public void setCanAllBookDraw(boolean canAllBookDraw) {
            this.canAllBookDraw = canAllBookDraw;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        /**
         * Returns the field's own list reference, not a copy, so changes to it show through here;
         * ShowDrawResultTask checks it for null and for size above zero.
         */
        public ArrayList<ChapterDrawItem> getChapterGifts() {
            return chapterGifts;
        }

        public void setReadChapter(int readChapter) {
            this.readChapter = readChapter;
        }

        /**
         * Zero both when the server grants no coins and when the key is missing;
         * ShowDrawResultTask treats both as nothing to show.
         */
        public int getDrawAmount() {
            return drawAmount;
        }

        public void setChapterGifts(ArrayList<ChapterDrawItem> chapterGifts) {
            this.chapterGifts = chapterGifts;
        }

        public void setDrawChapterList(ArrayList<ChapterDrawItem> list) {
            this.drawChapterList = list;
        }

        public ArrayList<ChapterDrawItem> getDrawChapterList() {
            return drawChapterList;
        }
    }

    /**
     * A tag with a display title and a link; both stay null if absent from the JSON.
     */
    public static class DrawTag {

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "url")
        public String url;

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }

        public String getUrl() {
            return this.url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * 章节及金币
     **/
    public static class ChapterDrawItem {
        /**
         * Pairs a chapter number with a coin amount; each defaults to 0 when its key is absent.
         */
        @JSONField(name = "chapter")
        public int chapter;
        @JSONField(name = "amount")
        public int amount;

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public int getAmount() {
            return amount;
        }

        public int getChapter() {
            return chapter;
        }

        public void setChapter(int chapter) {
            this.chapter = chapter;
        }
    }
}
