package com.torbedor.iReader.knowledge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.ListenerSite;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of entries of the reader's "more" sheet (ReadMoreLayout, shown by WindowReadMoreMenu).
 * Each entry is a ReadMoreMenuItem; a tap hands its MenuItem to the ListenerSite, which maps the
 * ids to reader actions (see app.magazine.ReadMoreMenuHelper): 16 book details, 19 share,
 * 20 search the book, 21 add a bookmark, 23 add to a book list, 25 reward, 26 hide ideas, 27 show ideas, 32 the book's circle.
 * Which entries appear follows setMenuStatus.
 */
public class ReadMoreMenu extends LinearLayout {

    public static final int ID_DETAIL = 16;
    public static final int ID_SHARE = 19;
    public static final int ID_SEARCH = 20;
    public static final int ID_BOOKMARK = 21;
    public static final int ID_BOOK_LIST = 23;
    public static final int ID_REWARD = 25;
    public static final int ID_HIDE_IDEA = 26;
    public static final int ID_SHOW_IDEA = 27;
    public static final int ID_CIRCLE = 32;

    public ListenerSite listenerSite;
    public final List<MenuItem> items = new ArrayList<>();

    public ReadMoreMenu(Context context) {
        this(context, null);
    }

    public ReadMoreMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int padding = Util.dipToPixel(context, 8);
        setPadding(padding, 0, padding, Util.dipToPixel(context, 16));
    }

    public void setListenerSite(ListenerSite listenerSite) {
        this.listenerSite = listenerSite;
    }

    /**
     * Builds the entries, in the order the reader passes its state (see
     * WindowReadMoreMenu.resetMenuStatus and ReadMoreMenuHelper.showMenu).
     *
     * @param hasBrightness   the reader shows its brightness panel itself (no entry here)
     * @param hasBackground   the reader shows its background panel itself (no entry here)
     * @param nightMode       the sheet is shown in night mode
     * @param hideCollect     the book may not be put in a book list
     * @param onlineBook      the book has an id on the server: book list, reward
     * @param hasCircle       the book has a readers' circle
     * @param hasBookMark     the page being read has a bookmark
     * @param circleCount     new posts in the circle since the last visit; shown as a badge when > 0
     * @param showNote        the idea switch is offered
     * @param showTimer       the reader shows its timer itself (no entry here)
     * @param noBookInfo      no book details can be shown
     */
    public void setMenuStatus(boolean hasBrightness, boolean hasBackground, boolean nightMode, boolean hideCollect,
                              boolean onlineBook, boolean hasCircle, boolean hasBookMark, int circleCount,
                              boolean showNote, boolean showTimer, boolean noBookInfo) {
        items.clear();
        removeAllViews();
        if (hasCircle) {
            addEntry(new MenuItem("书友圈", R.drawable.discover_icon_circle, ID_CIRCLE), circleCount);
        }
        if (onlineBook && !hideCollect) {
            addEntry(new MenuItem("加入书单", R.drawable.booklist_add_book_selector, ID_BOOK_LIST), 0);
        }
        addEntry(new MenuItem(hasBookMark ? "已加书签" : "添加书签", R.drawable.bookmark2, ID_BOOKMARK), 0);
        addEntry(new MenuItem("分享", R.drawable.bookshelf_edit_more_share, ID_SHARE), 0);
        addEntry(new MenuItem("搜索", R.drawable.menu_more_search, ID_SEARCH), 0);
        if (onlineBook) {
            addEntry(new MenuItem("打赏", R.drawable.bookshelf_reward_book_icon, ID_REWARD), 0);
        }
        if (showNote) {
            boolean ideasOn = SPHelper.getInstance().isIdeaSwitchOn();
            addEntry(ideasOn
                    ? new MenuItem("隐藏想法", R.drawable.icon_wonderful_note_close, ID_HIDE_IDEA)
                    : new MenuItem("显示想法", R.drawable.icon_wonderful_note_open, ID_SHOW_IDEA), 0);
        }
        if (!noBookInfo) {
            addEntry(new MenuItem("书籍详情", R.drawable.menu_more_detail, ID_DETAIL), 0);
        }
        setAlpha(nightMode ? 0.8f : 1f);
    }

    private void addEntry(final MenuItem item, int badge) {
        items.add(item);
        ReadMoreMenuItem view = new ReadMoreMenuItem(getContext());
        view.menuTitle.setText(item.mName);
        view.menuIcon.setImageResource(item.mImageId);
        if (badge > 0) {
            view.redPointNum.setText(badge > 99 ? "99+" : String.valueOf(badge));
            view.redPointNum.setVisibility(View.VISIBLE);
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                if (listenerSite != null) {
                    listenerSite.onSite(item);
                }
            }
        });
        LayoutParams lp = new LayoutParams(Util.dipToPixel(getContext(), 72), ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(view, lp);
    }
}
