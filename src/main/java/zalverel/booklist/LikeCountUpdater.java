/*
 * Runs through View.post. It raises the clicked book's like count in its bean by one and writes
 * the new number into that row's count text.
 */
package zalverel.booklist;

import android.annotation.SuppressLint;

public class LikeCountUpdater implements Runnable {
    public final LikeHttpCallback callback;

    public LikeCountUpdater(LikeHttpCallback callback) {
        this.callback = callback;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void run() {
        callback.listener.book.mLikeNumber = ++callback.listener.book.mLikeNumber;
        callback.listener.holder.likeCountView.setText(callback.listener.book.mLikeNumber + "");
    }
}
