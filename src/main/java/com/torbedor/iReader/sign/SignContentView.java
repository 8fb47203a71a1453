/*
 * Shows one recommendation card at a time at the top of the shelf, inside a FrameLayout that
 * creates each card view on first use and keeps it as a hidden child afterwards. bindData reads a
 * DigestData and picks a card by its isDefault flag and mDataType. It switches to that card
 * through showView and passes the data to the card's own bindData. When the incoming data differs
 * from currentData by type or id, it reports the card as shown to BookDigestManager and keeps the
 * data as currentData. A listener passed to setOnClickListener is stored, and showView applies it
 * again to the existing cards each time it creates a new one.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.tools.Util;

import action.BookDigestManager;
import action.ShelfNewUserRepository;
import app.util2.NetworkUtil;
import app.util2.StringUtils;

/**
 * 书架顶部推荐卡片
 */
public class SignContentView extends FrameLayout
{
    /**
     * Every card field except defaultView stays null until showView first creates that card, so
     * the getters below can return null and callers must check.
     */
    public ShelfRecBookView shelfRecBookView;
    public SingleBookView singleBookView;
    public DefaultView defaultView;
    public ChannelBookView channelBookView;
    public BookDigestView bookDigestView;
    @Nullable
    public ShelfNewUserView newUserView;
    @Nullable
    public ShelfRecStreamerView recStreamerView;

    @Nullable
    public ShelfRecInfoView recInfoView;

    /**
     * The one visible child. showView hides it before showing the next card. It starts as
     * defaultView and is only ever assigned created cards, so it is not null after construction.
     */
    public View currentView;

    public SignContentView(@NonNull Context context)
    {
        this(context, null);
    }

    public SignContentView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SignContentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Every constructor chain ends here, so the default card exists and is current as soon as
        // the view is built.
        init(context);
    }

    private void init(Context context)
    {
        defaultView = new DefaultView(context);
        defaultView.setVisibility(VISIBLE);

        currentView = defaultView;

        addView(currentView);

        // Applies the stored listener to the default card. childClickListener is null unless
        // setOnClickListener has already run; cards created later get the listener when showView
        // creates them.
        setChildClickListener(childClickListener);
    }


    @Nullable
    public View getBookDigestView()
    {
        return bookDigestView;
    }

    @Nullable
    public ShelfRecStreamerView getRecStreamerView()
    {
        return recStreamerView;
    }

    @Nullable
    public ShelfRecInfoView getRecInfoView()
    {
        return recInfoView;
    }

    public View getDigestView()
    {
        return bookDigestView;
    }

    /**
     * bindData never selects this card, so it is shown only through this method and filled by the
     * caller through getShelfRecBookView.
     */
    public void showShelfRecBook()
    {
        showView(ViewType.SHELF_REC_BOOK);
    }

    /**
     * Returns 0 when the new data is not counted (null, an empty or null id, or a default card).
     * Returns 1 when it is a different card from oldData, and 2 when type and id both match.
     * Example: old id "a" with type 3 and new id "a" with type 3 give 2, while a new id "b" or a
     * new type 2 gives 1. Only the result 1 is acted on, in bindData.
     */
    private int compareData(DigestData oldData, DigestData newData)
    {
        if (newData == null || TextUtils.isEmpty(newData.getId()) || newData.isDefault)
        {
            return 0;
        }
        // 判断为新生成数据
        else if (oldData == null || oldData.isDefault || oldData.mDataType != newData.mDataType || !newData.getId().equals(oldData.getId()))
        {
            return 1;
        }
        else
        {
            return 2;
        }
    }

    private void setTextSafely(TextView view, String text)
    {
        if (view != null)
        {
            view.setText(text);
        }
    }


    /**
     * Card kinds that showView switches between; each handled case creates its card on first use.
     */
    public enum ViewType
    {
        DEFAULT, SINGLE_BOOK, CHANNEL_BOOK, SHELF_REC_BOOK, BOOK_DIGEST, NEW_USER, LIVE_STREAMER,REC_INFO, MANOR_ENTER
    }


    /**
     * Hides the previous card first, so only one child is visible. Cards are never removed, only
     * toggled between GONE and VISIBLE, so their bound contents survive switching away and back.
     */
    private void showView(@NonNull ViewType type)
    {
        //隐藏上一次的显示
        if (currentView != null)
        {
            currentView.setVisibility(GONE);
        }
        switch (type)
        {
            case DEFAULT:
                // Same pattern in every case: create the card hidden, add it as a child, then call
                // setChildClickListener. That gives the new card the stored listener and also sets
                // it again on the existing cards.
                if (defaultView == null)
                {
                    defaultView = new DefaultView(getContext());
                    defaultView.setVisibility(GONE);
                    addView(defaultView);
                    setChildClickListener(childClickListener);
                }
                defaultView.setVisibility(VISIBLE);
                currentView = defaultView;
                break;
            case SINGLE_BOOK:
                if (singleBookView == null)
                {
                    singleBookView = new SingleBookView(getContext());
                    singleBookView.setVisibility(GONE);
                    addView(singleBookView);
                    setChildClickListener(childClickListener);
                }
                singleBookView.setVisibility(VISIBLE);
                currentView = singleBookView;
                break;
            case CHANNEL_BOOK:
                if (channelBookView == null)
                {
                    channelBookView = new ChannelBookView(getContext());
                    channelBookView.setVisibility(GONE);
                    addView(channelBookView);
                    setChildClickListener(childClickListener);
                }
                channelBookView.setVisibility(VISIBLE);
                currentView = channelBookView;
                break;
            case SHELF_REC_BOOK:
                if (shelfRecBookView == null)
                {
                    shelfRecBookView = new ShelfRecBookView(getContext());
                    shelfRecBookView.setVisibility(GONE);
                    addView(shelfRecBookView);
                    setChildClickListener(childClickListener);
                }
                shelfRecBookView.setVisibility(VISIBLE);
                currentView = shelfRecBookView;
                break;
            case BOOK_DIGEST:
                if (bookDigestView == null)
                {
                    bookDigestView = new BookDigestView(getContext());
                    bookDigestView.setVisibility(GONE);
                    addView(bookDigestView);
                    setChildClickListener(childClickListener);
                }
                bookDigestView.setVisibility(VISIBLE);
                currentView = bookDigestView;
                break;
            case NEW_USER:
                if (newUserView == null)
                {
                    newUserView = new ShelfNewUserView(getContext());
                    newUserView.setVisibility(GONE);
                    addView(newUserView);
                    setChildClickListener(childClickListener);
                }
                newUserView.setVisibility(VISIBLE);
                currentView = newUserView;
                break;

            case LIVE_STREAMER:
                if (recStreamerView == null)
                {
                    recStreamerView = new ShelfRecStreamerView(getContext());
                    recStreamerView.setVisibility(GONE);
                    addView(recStreamerView);
                    setChildClickListener(childClickListener);
                }
                recStreamerView.setVisibility(VISIBLE);
                currentView = recStreamerView;
                break;
            case REC_INFO:
                if(recInfoView == null )
                {
                    recInfoView = new ShelfRecInfoView(getContext());
                    recInfoView.setVisibility(GONE);
                    addView(recInfoView);
                    setChildClickListener(childClickListener);
                }
                recInfoView.setVisibility(VISIBLE);
                currentView = recInfoView;
                break;
        }
    }

    /**
     * Dispatch order matters: isDefault wins over mDataType. After that, 2 is the channel card, 3
     * the single book, 4 the new-user card, 6 the streamer card and 5 the info card. Any other
     * value, including 0, falls to the digest card. Returns false only for types 2 and 3 without
     * header data; then no card is switched and nothing is reported.
     */
    public boolean bindData( DigestData data)
    {
        if (data.isDefault)
        {

            bindDefault(data);
        }
        else if (data.mDataType == 2)
        {
            if (data.mBookShelfHeaderRecData == null)
            {
                return false;
            }

            // bindChannelBook also needs a non-null books list. If it is missing, that method
            // returns quietly and the previous card stays, yet bindData still returns true and
            // reaches the report step.
            bindChannelBook(data);

        }
        else if (data.mDataType == 3)
        {
            if (data.mBookShelfHeaderRecData == null)
            {
                return false;
            }

            bindSingleBook(data);
        }else if(data.mDataType == 4){
            bindNewUser(data);
        }
        else if (data.mDataType == 6)
        {
            bindRecStreamer(data);
        }
        else if (data.mDataType == 5)
        {
            bindRecInfo(data);
        }
        else {
            bindBookDigest(data);
        }

        // Reports and updates currentData only when compareData returns 1. Example: binding the
        // same non-default card twice reports it once. A default card never replaces currentData,
        // so showing the default card and then the earlier card again does not report it a second
        // time. This step also runs when the chosen bind method returned early without switching
        // cards.
        if (compareData(currentData, data) == 1)
        {
            BookDigestManager.getInstance().reportDigestShown(data);
            currentData = data;
        }
        return true;
    }

    /**
     * Clears the card's tag before binding, so no tag from an earlier binding remains on it.
     */
    private void bindRecInfo(DigestData data)
    {
        if (data == null)
        {
            return;
        }
        showView(SignContentView.ViewType.REC_INFO);
        if (recInfoView != null)
        {
            recInfoView.setTag(null);
            recInfoView.bindData(data);
        }
    }

    /**
     * Needs a model from ShelfNewUserRepository. Without one, the method returns before showView
     * and the previous card stays on screen. The card fills itself through refreshData rather than
     * from data.
     */
    private void bindNewUser(DigestData data)
    {
        if (data == null)
        {
            return;
        }
        if (null == ShelfNewUserRepository.getInstance().getShelfModel())
        {
            return;
        }
        showView(SignContentView.ViewType.NEW_USER);
        if (newUserView != null)
        {
            newUserView.refreshData();
        }
    }


    /**
     * The room id becomes the card's tag only when data carries mBookShelfRecStreamer; otherwise
     * the tag from the last binding stays.
     */
    private void bindRecStreamer(DigestData data)
    {
        if (data == null)
        {
            return;
        }
        showView(SignContentView.ViewType.LIVE_STREAMER);
        if (recStreamerView != null)
        {
            if (null != data.mBookShelfRecStreamer)
            {
                recStreamerView.setTag(data.mBookShelfRecStreamer.roomId);
            }
            recStreamerView.bindData(data);
        }
    }


    /**
     * Unlike the other bind methods, this passes null data through; DefaultView.bindData then
     * falls back to the network check.
     */
    public void bindDefault(DigestData data)
    {
        showView(SignContentView.ViewType.DEFAULT);
        if (defaultView != null)
        {
            defaultView.bindData(data);
        }
    }


    public void showBookDigest()
    {
        showView(ViewType.BOOK_DIGEST);
    }

    /**
     * Null data returns before switching, leaving the previous card shown. No type field is
     * checked, so any data routed here is shown as a digest.
     */
    public void bindBookDigest(DigestData data)
    {
        if (data == null)
        {
            return;
        }
        showBookDigest();

        if (bookDigestView == null)
        {
            return;
        }
        bookDigestView.bindData(data);
    }

    public void showChannelBook()
    {
        showView(ViewType.CHANNEL_BOOK);
    }

    /**
     * Returns before switching when data, its header or its books list is null, so the previous
     * card stays visible.
     */
    public void bindChannelBook(DigestData data)
    {
        if (data == null || data.mBookShelfHeaderRecData == null || data.mBookShelfHeaderRecData.books == null)
        {
            return;
        }
        showChannelBook();

        if (channelBookView == null)
        {
            return;
        }
        channelBookView.bindData(data);
    }

    public void showSingleBook()
    {
        showView(ViewType.SINGLE_BOOK);
    }

    /**
     * Same flow as bindChannelBook, but it needs the header's single book instead of the list.
     */
    public void bindSingleBook(DigestData data)
    {
        if (data == null || data.mBookShelfHeaderRecData == null || data.mBookShelfHeaderRecData.book == null)
        {
            return;
        }
        showSingleBook();

        if (singleBookView == null)
        {
            return;
        }
        singleBookView.bindData(data);

    }

    public DefaultView getDefaultView()
    {
        return defaultView;
    }

    public ShelfRecBookView getShelfRecBookView()
    {
        return shelfRecBookView;
    }

    public View getSingleBookView()
    {
        return singleBookView;
    }

    public View getChannelBookView()
    {
        return channelBookView;
    }

    /**
     * Last data reported as shown. bindData updates it only when compareData returns 1, and it is
     * null until the first such report.
     */
    public DigestData currentData;

    /**
     * Returns the active card's read control. For a BindableView that is getContentView: the read
     * button on SingleBookView and ShelfRecBookView, and null on ChannelBookView and
     * BookDigestView. Any other card, such as DefaultView, is searched for the tv_rec_book_read id
     * and may yield null.
     */
    public View getReadView()
    {
        View readView;

        if (currentView instanceof BindableView)
        {
            readView = ((BindableView) currentView).getContentView();
        }
        else if (currentView != null)
        {
            readView = currentView.findViewById(R.id.tv_rec_book_read);
        }
        else
        {
            readView = null;
        }
        return readView;
    }

    /**
     * Sets the listener on each listed card that already exists. For the single and shelf book
     * cards it also sets it on their read buttons, so a button click reaches the same listener as
     * a click on the card. Passing null replaces the existing listeners with null.
     */
    public void setChildClickListener(OnClickListener listener)
    {
        if (this.channelBookView != null)
        {
            this.channelBookView.setOnClickListener(listener);
        }
        if (this.singleBookView != null)
        {
            this.singleBookView.setOnClickListener(listener);
        }
        if (this.defaultView != null)
        {
            this.defaultView.setOnClickListener(listener);
        }
        if (this.shelfRecBookView != null)
        {
            this.shelfRecBookView.setOnClickListener(listener);
        }
        if (this.bookDigestView != null)
        {
            this.bookDigestView.setOnClickListener(listener);
        }
        if (this.singleBookView != null && this.singleBookView.getContentView() != null)
        {
            this.singleBookView.getContentView().setOnClickListener(listener);
        }
        if (this.shelfRecBookView != null && shelfRecBookView.getContentView() != null)
        {
            this.shelfRecBookView.getContentView().setOnClickListener(listener);
        }

        if (this.recStreamerView != null)
        {
            this.recStreamerView.setOnClickListener(listener);
        }
        if(this.recInfoView != null)
        {
            this.recInfoView.setOnClickListener(listener);
        }

    }

    /**
     * Listener shared with the cards. Only the setOnClickListener override below assigns it, and
     * setChildClickListener applies it to the cards.
     */
    public OnClickListener childClickListener;

    /**
     * Stores the listener and sets it on this container, but does not push it to existing cards.
     * They get it on the next setChildClickListener call, which showView makes whenever it creates
     * a card.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l)
    {
        super.setOnClickListener(l);
        this.childClickListener = l;
    }


    /**
     * Fallback card that shows either the empty page or the error page of one inflated layout. It
     * is not a BindableView, so getReadView searches it by id.
     */
    public class DefaultView extends FrameLayout
    {
        public View emptyView;
        public View errorView;

        public DefaultView(@NonNull Context context)
        {
            this(context, null);
        }

        public DefaultView(@NonNull Context context, @Nullable AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        /**
         * emptyView and errorView come from the inflated layout and are null if it lacks those
         * ids; each use below checks them.
         */
        public DefaultView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
            addView(View.inflate(context, R.layout.shelf_rec_book_error, null),
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            emptyView = findViewById(R.id.empty);
            errorView = findViewById(R.id.error);
        }

        /**
         * The inflated empty/error page.
         */
        public View getContentView()
        {
            return getChildCount() > 0 ? getChildAt(0) : null;
        }

        public void bindData(DigestData data)
        {
            // 数据指定了默认页类型时按类型显示：2 为空页，1 为错误页
            if (data != null && data.defaultType != 0)
            {
                if (data.defaultType == 2)
                {
                    if (errorView != null)
                    {
                        errorView.setVisibility(GONE);
                    }
                    if (emptyView != null)
                    {
                        emptyView.setVisibility(VISIBLE);
                    }
                }
                else if (data.defaultType == 1)
                {
                    if (emptyView != null)
                    {
                        emptyView.setVisibility(GONE);
                    }
                    if (errorView != null)
                    {
                        errorView.setVisibility(VISIBLE);
                    }
                }
                // A nonzero type other than 1 or 2 changes nothing but still returns, so whichever
                // page was shown last stays.
                return;
            }
            // With no type given (null data or defaultType 0), the page follows connectivity: the
            // error page when NetworkUtil.isNetInvalid is true, otherwise the empty page.
            if (NetworkUtil.isNetInvalid())
            {
                if (emptyView != null)
                {
                    emptyView.setVisibility(GONE);
                }
                if (errorView != null)
                {
                    errorView.setVisibility(VISIBLE);
                }
            }
            else
            {
                if (errorView != null)
                {
                    errorView.setVisibility(GONE);
                }
                if (emptyView != null)
                {
                    emptyView.setVisibility(VISIBLE);
                }
            }
        }

        public View getErrorView()
        {
            return errorView;
        }

        /**
         * The error page gets the same listener as the card, so clicks on it also reach that
         * listener.
         */
        @Override
        public void setOnClickListener(@Nullable OnClickListener l)
        {
            super.setOnClickListener(l);
            if (errorView != null)
            {
                errorView.setOnClickListener(l);
            }
        }
    }


    /**
     * Card with two covers and a reason line, built from the header's book list. getContentView
     * returns null, so getReadView finds no read control on it.
     */
    public class ChannelBookView extends FrameLayout implements BindableView
    {
        public final BookCoverView firstCoverView;
        public final BookCoverView secondCoverView;
        public final TextView reasonView;

        public ChannelBookView(Context context)
        {
            this(context, null);

        }

        public ChannelBookView(Context context, @Nullable AttributeSet attrs)
        {
            this(context, attrs, 0);

        }

        public ChannelBookView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
            addView(View.inflate(context, R.layout.shelf_rec_channel_book, null), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            firstCoverView = findViewById(R.id.book_cover_first);
            secondCoverView = findViewById(R.id.book_cover_second);
            secondCoverView.setLeftClip(Util.dipToPixel2(38));
            reasonView = findViewById(R.id.tv_rec_reason);
        }

        /**
         * 设置封面
         */
        public void setCover(String coverUrl)
        {
            if (firstCoverView == null)
            {
                return;
            }
            // A URL rejected by StringUtils.isNullString leaves the cover from the previous
            // binding in place, because the card object is kept and rebound.
            if (StringUtils.isNullString(coverUrl))
            {
                return;
            }
            Util.setCover(firstCoverView, coverUrl);
        }

        /**
         * 设置封面
         */
        public void setCoverSecond(String coverUrl)
        {
            if (secondCoverView == null)
            {
                return;
            }
            if (StringUtils.isNullString(coverUrl))
            {
                return;
            }
            Util.setCover(secondCoverView, coverUrl);
        }

        /**
         * 设置推荐语内容
         */
        public void setReasonText(String text)
        {
            // Null becomes an empty string, so old reason text is cleared. The covers, by
            // contrast, keep their last image.
            if (text == null)
            {
                text = "";
            }
            if (reasonView == null)
            {
                return;
            }
            reasonView.setText(text);
        }

        @Override
        public View getContentView()
        {
            return null;
        }

        @Override
        public void bindData(DigestData data)
        {
            if (data == null)
            {
                return;
            }
            if (data.mBookShelfHeaderRecData == null)
            {
                return;
            }
            if (data.mBookShelfHeaderRecData.books == null)
            {
                return;
            }
            // The first and second covers are read by index only when books holds that many
            // entries.
            if (data.mBookShelfHeaderRecData.books.size() > 0)
            {
                setCover(data.mBookShelfHeaderRecData.books.get(0).pic);
            }
            if (data.mBookShelfHeaderRecData.books.size() > 1)
            {
                setCoverSecond(data.mBookShelfHeaderRecData.books.get(1).pic);
            }
            // The reason line takes the header name, not a book field. With only one book, just
            // the first cover is replaced and the second keeps its previous image.
            setReasonText(data.mBookShelfHeaderRecData.name);
        }
    }

    /**
     * Digest card that takes cover, title and digest text from DigestData's own fields rather than
     * from header data; it exposes no read control.
     */
    public class BookDigestView extends FrameLayout implements BindableView
    {
        public final BookCoverView coverView;
        public final TextView reasonView;
        public TextView nameView;

        public BookDigestView(Context context)
        {
            this(context, null);
        }

        public BookDigestView(Context context, @Nullable AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        public BookDigestView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
            addView(View.inflate(context, R.layout.shelf_rec_digest, null),
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            coverView = findViewById(R.id.tv_rec_book_cover);
            nameView = findViewById(R.id.tv_rec_book_name);
            reasonView = findViewById(R.id.tv_rec_reason);
        }

        public void setBookName(String bookName)
        {
            if (bookName == null)
            {
                bookName = "";
            }
            if (nameView != null)
            {
                nameView.setText(bookName);
            }
        }


        /**
         * 设置封面
         */
        public void setCover(String coverUrl)
        {
            if (coverView == null)
            {
                return;
            }
            if (StringUtils.isNullString(coverUrl))
            {
                return;
            }
            Util.setCover(coverView, coverUrl);
        }

        /**
         * 设置推荐语内容
         */
        public void setReasonText(String text)
        {
            if (text == null)
            {
                text = "";
            }

            if (reasonView != null)
            {
                reasonView.setText(text);
            }
        }

        @Override
        public View getContentView()
        {
            return null;
        }

        @Override
        public void bindData(DigestData digestData)
        {
            if (digestData == null)
            {
                return;
            }
            // A missing picture keeps the old cover, while null title or digest text clears to
            // empty.
            setCover(digestData.mPic);
            setBookName(digestData.mCardTitle);
            setReasonText(digestData.mDigest);

        }
    }


    /**
     * Single-book card whose read button is returned by getContentView, so setChildClickListener
     * and getReadView both reach it.
     */
    public class SingleBookView extends FrameLayout implements BindableView
    {

        public final BookCoverView coverView;
        public final TextView reasonView;
        public final TextView readButtonView;
        public TextView nameView;

        public SingleBookView(Context context)
        {
            this(context, null);
        }

        public SingleBookView(Context context, @Nullable AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        public SingleBookView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
            addView(View.inflate(context, R.layout.shelf_rec_single_book, null),
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            coverView = findViewById(R.id.img_book_cover);
            nameView = findViewById(R.id.tv_rec_book_name);
            reasonView = findViewById(R.id.tv_rec_reason);
            readButtonView = findViewById(R.id.tv_rec_book_read);
        }

        public void setBookName(String bookName)
        {
            if (bookName == null)
            {
                bookName = "";
            }
            if (nameView != null)
            {
                nameView.setText(bookName);
            }
        }


        /**
         * 设置封面
         */
        public void setCover(String coverUrl)
        {
            if (coverView == null)
            {
                return;
            }
            if (StringUtils.isNullString(coverUrl))
            {
                return;
            }
            Util.setCover(coverView, coverUrl);
        }

        /**
         * 设置推荐语内容
         */
        public void setReasonText(String text)
        {
            if (text == null)
            {
                text = "";
            }

            if (reasonView != null)
            {
                reasonView.setText(text);
            }
        }

        @Override
        public View getContentView()
        {
            return readButtonView;
        }

        @Override
        public void bindData(DigestData data)
        {
            if (data == null)
            {
                return;
            }
            if (data.mBookShelfHeaderRecData == null)
            {
                return;
            }
            if (data.mBookShelfHeaderRecData.book == null)
            {
                return;
            }
            // The reason line comes from the header name and the title from the header's book.
            setCover(data.mBookShelfHeaderRecData.book.pic);
            setReasonText(data.mBookShelfHeaderRecData.name);
            setBookName(data.mBookShelfHeaderRecData.book.bookName);

        }
    }

    /**
     * Larger single-book card with author, tag and popularity rows. applyLayoutMode switches it
     * between a reading mode and two listening modes. bindData fills only the cover, author line
     * and title; the tag, popularity, listen state and mode are set through the other public
     * setters.
     */
    public class ShelfRecBookView extends FrameLayout implements BindableView
    {
        public final BookCoverView coverView;
        public final TextView authorView;
        public TextView bookNameView;
        public final TextView readButtonView;
        public final View contentView;
        public final TextView tagView;
        public final TextView popularityView;
        public final FrameLayout coverContainer;
        public final LinearLayout tagContainer;
        public final ImageView bottomShadow;
        public final View albumLine;
        public final TextView albumPopularityView;
        public int layoutFlag;
        public String readEnc;
        public int readMode;

        public ShelfRecBookView(Context context)
        {
            this(context, null);
        }

        public ShelfRecBookView(Context context, @Nullable AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        public ShelfRecBookView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);

            contentView = View.inflate(context, R.layout.shelf_rec_single_book_20, null);
            addView(contentView,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            coverView = findViewById(R.id.img_book_cover);
            bookNameView = findViewById(R.id.tv_rec_book_name);
            authorView = findViewById(R.id.tv_author);
            readButtonView = findViewById(R.id.tv_rec_book_read);
            tagView = findViewById(R.id.tv_rec_book_tag);
            popularityView = findViewById(R.id.tv_rec_book_popularity);
            coverContainer = findViewById(R.id.book_cover_container);
            tagContainer = findViewById(R.id.tag_container);
            bottomShadow = findViewById(R.id.bottom_shadow);
            albumLine = findViewById(R.id.album_line);
            albumPopularityView = findViewById(R.id.tv_rec_album_popularity);
        }

        public void setBookName(String bookName)
        {
            if (bookName == null)
            {
                bookName = "";
            }
            if (bookNameView != null)
            {
                bookNameView.setText(bookName);
            }
        }


        public void setAuthorText(String text)
        {
            if (text == null)
            {
                text = "";
            }

            if (authorView != null)
            {
                authorView.setText(text);
            }
        }

        public void setBookTag(String text)
        {
            if (text == null)
            {
                text = "";
            }
            if (tagView != null)
            {
                tagView.setText(text);
            }
        }

        public void setBookPopularity(String popularity)
        {
            if (popularity == null)
            {
                popularity = "";
            }
            if (popularityView != null)
            {
                popularityView.setText(popularity);
            }
            // Written to both popularity views because the mode decides which one shows:
            // albumPopularityView is visible only in mode 27.
            if (albumPopularityView != null)
            {
                albumPopularityView.setText(popularity);
            }
        }

        public void setReadEnc(String readEnc)
        {
            this.readEnc = readEnc;
        }

        /**
         * Calls setBookCanListen only when the value changes; an equal value returns at once.
         */
        public void setBookListen(boolean bookListen)
        {
            if (coverView.getBookCanListen() == bookListen)
            {
                return;
            }
            else
            {
                coverView.setBookCanListen(bookListen);
            }

        }

        /**
         * 0：阅读
         * 26：单集模式试听
         * 27: 专辑模式试听
         */
        public void applyLayoutMode(int layoutFlag)
        {
            // Any flag other than 26 or 27, such as 0 or an unknown value, takes the reading
            // branch. Each branch casts contentView, so the inflated layout's root must be a
            // LinearLayout. Mode 27 centres the content vertically, hides the tag row and the
            // cover shadow, shows the album line and popularity, sets the cover's bottom margin to
            // 0 and adds a top margin. The other modes align to the bottom and give the cover a
            // bottom margin of minus Util.dipToPixel2(10).
            if (27 == layoutFlag)
            {
                setReadText("试听");
                if (coverView != null)
                {
                    coverView.setCoverMode(1);
                    MarginLayoutParams coverLayoutParams = (MarginLayoutParams) coverView.getLayoutParams();

                    coverLayoutParams.bottomMargin = 0;
                    coverLayoutParams.topMargin = Util.dipToPixel2(6);
                    bottomShadow.setVisibility(GONE);
                }
                LinearLayout ll = (LinearLayout) contentView;
                ll.setGravity(Gravity.CENTER_VERTICAL);
                tagContainer.setVisibility(GONE);
                albumLine.setVisibility(VISIBLE);
                albumPopularityView.setVisibility(VISIBLE);
                // Mode 27 limits the author width with setMaxEms(5), while the other two branches
                // limit it to one line with setMaxLines(1).
                authorView.setMaxEms(5);
            }
            else if (26 == layoutFlag)
            {
                setReadText("试听");
                if (coverView != null)
                {
                    coverView.setCoverMode(2);
                    MarginLayoutParams coverLayoutParams = (MarginLayoutParams) coverView.getLayoutParams();

                    // -Util.dipToPixel2(10)
                    coverLayoutParams.bottomMargin = 0 - Util.dipToPixel2(10);
                    coverLayoutParams.topMargin = 0 ;
                    bottomShadow.setVisibility(VISIBLE);
                }
                LinearLayout ll = (LinearLayout) contentView;
                ll.setGravity(Gravity.BOTTOM);
                tagContainer.setVisibility(VISIBLE);
                albumLine.setVisibility(GONE);
                albumPopularityView.setVisibility(GONE);
                authorView.setMaxLines(1);
            }
            else
            {
                setReadText("阅读");
                if (coverView != null)
                {
                    coverView.setCoverMode(0);
                    MarginLayoutParams coverLayoutParams = (MarginLayoutParams) coverView.getLayoutParams();
                    // -Util.dipToPixel2(10)
                    coverLayoutParams.bottomMargin = 0 - Util.dipToPixel2(10);
                    coverLayoutParams.topMargin = 0;
                    bottomShadow.setVisibility(VISIBLE);
                }
                LinearLayout ll = (LinearLayout) contentView;
                ll.setGravity(Gravity.BOTTOM);
                tagContainer.setVisibility(VISIBLE);
                albumLine.setVisibility(GONE);
                albumPopularityView.setVisibility(GONE);
                authorView.setMaxLines(1);
            }
        }

        /**
         * 设置阅读按钮文字
         */
        public void setReadText(String text)
        {
            if (readButtonView != null)
            {
                readButtonView.setText(text);
            }
        }


        public void setCover(String coverUrl)
        {
            if (coverView == null)
            {
                return;
            }
            if (StringUtils.isNullString(coverUrl))
            {
                return;
            }
            Util.setCover(coverView, coverUrl);
        }

        @Override
        public View getContentView()
        {
            return readButtonView;
        }

        /**
         * Mirrors keyed tags onto the read button, so a listener receiving the button's click can
         * read the same keyed tag as for the card. Only setTag(int, Object) is mirrored;
         * setTag(Object) is not.
         */
        @Override
        public void setTag(int key, Object tag)
        {
            super.setTag(key, tag);
            if (readButtonView != null)
            {
                readButtonView.setTag(key, tag);
            }
        }

        //判断view中有文本内容为空,如果是则表示布局不完整,要单独处理
        public boolean hasNonEmptyText()
        {
            // Returns true as soon as one checked text is blank. The author is always checked; the
            // two popularity views only count when isShown reports them, which needs them and
            // their ancestors visible. Example: author filled and popularityView shown with blank
            // text gives true; the same text with that view hidden gives false.
            if (authorView != null && StringUtils.isBlank(authorView.getText().toString()))
            {
                return true;
            }
            if (popularityView != null && popularityView.isShown() && StringUtils.isBlank(popularityView.getText().toString()))
            {
                return true;
            }
            if (albumPopularityView != null && albumPopularityView.isShown() && StringUtils.isBlank(albumPopularityView.getText().toString()))
            {
                return true;
            }
            return false;
        }

        @Override
        public void bindData(DigestData data)
        {
            if (data == null)
            {
                return;
            }

            // Without header data or its book, every field keeps its value from the previous
            // binding.
            if (data.mBookShelfHeaderRecData != null && data.mBookShelfHeaderRecData.book != null)
            {
                final DigestData.RecBook book = data.mBookShelfHeaderRecData.book;

                setCover(book.pic);
                setAuthorText(data.mBookShelfHeaderRecData.name);
                setBookName(data.mBookShelfHeaderRecData.book.bookName);
            }
        }
    }

    /**
     * Contract for the book cards: bindData fills the card from DigestData, and getContentView
     * returns its read control or null. getReadView and setChildClickListener rely on it.
     */
    public interface BindableView
    {
        void bindData(DigestData data);

        View getContentView();
    }

}
