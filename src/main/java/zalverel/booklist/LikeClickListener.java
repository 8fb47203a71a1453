/*
 * Handles a tap on a recommended book's like area. It logs a "bookUP" event and sends a like
 * request for the adapter's label and the book's id.
 */
package zalverel.booklist;

import android.view.View;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.online.ui.booklist.detail.BeanReplenishBook2;

public class LikeClickListener implements View.OnClickListener {
    public final ReplenishBookAdapter2 adapter;
    public final BeanReplenishBook2 book;
    public final ReplenishBookAdapter2.ViewHolder holder;

    public LikeClickListener(ReplenishBookAdapter2 adapter, BeanReplenishBook2 book, ReplenishBookAdapter2.ViewHolder holder) {
        this.adapter = adapter;
        this.book = book;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        BEvent.event("bookUP");

        // Passing this listener to the callback gives the reply access to the same book bean and
        // row holder.
        new BookListApi().likeSuppositionalBook(adapter.label, book.mId, new LikeHttpCallback(this));
    }
}
