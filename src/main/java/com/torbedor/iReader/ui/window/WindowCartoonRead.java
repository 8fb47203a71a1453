package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.util.ArrayList;

/**
 * The menu of the comic reader. The top bar holds back (33), add to bookshelf (18), download (34),
 * gift (12), the audio entry and more (36); a tap is passed to the ListenerMenuBar with the
 * window's id. The bottom panel holds the page seek bar of the chapter with the previous and
 * next chapter buttons and the reset button (their String tags "Pre", "Next" and "Reset" reach
 * the click listener), and the menu items laid out in col columns for the IWindowMenu.
 */
@SuppressLint("ViewConstructor")
public class WindowCartoonRead extends WindowBase {

    /** Menu id of the danmu item, whose label follows the danmu switch. */
    public static final int MENU_DANMU = 15;
    /** Seek values are pages times this, so the thumb moves smoothly between pages. */
    public static final int SEEK_SCALE = 100;

    public String bookId;
    public boolean giftEnabled;
    public boolean needAdjustPadding;
    public boolean addBkVisible;
    public boolean nightCheck;
    public boolean danmuCheck;
    public int barPadding;
    public int col = 4;
    public int downloadNum;
    public int maxValue = 1, minValue = 1, curValue = 1, step = 1;
    public ArrayList<MenuItem> menus;

    public ListenerMenuBar listenerMenuBar;
    public IWindowMenu windowMenu;
    public WindowMenu_Bar.IRedPointListener redPointListener;
    public PlayTrendsView.IEventListener audioListener;
    public ListenerSeek listenerSeek;
    public View.OnClickListener clickListener;

    public LinearLayout titleBar;
    public LinearLayout bottomPanel;
    public TextView addBookshelfView;
    public TextView downloadView;
    public TextView giftView;
    public TextView danmuItemView;
    public PlayTrendsView audioView;
    public Line_SeekBar seekBar;
    public TextView chapNameView;
    public TextView pageIndexView;
    public ImageView resetView;
    public TextView preChapView;
    public TextView nextChapView;

    public WindowCartoonRead(Context context, String bookId, boolean giftEnabled) {
        super(context);
        this.bookId = bookId;
        this.giftEnabled = giftEnabled;
        danmuCheck = ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        buildTitleBar();
        buildBottomPanel();
        refreshWhenNightChanged();
        adjustPadding();
    }

    private void buildTitleBar() {
        Context context = getContext();
        titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Util.dipToPixel2(context, 12);
        titleBar.setPadding(padding, barPadding, padding, 0);

        titleBar.addView(createBarItem("返回", 33), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The space between back and the other items takes the rest of the bar.
        titleBar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        audioView = new PlayTrendsView(context);
        audioView.setEventListener(audioListener);
        titleBar.addView(audioView);
        addBookshelfView = createBarItem("加入书架", 18);
        titleBar.addView(addBookshelfView);
        downloadView = createBarItem("", 34);
        titleBar.addView(downloadView);
        changeDownloadNum(downloadNum);
        giftView = createBarItem("礼物", 12);
        giftView.setVisibility(giftEnabled ? VISIBLE : GONE);
        titleBar.addView(giftView);
        titleBar.addView(createBarItem("更多", 36));
        updateIvAddBookshelf();
        addTitleBar(titleBar);
    }

    private TextView createBarItem(String text, final int menuId) {
        TextView view = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 8);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenerMenuBar != null && !Util.inQuickClick()) {
                    // The offset is where the bar's content starts, under its top padding.
                    int y = titleBar.getTop() + titleBar.getPaddingTop() + titleBar.getHeight();
                    listenerMenuBar.onMenuBar(getId(), menuId, 0, y);
                }
            }
        });
        return view;
    }

    private void buildBottomPanel() {
        Context context = getContext();
        bottomPanel = new LinearLayout(context);
        bottomPanel.setOrientation(LinearLayout.VERTICAL);

        ViewGroup progressBox = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_jump2, null);
        seekBar = (Line_SeekBar) progressBox.findViewById(R.id.read_jump_group_id);
        progressBox.findViewById(R.id.disable_skbProgress).setVisibility(GONE);
        Aliquot neg = new Aliquot(0, R.drawable.icon_schedule_triangle_pressed, 1);
        Aliquot pos = new Aliquot(0, R.drawable.icon_schedule_triangle_normal, 0);
        neg.mAliquotValue = -step * SEEK_SCALE;
        pos.mAliquotValue = step * SEEK_SCALE;
        seekBar.init(maxValue * SEEK_SCALE, minValue * SEEK_SCALE, curValue * SEEK_SCALE, neg, pos, false);
        seekBar.setListenerSeek(listenerSeek);
        chapNameView = (TextView) progressBox.findViewById(R.id.read_chap_Name);
        pageIndexView = (TextView) progressBox.findViewById(R.id.read_chap_currJump);
        resetView = (ImageView) progressBox.findViewById(R.id.read_jump_reset);
        preChapView = (TextView) progressBox.findViewById(R.id.read_pre_Chap);
        nextChapView = (TextView) progressBox.findViewById(R.id.read_next_Chap);
        preChapView.setText("上一话");
        nextChapView.setText("下一话");
        preChapView.setTag("Pre");
        nextChapView.setTag("Next");
        resetView.setTag("Reset");
        preChapView.setOnClickListener(clickListener);
        nextChapView.setOnClickListener(clickListener);
        resetView.setOnClickListener(clickListener);
        // The chapter name and page index show only while the thumb is dragged.
        setRemindVisible(INVISIBLE);
        setPagePercent(curValue, maxValue);
        bottomPanel.addView(progressBox);

        if (menus != null && menus.size() > 0) {
            LinearLayout row = null;
            int columns = Math.max(col, 1);
            for (int i = 0; i < menus.size(); i++) {
                if (i % columns == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    bottomPanel.addView(row);
                }
                row.addView(createMenuItem(menus.get(i)), new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            // The last row is filled up so its items keep the width of the rows above.
            int rest = menus.size() % columns;
            for (int i = rest == 0 ? columns : rest; i < columns; i++) {
                row.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
        addButtom(bottomPanel);
    }

    private View createMenuItem(final MenuItem item) {
        Context context = getContext();
        FrameLayout box = new FrameLayout(context);
        box.setVisibility(item.mVISIBLE);
        TextView label = new TextView(context);
        int padding = Util.dipToPixel2(context, 10);
        label.setPadding(0, padding, 0, padding);
        label.setGravity(Gravity.CENTER);
        if (item.mImageId != 0) {
            label.setCompoundDrawablesWithIntrinsicBounds(0, item.mImageId, 0, 0);
        }
        label.setText(item.mName);
        box.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (item.mId == MENU_DANMU) {
            danmuItemView = label;
            setCartoonDanmuCheck(danmuCheck);
        }
        // The red point starts hidden; the listener decides whether the item shows it.
        View redPoint = new View(context);
        redPoint.setBackgroundColor(Color.RED);
        redPoint.setVisibility(GONE);
        int size = Util.dipToPixel2(context, 6);
        FrameLayout.LayoutParams pointParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        box.addView(redPoint, pointParams);
        if (redPointListener != null) {
            redPointListener.onViewShow(item.mId, redPoint);
        }
        box.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (windowMenu != null && !Util.inQuickClick()) {
                    windowMenu.onClickItem(item, v);
                }
            }
        });
        box.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (windowMenu != null) {
                    windowMenu.onLongClickItem(item, v);
                }
                return true;
            }
        });
        return box;
    }

    public void setNeedAdjustPadding(boolean needAdjustPadding) {
        this.needAdjustPadding = needAdjustPadding;
    }

    /**
     * Keeps the bars clear of the screen cut-outs: with needAdjustPadding the left and right
     * system window insets are added to the bars' side padding.
     */
    public void adjustPadding() {
        if (titleBar == null || bottomPanel == null) {
            return;
        }
        int padding = Util.dipToPixel2(getContext(), 12);
        int left = needAdjustPadding ? Config_Read.mSystemWindowInsetLeft : 0;
        int right = needAdjustPadding ? Config_Read.mSystemWindowInsetRight : 0;
        titleBar.setPadding(padding + left, barPadding, padding + right, 0);
        bottomPanel.setPadding(left, 0, right, needAdjustPadding ? Config_Read.mSystemWindowInsetBottom : 0);
    }

    /**
     * Shows the add-to-bookshelf item only while the book is not on the shelf.
     */
    public void updateIvAddBookshelf() {
        if (addBookshelfView != null) {
            addBookshelfView.setVisibility(addBkVisible ? VISIBLE : GONE);
        }
        adjustPadding();
    }

    public void setAddBkVisible(boolean visible) {
        addBkVisible = visible;
        updateIvAddBookshelf();
    }

    public void setIRedPointListener(WindowMenu_Bar.IRedPointListener listener) {
        redPointListener = listener;
    }

    /**
     * Top padding of the title bar, the status bar height when the bar shows over it.
     */
    public void setBarPadding(int padding) {
        barPadding = padding;
        adjustPadding();
    }

    public void setCol(int col) {
        this.col = col;
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        this.menus = menus;
    }

    public void setNightCheck(boolean night) {
        nightCheck = night;
        refreshWhenNightChanged();
    }

    /**
     * Colours the bars for the night or day mode set by setNightCheck.
     */
    public void refreshWhenNightChanged() {
        int background = nightCheck ? Color.rgb(0x22, 0x22, 0x22) : Color.WHITE;
        int text = nightCheck ? Color.rgb(0x88, 0x88, 0x88) : Color.rgb(0x33, 0x33, 0x33);
        if (titleBar != null) {
            titleBar.setBackgroundColor(background);
            setTextColor(titleBar, text);
        }
        if (bottomPanel != null) {
            bottomPanel.setBackgroundColor(background);
            setTextColor(bottomPanel, text);
        }
    }

    private static void setTextColor(ViewGroup group, int color) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            } else if (child instanceof ViewGroup) {
                setTextColor((ViewGroup) child, color);
            }
        }
    }

    public void setCartoonDanmuCheck(boolean open) {
        danmuCheck = open;
        if (danmuItemView != null) {
            danmuItemView.setText(open ? "弹幕开" : "弹幕关");
        }
    }

    public void setListenerMenuBar(ListenerMenuBar listener) {
        listenerMenuBar = listener;
    }

    public void setIWindowMenu(IWindowMenu menu) {
        windowMenu = menu;
    }

    public void setAudioShowClickListener(PlayTrendsView.IEventListener listener) {
        audioListener = listener;
        if (audioView != null) {
            audioView.setEventListener(listener);
        }
    }

    /**
     * Whether the gift item is on screen, so a guide can point at it.
     */
    public boolean isGiftShown() {
        return giftView != null && giftView.isShown();
    }

    /**
     * Range and position of the seek bar in pages: max pages, min page, current page, and the page
     * step of the step buttons.
     */
    public void initWindowReadProgress(int max, int min, int current, int step) {
        this.step = step;
        setProgressParam(max, min, current);
    }

    /**
     * Moves the seek bar to another range or page, keeping the step.
     */
    public void setProgressParam(int max, int min, int current) {
        maxValue = max;
        minValue = min;
        curValue = current;
        if (seekBar != null) {
            seekBar.setSeekParam(max * SEEK_SCALE, min * SEEK_SCALE, current * SEEK_SCALE);
            setPagePercent(current, max);
        }
    }

    public void setListenerSeek(ListenerSeek listener) {
        listenerSeek = listener;
        if (seekBar != null) {
            seekBar.setListenerSeek(listener);
        }
    }

    public void setRemindVisible(int visibility) {
        if (chapNameView != null) {
            chapNameView.setVisibility(visibility);
        }
        if (pageIndexView != null) {
            pageIndexView.setVisibility(visibility);
        }
    }

    public void setChapName(String name) {
        if (chapNameView != null) {
            chapNameView.setText(name);
        }
    }

    @SuppressLint("SetTextI18n")
    public void setPagePercent(int page, int total) {
        if (pageIndexView != null) {
            pageIndexView.setText(page + "/" + total);
        }
    }

    /**
     * The reset button only works when the position differs from where the book was opened.
     */
    public void setResetButtonStatus(boolean enabled) {
        if (resetView != null) {
            resetView.setEnabled(enabled);
            resetView.setAlpha(enabled ? 1.0f : 0.4f);
        }
    }

    @SuppressLint("SetTextI18n")
    public void changeDownloadNum(int num) {
        downloadNum = num;
        if (downloadView != null) {
            downloadView.setText(num > 0 ? "下载(" + num + ")" : "下载");
        }
    }

    /**
     * The listener gets the clicks of the previous, next and reset buttons, not of the window.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
        if (preChapView != null) {
            preChapView.setOnClickListener(listener);
            nextChapView.setOnClickListener(listener);
            resetView.setOnClickListener(listener);
        }
    }
}
