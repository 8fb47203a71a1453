/*
 * Binds book-list detail entries of type BeanReplenishBook into rows showing book name, author,
 * like count and contributor nickname, reusing inflated rows through a ReplenishViewHolder stored
 * as the view tag. Each row gets two click handlers: one opens the entry's comment detail, the
 * other opens the book or ISBN page and records a bookView event. The count, item and id methods
 * only delegate to the base adapter.
 */
package zalverel.booklist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.online.ui.booklist.detail.AbsBeanDetail;
import com.torbedor.iReader.online.ui.booklist.detail.BeanReplenishBook;
import com.torbedor.iReader.tools.Util;
import zalverel.cloudnav.CommentNavigator;

import java.util.ArrayList;

/**
 * 书单中心详情 补书
 * */
public class ReplenishBookAdapter extends BaseListAdapter {

    /**
     * Passed through to the comment detail screen along with mListName.
     */
    public String mListId;
    public String mListName;
    public int mScreenWidth;

    /**
     * 20dp in pixels, computed once from the application context when the class loads; it is the
     * reserved space subtracted when sizing the book name.
     */
    public static int mFixLayout = Util.dipToPixel2(APP.getAppContext(), 20);

    public ReplenishBookAdapter(Context context, ArrayList<AbsBeanDetail> mList,
                                String label, String listId, String listName) {
        super(context, mList,label);
        this.mListId = listId;
        this.mListName = listName;
        mScreenWidth = DeviceInfor.DisplayWidth();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public View getView(final int position, View convertView, ViewGroup parent) {
        ReplenishViewHolder holder;
        // A new row is inflated only when there is no view to recycle; otherwise the holder saved
        // in its tag avoids repeated findViewById calls.
        if (convertView == null) {
            holder = new ReplenishViewHolder();
            convertView = inflater.inflate(R.layout.booklist_detail_replenish_item, null);
            holder.bookNameView = (TextView) convertView.findViewById(R.id.replenish_book_tv);
            holder.authorView = (TextView) convertView.findViewById(R.id.replenish_author_tv);
            holder.accountView = (TextView) convertView.findViewById(R.id.account_tv);
            holder.readCommentView = (TextView) convertView
                    .findViewById(R.id.read_comment_tv);
            holder.bookLayout = (RelativeLayout) convertView.findViewById(R.id.replenish_book_ll);
            holder.likeCountView = (TextView) convertView
                    .findViewById(R.id.like_number_comment_tv);
            convertView.setTag(holder);
        } else {
            holder = (ReplenishViewHolder) convertView.getTag();
        }

        // Items are cast to BeanReplenishBook, so the list must hold only that type at these
        // positions; a null entry returns the row without binding.
        final BeanReplenishBook book = (BeanReplenishBook) items.get(position);
        if (book == null) {
            return convertView;
        }
        holder.bookNameView.setText(book.mBookName);
        holder.likeCountView.setText(APP.getString(R.string.booklist_detail_replenish_dolike) + book.mLikeNumber);
        holder.authorView.setText("/ " + book.mAuthor);
        // The name may use the width left after the author text and the fixed allowance: a 1080px
        // screen, 200px of author text and a 60px allowance give 820px.
        float margin = mScreenWidth - holder.authorView.getPaint().measureText(holder.authorView.getText().toString()) - mFixLayout;
        holder.bookNameView.setMaxWidth((int) margin);
        holder.accountView.setText(APP.getString(R.string.booklist_detail_from) + book.mNickName);
        holder.readCommentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 0x1105 is passed unchanged as the last argument to the comment navigator.
                CommentNavigator.openCommentDetail(APP.getCurrActivity(), label, book.mCommentId, mListId, mListName, 0x1105);
            }
        });

        holder.bookLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                ArrayMap<String, String> paramMap = new ArrayMap<String, String>();
                paramMap.put("bklist", label);
                paramMap.put("ismine", "0");
                // Either case of the ISBN: prefix sends the id to the ISBN page and logs it under
                // ISBN; any other id opens book detail and is logged under bid.
                if (book.mBookId.contains("ISBN:") || book.mBookId.contains("isbn:")) {
                    BookListUtils.openBookListIsbn0(book.mBookId);
                    paramMap.put("ISBN", book.mBookId);
                } else {
                    BookListUtils.openBookDetail0(book.mBookId);
                    paramMap.put("bid", book.mBookId);
                }

                BEvent.event("bookView", paramMap);
            }
        });
        return convertView;

    }

    /**
     * Holds a row's child views so a recycled row can be rebound without looking them up again.
     */
    public static class ReplenishViewHolder {

        public TextView bookNameView;
        public TextView accountView;
        public TextView authorView;
        public TextView readCommentView;
        public TextView likeCountView;
        public RelativeLayout bookLayout;

    }
}
