/*
 * Renders a book list detail screen as a RecyclerView with two row kinds: one header row
 * describing the list and its creator, and book rows. Each item's layout resource id doubles as
 * its view type: getItemViewType maps the item class to a layout, onCreateViewHolder inflates that
 * layout, and onBindViewHolder casts the item to match the holder. Both holders share the
 * presenter given to the adapter, which receives clicks, like and dislike actions, exposure
 * tracking and bookshelf actions. Description expand state is stored on the data items, so a
 * recycled row restores it when rebound.
 */
package zalverel.booklist;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.online.ui.booklist.detail.BookListItemActionView;
import com.torbedor.iReader.online.ui.booklist.detail.model.BookListDetailModel.Book;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.CircleImageView;
import com.torbedor.iReader.ui.view.StarView;
import com.torbedor.iReader.ui.view.widget.ExpandableTextView;

import app.maintab.recommend.BookListDetailPresenter;
import app.util2.ImageUtils;
import app.util2.StringUtils;
import zalverel.model.BookListBookItem;
import zalverel.model.BookListHeaderItem;

import java.util.List;

/**
 * Book holders are inner classes so they can reach checkInBookshelf and the current item list;
 * header holders are static and get the presenter through their constructor.
 */
public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Mixed list of BookListHeaderItem and BookListBookItem; null means zero rows. setItems only
     * assigns the field, so callers must trigger the RecyclerView refresh themselves.
     */
    @Nullable
    public List<Object> items;
    /**
     * Handed to every holder this adapter creates, so all rows report to the same presenter.
     */
    @NonNull
    public BookListDetailPresenter listener;

    public BookListAdapter(@NonNull BookListDetailPresenter listener) {
        this.listener = listener;
    }

    @Nullable
    public List<Object> getItems() {
        return items;
    }

    public void setItems(@Nullable List<Object> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so RecyclerView never asks to bind from it.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the layout id keeps this method and onCreateViewHolder in step. Any other item
        // class falls through to the superclass value, which onCreateViewHolder rejects with an
        // IllegalArgumentException.
        if (items != null) {
            Object item = items.get(position);
            if (item instanceof BookListHeaderItem) {
                return R.layout.book_list_header;
            } else if (item instanceof BookListBookItem) {
                return R.layout.book_list_item;
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Guards a bind that arrives after the list was cleared or nulled.
        if (items == null || items.isEmpty()) {
            return;
        }
        // The casts below rely on getItemViewType having paired this holder type with the matching
        // item class at the same position.
        if (holder instanceof BookViewHolder) {
            ((BookViewHolder) holder).bindBook((BookListBookItem) items.get(position));
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bindHeader((BookListHeaderItem) items.get(position));
        } else {
            throw new IllegalArgumentException("不支持的类型");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // For example, a BookListHeaderItem yields R.layout.book_list_header here, so that layout
        // is inflated into a HeaderViewHolder.
        if (viewType == R.layout.book_list_header) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_list_header, parent, false);
            return new HeaderViewHolder(headerView, listener);
        } else if (viewType == R.layout.book_list_item) {
            View bookView = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_list_item, parent, false);
            return new BookViewHolder(bookView, listener);
        } else {
            throw new IllegalArgumentException("不支持的类型" + viewType);
        }
    }

    /**
     * 书籍是否已在书架中（先按书籍 id 查找，再按本地书籍文件名查找）
     */
    private boolean checkInBookshelf(@Nullable String name, @Nullable String id) {
        // A blank id returns false straight away, without even trying the file-name lookup.
        if (StringUtils.isBlank(id)) {
            return false;
        }
        boolean isInLocalBookshelf = false;
        try {
            // The id must be numeric. A value such as "12a" throws NumberFormatException, which is
            // caught below, so the book counts as not on the shelf.
            int bookId = Integer.parseInt(id);
            isInLocalBookshelf = PluginRely.isExistInBookshelf(bookId);
            // Fallback lookup by local file path: the book directory plus the name wrapped in two
            // bracket characters, ending in ".ebk3". It runs only when the id lookup failed and a
            // name exists.
            if (!isInLocalBookshelf && name != null) {
                isInLocalBookshelf = PluginRely.isExistInBookshelf(
                        PATH.getBookDir() + "\u300A" + name + "\u300B.ebk3");
            }
        } catch (Exception e) {
            // Any failure is logged and the result stays as found so far, which is false unless
            // the id lookup had already succeeded.
            LOG.e(e);
        }
        return isInLocalBookshelf;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public CircleImageView avatarView;
        public TextView nameView;
        public TextView timeView;
        public ExpandableTextView descView;
        public @NonNull
        BookListDetailPresenter listener;

        public HeaderViewHolder(View itemView, @NonNull BookListDetailPresenter listener) {
            super(itemView);
            this.listener = listener;
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            avatarView = (CircleImageView) itemView.findViewById(R.id.ivIcon);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
            timeView = (TextView) itemView.findViewById(R.id.tvTime);
            descView = (ExpandableTextView) itemView.findViewById(R.id.tvDesc);

            View shadowView = itemView.findViewById(R.id.descExpandShadow);
            View arrowView = itemView.findViewById(R.id.descExpandArrow);
            // Links the fade shadow and arrow views to the expandable text so it can show or hide
            // them as it expands.
            descView.setExpandViews(shadowView, arrowView);

        }

        public void bindHeader(final @NonNull BookListHeaderItem item) {

            // Without both info and user nothing is bound, so a recycled header keeps whatever it
            // showed before.
            if (item.info == null || item.user == null) {
                return;
            }

            titleView.setText(item.info.name);
            // 图像占位加载图
            Drawable placeholderDrawable = titleView.getResources().getDrawable(R.drawable.profile_default_avatar_slide);
            ImageUtils.loadImage(avatarView, item.user.avatar, 0, placeholderDrawable, null);
            nameView.setText(item.user.nickName);
            timeView.setText(item.info.updateTime);

            if (TextUtils.isEmpty(item.info.desc)) {
                descView.setVisibility(View.GONE);
            } else {
                descView.setVisibility(View.VISIBLE);
                descView.setText(item.info.desc);
            }
            // Applies the state stored on the item, so a recycled view shows the expansion the
            // user last chose for this header.
            descView.setExpand(item.expanded);
            descView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores rapid repeated taps, as every click handler in this adapter does.
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    // The item flag flips before the view toggles so the stored state and the view
                    // stay in step for later rebinds.
                    item.expanded = !item.expanded;
                    getDescView().toggle();

                }
            });
            View.OnClickListener clickHomepageListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    // The name and the avatar share this handler, so tapping either passes the
                    // creator's homepage to the presenter.
                    getListener().showMessage(item.user.homepage);
                }
            };
            nameView.setOnClickListener(clickHomepageListener);
            avatarView.setOnClickListener(clickHomepageListener);
        }

        ExpandableTextView getDescView() {
            return descView;
        }

        public @NonNull
        BookListDetailPresenter getListener() {
            return listener;
        }
    }

    public class BookViewHolder extends RecyclerView.ViewHolder {

        public @NonNull
        BookListDetailPresenter getListener() {
            return listener;
        }

        public @NonNull BookListDetailPresenter listener;

        public View bookGroup;
        public BookCoverView bookCover;  // 书籍封面
        public TextView titleView;
        public TextView tagView;
        public TextView scoreView;
        public StarView starView;
        public TextView authorView;
        public ExpandableTextView descView;
        public View actionGroup;
        public BookListItemActionView likeAction;
        public BookListItemActionView dislikeAction;
        public BookListItemActionView readAction;
        public View divider;

        public BookViewHolder(View itemView, @NonNull BookListDetailPresenter listener) {
            super(itemView);
            this.listener = listener;

            bookGroup = itemView.findViewById(R.id.bookGroup);
            bookCover = (BookCoverView) itemView.findViewById(R.id.bookView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            tagView = (TextView) itemView.findViewById(R.id.tvPrompt);
            scoreView = (TextView) itemView.findViewById(R.id.tvScore);
            // Sets the number typeface once per holder, since rebinding only changes the text.
            scoreView.getPaint().setTypeface(Util.getNumberTypeFace());

            starView = (StarView) itemView.findViewById(R.id.starView);
            // The star width is 12 dip, converted to pixels.
            starView.setStarWidth(Util.dipToPixel2(12));

            authorView = (TextView) itemView.findViewById(R.id.tvAuthor);
            descView = (ExpandableTextView) itemView.findViewById(R.id.tvDesc);

            View shadowView = itemView.findViewById(R.id.descExpandShadow);
            View arrowView = itemView.findViewById(R.id.descExpandArrow);
            descView.setExpandViews(shadowView, arrowView);

            actionGroup = itemView.findViewById(R.id.actionGroup);
            likeAction = (BookListItemActionView) itemView.findViewById(R.id.actionLike);
            dislikeAction = (BookListItemActionView) itemView.findViewById(R.id.actionDislike);
            readAction = (BookListItemActionView) itemView.findViewById(R.id.actionRead);
            divider = itemView.findViewById(R.id.divider);
        }

        ExpandableTextView getDescView() {
            return descView;
        }

        private void bindBook(final @NonNull BookListBookItem listItem) {
            final Context context = itemView.getContext();
            final Book book = listItem.book;
            // A null book skips the whole bind, so the recycled views keep their previous content
            // and listeners.
            if (book == null) {
                return;
            }
            // 添加曝光点
            listener.addExposeBlock(book);

            // 设置图片封面
            ImageUtils.loadCover(bookCover, book.cover, null);

            titleView.setText(book.name);
            if (!StringUtils.isBlank(book.tag)) {
                tagView.setVisibility(View.VISIBLE);
                tagView.setText(book.tag);
                // The tag is recoloured only when its background is a GradientDrawable. Two tag
                // values get tagColor, a third gets contentColor, and every other tag gets
                // priceColor.
                if (tagView.getBackground() instanceof GradientDrawable) {
                    GradientDrawable background = (GradientDrawable) tagView.getBackground();
                    if ("独家".equals(book.tag) || "首发".equals(book.tag)) {
                        background.setColor(Book.tagColor);
                    } else if ("上新".equals(book.tag)) {
                        background.setColor(Book.contentColor);
                    } else {
                        background.setColor(Book.priceColor);
                    }
                }
            } else {
                tagView.setVisibility(View.GONE);
            }

            float score;
            try {
                // A null rating becomes 0, and an unparseable one is logged and also becomes 0.
                // Any score of 0 or less hides both the score text and the stars.
                score = book.bookRating != null ? Float.parseFloat(book.bookRating) : 0;
            } catch (Exception e) {
                LOG.e(e);
                score = 0;
            }
            if (score > 0) {
                scoreView.setVisibility(View.VISIBLE);
                starView.setVisibility(View.VISIBLE);

                // The raw rating string gets a one-character suffix. The spans below cover only
                // that last character, making it 10dip and bold. For example, "8.5" plus the
                // suffix has length 4, so the spans cover index 3 to 4.
                String str = book.bookRating + "\u5206";
                int length = str.length();

                SpannableString ss = new SpannableString(str);
                AbsoluteSizeSpan span = new AbsoluteSizeSpan(10, true);
                ss.setSpan(span, length - 1, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                StyleSpan bold_two = new StyleSpan(Typeface.BOLD);
                ss.setSpan(bold_two, length-1, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                scoreView.setText(ss);


                starView.setScore(10, score);
            } else {
                scoreView.setVisibility(View.GONE);
                starView.setVisibility(View.GONE);
            }

            // Builds "author · category". With only an author the text is "author · " with a
            // trailing separator; with only a category it is the category alone; with neither it
            // is empty.
            StringBuilder authorBuilder = new StringBuilder();
            if (!StringUtils.isBlank(book.author)) {
                authorBuilder.append(book.author);
            }
            if (authorBuilder.length() > 0) {
                authorBuilder.append(" · ");
            }
            if (!StringUtils.isBlank(book.category)) {
                authorBuilder.append(book.category);
            }
            authorView.setText(authorBuilder);

            if (!StringUtils.isBlank(book.description)) {
                descView.setVisibility(View.VISIBLE);
                descView.setText(book.description);
            } else {
                descView.setVisibility(View.GONE);
            }
            // Expand state comes from the book, so recycled rows restore the user's choice; the
            // click handler flips it before toggling, as in the header.
            descView.setExpand(book.expanded);
            descView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    book.expanded = !book.expanded;
                    getDescView().toggle();
                }
            });
            // A likable book shows a default label when its count is "0", otherwise the count. Its
            // tap reports an event and hands the book and current adapter position to the
            // presenter.
            if (book.likable) {
                if ("0".equals(book.like)) {
                    likeAction.textView.setText("好看");
                } else {
                    likeAction.textView.setText(book.like);
                }

                likeAction.imageView.setImageResource(R.drawable.booklist_detail_like);
                likeAction.textView.setTextColor(context.getResources().getColor(R.color.item_h2_text_color));
                likeAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PluginRely.inQuickClick()) {
                            return;
                        }
                        getListener().sendClickEvent("like", book.id, "13-203-300-400-502-c");
                        getListener().likeBook(book, getAdapterPosition());
                    }
                });
            } else {
                // A book that can no longer be liked shows its count and loses its click handler.
                likeAction.textView.setText(book.like);
                likeAction.setOnClickListener(null);
                // pendingLikeAnimate is cleared on the first bind that sees it, so the animation
                // plays once. Later binds show the highlighted icon and colour instead.
                if (book.pendingLikeAnimate) {
                    book.pendingLikeAnimate = false;
                    likeAction.playLikeAnimation();
                } else {
                    likeAction.imageView.setImageResource(R.drawable.booklist_detail_like_highlight);
                    likeAction.textView.setTextColor(context.getResources().getColor(R.color.color_FFE8554D));
                }
            }
            // Dislike mirrors the like logic but has no animation, so the highlighted state is
            // applied directly.
            if (book.dislikeable) {
                if ("0".equals(book.dislike)) {
                    dislikeAction.textView.setText("不好看");
                } else {
                    dislikeAction.textView.setText(book.dislike);
                }

                dislikeAction.imageView.setImageResource(R.drawable.booklist_detail_dislike);
                dislikeAction.textView.setTextColor(context.getResources().getColor(R.color.item_h2_text_color));
                dislikeAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PluginRely.inQuickClick()) {
                            return;
                        }
                        getListener().sendClickEvent("dislike", book.id, "13-203-300-400-503-c");
                        getListener().dislikeBook(book, getAdapterPosition());
                    }
                });
            } else {
                dislikeAction.textView.setText(book.dislike);
                dislikeAction.imageView.setImageResource(R.drawable.booklist_detail_dislike_highlight);
                dislikeAction.textView.setTextColor(context.getResources().getColor(R.color.color_FFE8554D));
                dislikeAction.setOnClickListener(null);
            }


            // The bookshelf lookup runs on every bind and chooses between an open-book action and
            // an add-to-bookshelf action.
            if (BookListAdapter.this.checkInBookshelf(book.name, book.id)) {
                readAction.textView.setText("立即阅读");
                readAction.imageView.setImageResource(R.drawable.booklist_detail_read);
                readAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PluginRely.inQuickClick()) {
                            return;
                        }
                        getListener().openBook(book.id);
                    }
                });
            } else {
                readAction.textView.setText("加入书架");
                readAction.imageView.setImageResource(R.drawable.booklist_detail_add_to_bookshelf);
                readAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PluginRely.inQuickClick()) {
                            return;
                        }
                        // Adding requires an id; with a null id the tap does nothing, not even the
                        // click event.
                        if (book.id != null) {
                            getListener().sendClickEvent("add_bookshelf", book.id, "13-203-300-400-504-c");
                            getListener().importToBookshelf(book.id);
                        }
                    }
                });
            }
            bookGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    // The whole book area reports a click with an empty action name, then passes
                    // the book url to the presenter.
                    getListener().sendClickEvent("", book.id, "13-203-300-400-501-c");
                    getListener().showMessage(book.url);
                }
            });
            View.OnLongClickListener longClickListener = null;
            // Only the list owner gets long-press handling. For others the null listener clears
            // any handler left from a previous bind of this recycled holder.
            if (listener.isOwner()) {
                longClickListener = new BookLongClickListener(this, book);
            }
            bookGroup.setOnLongClickListener(longClickListener);
            descView.setOnLongClickListener(longClickListener);
            actionGroup.setOnLongClickListener(longClickListener);

            // 最后一项不显示分割线
            if (BookListAdapter.this.getItems() != null) {
                // Compares by reference with the list's last element, so only the final book row
                // hides its divider. For example, with [header, b1, b2], only b2 hides it.
                boolean isLastItem = BookListAdapter.this.getItems().get(BookListAdapter.this.getItems().size() - 1) == listItem;
                if (isLastItem) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
