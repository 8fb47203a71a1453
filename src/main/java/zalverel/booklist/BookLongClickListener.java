/*
 * Long-press handler for a book row on a book list detail page. It asks the user to confirm
 * removing the book and, on confirmation, passes the book and the row's position to the presenter
 * held by the view holder.
 */
package zalverel.booklist;

import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.detail.model.BookListDetailModel;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.maintab.recommend.BookListDetailPresenter;

/**
 * 长按删除某本书的点击事件.
 */
public class BookLongClickListener implements View.OnLongClickListener {
    public final BookListAdapter.BookViewHolder holder;
    public final BookListDetailModel.Book book;

    public BookLongClickListener(BookListAdapter.BookViewHolder holder, BookListDetailModel.Book book) {
        this.holder = holder;
        this.book = book;
    }

    @Override
    public boolean onLongClick(View v) {
        APP.showDialog("要将《" + book.name + "》从书单中删除吗？",
                R.array.alert_btn_delete, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int id, Object objMsg) {
                        switch (id) {
                            // Only EVENT_RIGHT deletes; any other id closes the dialog with no
                            // change.
                            case AlertDialogController.EVENT_RIGHT: {
                                BookListDetailPresenter presenter = holder.getListener();
                                // The position is read when the user confirms, not at long-press
                                // time, so it reflects the row's current adapter position.
                                presenter.deleteBook(book, holder.getAdapterPosition());
                            }
                            break;
                        }
                    }
                }, null);
        // Returning true consumes the long press, so it does not also trigger a normal click.
        return true;
    }


}
