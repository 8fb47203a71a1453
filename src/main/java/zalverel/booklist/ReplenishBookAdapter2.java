/*
 * Binds the rows of the recommended-book list. getView reuses a ViewHolder kept in each row's tag
 * and sets a rank tag from rankCount. It draws the cover into a DrawableCover placeholder from
 * cache or from the network, then fills name, author, source, like count and comment. It also
 * attaches click handlers that open comment detail, open book detail with a "bookView" event, or
 * start a like through LikeClickListener, LikeHttpCallback and LikeCountUpdater. rankCount must be
 * set before rows are bound for the tags to match it.
 */
package zalverel.booklist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.booklist.detail.BeanReplenishBook2;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;
import zalverel.cloudnav.CommentNavigator;
import app.util2.BitmapUtils;

import java.util.ArrayList;

/**
 * 荐书界面的adpater
 */
public class ReplenishBookAdapter2 extends BaseListAdapter<BeanReplenishBook2> {

    /**
     * listId and listName are passed on when a comment row opens comment detail.
     */
    public String listId;
    public String listName;
    /**
     * 20 dp converted to pixels once, when the class loads, using the application context.
     */
    public static int edgeMarginPx = Util.dipToPixel2(APP.getAppContext(), 20);
    /**
     * Number of leading "hottest" rows; 0 means the list starts with newest books. Example: with
     * rankCount 3, row 0 is tagged hottest and row 3 newest.
     */
    public int rankCount = 0;
    /**
     * Context used to fetch the placeholder and default cover bitmaps.
     */
    public Context itemContext;

    public ReplenishBookAdapter2(Context context, ArrayList<BeanReplenishBook2> books, String label, String listId, String listName) {
        super(context, books, label);
        this.itemContext = context;
        this.listId = listId;
        this.listName = listName;
        displayWidth = DeviceInfor.DisplayWidth();
    }

    /**
     * Screen width read from DeviceInfor in the constructor.
     */
    public int displayWidth;

    /**
     * Only stores the value; rows bound after this call use it.
     */
    public void setRankCount(int count) {
        this.rankCount = count;
    }

    /**
     * Only the first row of each section gets a visible tag. Example: with rankCount 0, row 0
     * shows "newest" and every other row hides its tag.
     */
    private void bindRankLabel(int position, ViewHolder holder) {
        if (rankCount > 0) {
            if (position == 0) {
                holder.tagView.setText(APP.getString(R.string.booklist_detail_replenish_hotest));
                holder.tagView.setVisibility(View.VISIBLE);
            } else if (position == rankCount) {
                holder.tagView.setText(APP.getString(R.string.booklist_detail_replenish_newest));
                holder.tagView.setVisibility(View.VISIBLE);
            } else {
                // GONE also hides a tag left visible by the row's previous binding.
                holder.tagView.setVisibility(View.GONE);
            }
        } else {
            if (position == 0) {
                holder.tagView.setText(APP.getString(R.string.booklist_detail_replenish_newest));
                holder.tagView.setVisibility(View.VISIBLE);
            } else {
                holder.tagView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * These three overrides only delegate to the superclass.
     */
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

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View view = convertView;
        // Child views are looked up once per new row and kept in the tag, so recycled rows skip
        // findViewById.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.booklist_detail_replenish_item2, null);
            holder.tagView = (TextView) view.findViewById(R.id.tag_tv);
            holder.coverView = (ImageView) view.findViewById(R.id.booklist_replenish_iv);
            holder.centerLayout = (LinearLayout) view.findViewById(R.id.booklist_repelenish_center_ll);
            holder.bookNameView = (TextView) view.findViewById(R.id.booklist_replenish_bookname);
            holder.authorView = (TextView) view.findViewById(R.id.booklist_author_name);
            holder.fromView = (TextView) view.findViewById(R.id.booklist_from_name);
            holder.commentView = (TextView) view.findViewById(R.id.replenish_comment_tv);
            holder.likeCountView = (TextView) view.findViewById(R.id.booklist_like_num_tv);
            holder.likeLayout = (LinearLayout) view.findViewById(R.id.do_like_ll);

            // A new row starts with a DrawableCover built from the channel cover bitmap; the cover
            // code below acts only when the ImageView holds a DrawableCover.
            Bitmap defaultBmp = VolleyLoader.getInstance().get(itemContext, R.drawable.booklist_channel_cover);
            DrawableCover demoCover = new DrawableCover(itemContext, null, defaultBmp, null, -1);
            holder.coverView.setImageDrawable(demoCover);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final BeanReplenishBook2 book = items.get(position);
        // A null item returns the row without rebinding any of its views.
        if (book == null) {
            return view;
        }

        bindRankLabel(position, holder);
        // The cache key is the image save directory plus the MD5 of book name followed by book id.
        // It is stored in the holder so the async callbacks can check it.
        String key = PATH.getImageSaveDir() + MD5.md5(book.mBookName + book.mBookId);
        holder.coverKey = key;
        Bitmap coverBmp = VolleyLoader.getInstance().getCachedBitmap(holder.coverKey);
        Drawable drawble = holder.coverView.getDrawable();
        if (drawble != null && drawble instanceof DrawableCover) {
            final DrawableCover drawbleCover = (DrawableCover) drawble;
            // No valid cached bitmap, so the loading animation is reset and the cover is requested
            // by URL under the same key.
            if (BitmapUtils.isBitmapInvalid(coverBmp)) {//缓存封面失效了
                drawbleCover.resetAnim(holder.coverView);//重置加载图
                final ViewHolder holder2 = holder;
                VolleyLoader.getInstance().get(book.mCoverUrl, holder.coverKey, new ImageListener() {

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        // The row may be rebound to another book before the request finishes, so a
                        // result whose key no longer matches holder2.coverKey is dropped.
                        if (error != null && error.mCacheKey.equals(holder2.coverKey)) {
                            // On failure, the placeholder's default bitmap becomes the generic
                            // book cover.
                            Bitmap defaultBitmap = VolleyLoader.getInstance().get(context, R.drawable.book_cover_default);
                            drawbleCover.resetDefaultBitmap(defaultBitmap);
                            drawbleCover.invalidateSelf();
                        }
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (!BitmapUtils.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(holder2.coverKey)) {
                            drawbleCover.setCoverAnim(response.mBitmap, holder2.coverView);
                            drawbleCover.invalidateSelf();
                        }
                    }
                });
            } else {
                // A cached hit is set directly, without the loading animation.
                drawbleCover.setCover(coverBmp);
                drawbleCover.invalidateSelf();
            }
        }
        holder.bookNameView.setText(PATH.getBookNameNoQuotation(book.mBookName));
        holder.authorView.setText(APP.getString(R.string.book_detail_author) + book.mAuthor);
        holder.fromView.setText(APP.getString(R.string.booklist_detail_from) + book.mNickName);

        // LikeCountUpdater later raises both this bean value and this text after a successful
        // like.
        holder.likeCountView.setText(book.mLikeNumber + "");
        /**
         * 设置评论
         */
        if (book.mBeanComment == null || TextUtils.isEmpty(book.mBeanComment.content)) {
            // With no comment text, only the label and a colon show. The listener is cleared so a
            // recycled row's earlier listener cannot open another comment.
            holder.commentView.setText(APP.getString(R.string.booklist_detail_comment_reduce) + "：");
            holder.commentView.setOnClickListener(null);
        } else {
            holder.commentView.setText(APP.getString(R.string.booklist_detail_comment_reduce) + "：" + book.mBeanComment.content);
            holder.commentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens detail for this book's comment id with the adapter label and the list
                    // id and name.
                    CommentNavigator.openCommentDetail(APP.getCurrActivity(), label, book.mCommentId,
                            listId, listName, 4357);
                }
            });
        }
        /**
         * 打开图书详情
         */
        holder.centerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("bklist", label);
                map.put("ismine", "0");
                // An id containing "ISBN:" or "isbn:" opens the ISBN route and is logged under
                // "ISBN"; other ids open book detail and are logged under "bid". A mixed case such
                // as "Isbn:" takes the bid path.
                if (book.mBookId.contains("ISBN:") || book.mBookId.contains("isbn:")) {
                    map.put("ISBN", book.mBookId);
                    BookListUtils.openBookListIsbn0(book.mBookId);
                } else {
                    map.put("bid", book.mBookId);
                    BookListUtils.openBookDetail0(book.mBookId);
                }
                // The event is logged after navigation starts, with the list label and ismine "0".
                BEvent.event("bookView", map);
            }
        });
        /**
         * 荐书点赞
         */
        holder.likeLayout.setOnClickListener(new LikeClickListener(this, book, holder));

        return view;
    }

    /**
     * Cached child views of one row, plus the cover key of the image that row currently expects.
     */
    public static class ViewHolder {
        public TextView commentView;
        public TextView tagView;
        public ImageView coverView;
        public TextView bookNameView;
        public TextView authorView;
        public LinearLayout centerLayout;
        public TextView fromView;
        public String coverKey;
        public TextView likeCountView;
        public LinearLayout likeLayout;

    }
}
