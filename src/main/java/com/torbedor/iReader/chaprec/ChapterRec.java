package com.torbedor.iReader.chaprec;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * Books recommended at chapter ends (parsed with fastjson): after which chapters they show and
 * the books with their details, tags and links.
 */
public class ChapterRec {

    private LocalBookRecommendBean localBookRecommend;

    public LocalBookRecommendBean getLocalBookRecommend() {
        return localBookRecommend;
    }

    public void setLocalBookRecommend(LocalBookRecommendBean localBookRecommend) {
        this.localBookRecommend = localBookRecommend;
    }

    public static class LocalBookRecommendBean {

        private int bookId;
        /**
         * The recommendation policy, reported with clicks.
         */
        private String recType;
        /**
         * The chapters after which a recommendation is shown.
         */
        private List<Integer> chapterTarget;
        /**
         * After the last target: every interval chapters, up to last chapters before the end.
         */
        private ChapterLastTargetBean chapterLastTarget;
        private int chapterInterval;
        private List<BooksBean> books;

        public int getBookId() {
            return bookId;
        }

        public void setBookId(int bookId) {
            this.bookId = bookId;
        }

        public String getRecType() {
            return recType;
        }

        public void setRecType(String recType) {
            this.recType = recType;
        }

        public List<Integer> getChapterTarget() {
            return chapterTarget;
        }

        public void setChapterTarget(List<Integer> chapterTarget) {
            this.chapterTarget = chapterTarget;
        }

        public ChapterLastTargetBean getChapterLastTarget() {
            return chapterLastTarget;
        }

        public void setChapterLastTarget(ChapterLastTargetBean chapterLastTarget) {
            this.chapterLastTarget = chapterLastTarget;
        }

        public int getChapterInterval() {
            return chapterInterval;
        }

        public void setChapterInterval(int chapterInterval) {
            this.chapterInterval = chapterInterval;
        }

        public List<BooksBean> getBooks() {
            return books;
        }

        public void setBooks(List<BooksBean> books) {
            this.books = books;
        }

        public static class ChapterLastTargetBean {
            public int interval;
            public int last;
        }

        public static class BooksBean {

            private int id;
            private String title;
            private String author;
            private String desc;
            private String status;
            @JSONField(name = "class")
            private String classX;
            private String score;
            private String urlCover;
            private String urlDetail;
            private String urlMore;
            private String url;
            private String recReason;
            private String recReasonId;
            private String urlRecReason;
            private int relationBookId;
            private int parentBookId;
            private boolean addShelf;
            private List<TagsBean> tags;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getAuthor() {
                return author;
            }

            public void setAuthor(String author) {
                this.author = author;
            }

            public String getDesc() {
                return desc;
            }

            public void setDesc(String desc) {
                this.desc = desc;
            }

            public String getStatus() {
                return status;
            }

            public void setStatus(String status) {
                this.status = status;
            }

            @JSONField(name = "class")
            public String getClassX() {
                return classX;
            }

            @JSONField(name = "class")
            public void setClassX(String classX) {
                this.classX = classX;
            }

            public String getScore() {
                return score;
            }

            public void setScore(String score) {
                this.score = score;
            }

            public String getUrlCover() {
                return urlCover;
            }

            public void setUrlCover(String urlCover) {
                this.urlCover = urlCover;
            }

            public String getUrlDetail() {
                return urlDetail;
            }

            public void setUrlDetail(String urlDetail) {
                this.urlDetail = urlDetail;
            }

            public String getUrlMore() {
                return urlMore;
            }

            public void setUrlMore(String urlMore) {
                this.urlMore = urlMore;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getRecReason() {
                return recReason;
            }

            public void setRecReason(String recReason) {
                this.recReason = recReason;
            }

            public String getRecReasonId() {
                return recReasonId;
            }

            public void setRecReasonId(String recReasonId) {
                this.recReasonId = recReasonId;
            }

            public String getUrlRecReason() {
                return urlRecReason;
            }

            public void setUrlRecReason(String urlRecReason) {
                this.urlRecReason = urlRecReason;
            }

            public int getRelationBookId() {
                return relationBookId;
            }

            public void setRelationBookId(int relationBookId) {
                this.relationBookId = relationBookId;
            }

            public int getParentBookId() {
                return parentBookId;
            }

            public void setParentBookId(int parentBookId) {
                this.parentBookId = parentBookId;
            }

            public boolean isAddShelf() {
                return addShelf;
            }

            public void setAddShelf(boolean addShelf) {
                this.addShelf = addShelf;
            }

            public List<TagsBean> getTags() {
                return tags;
            }

            public void setTags(List<TagsBean> tags) {
                this.tags = tags;
            }

            /**
             * Same list as getTags.
             */
            @JSONField(serialize = false)
            public List<TagsBean> getTag() {
                return tags;
            }

            public static class TagsBean {

                private String title;
                private String url;

                public String getTitle() {
                    return title;
                }

                public void setTitle(String title) {
                    this.title = title;
                }

                public String getUrl() {
                    return url;
                }

                public void setUrl(String url) {
                    this.url = url;
                }

                @Override
                public String toString() {
                    return title;
                }
            }
        }
    }
}
