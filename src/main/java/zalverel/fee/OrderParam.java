package zalverel.fee;

import java.util.ArrayList;
import java.util.List;

import audio.fee.DownloadTask2;

/**
 * An order of audio chapters as the listen-and-read screen asks for it, made with the Builder.
 * It is the order task itself (book, chapters, request type as sequence, order type as task
 * type, source as label), with what the asker adds: the request type, whether the whole book
 * is ordered, whether a dialog may show and the page it was asked from.
 */
public class OrderParam extends DownloadTask2 {

    public int reqType;
    public int orderType;
    public boolean wholeBook;
    public boolean showDialog;
    public String from;

    private OrderParam(Builder builder) {
        super(builder.reqType, builder.wholeBook, builder.bookId, builder.chapterIds, builder.source, builder.orderType, null);
        reqType = builder.reqType;
        orderType = builder.orderType;
        wholeBook = builder.wholeBook;
        showDialog = builder.showDialog;
        from = builder.from;
    }

    public static class Builder {
        private int bookId;
        private ArrayList<Integer> chapterIds = new ArrayList<>();
        private int reqType;
        private int orderType;
        private String source = "";
        private boolean showDialog = true;
        private boolean wholeBook;
        private String from = "";

        public Builder setBookId(int bookId) {
            this.bookId = bookId;
            return this;
        }

        public Builder setChapterIds(List<Integer> chapterIds) {
            this.chapterIds = new ArrayList<>(chapterIds);
            return this;
        }

        public Builder setReqType(int reqType) {
            this.reqType = reqType;
            return this;
        }

        public Builder setOrderType(int orderType) {
            this.orderType = orderType;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        public Builder setWholeBook(boolean wholeBook) {
            this.wholeBook = wholeBook;
            return this;
        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public OrderParam build() {
            return new OrderParam(this);
        }
    }
}
