/*
 * Base GridView for a bookshelf that turns touch points into adapter positions, lets a horizontal
 * finger drag mark items through a SelectionAdapter, hands every touch to a floating drag view
 * while one is shown, and animates the items that shift when one item moves from one position to
 * another. setAdapter only accepts a SelectionAdapter, and dispatchTouchEvent does no selection
 * work until one with items is set. dispatchTouchEvent runs first on each event and keeps the
 * per-gesture fields (downX, downY, dragAxis, dragMoved, selectionMode, lastDraggedIndex).
 * onTouchEvent then reads selectionMode to decide whether GridView's own handling runs. Subclasses
 * supply the visible item count and the row offset that the hit tests use.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.listener.ShelfStateListener;
import zalverel.listener.OnFolderSelectAllListener;
import zalverel.bookshelf.ShelfClickListener;
import app.reader.model.BookHolder;
import zalverel.bookshelf.ShelfManager;
import zalverel.bookshelf.SelectionAdapter;
import analytics.EventReporter;
import zalverel.animation.AnimationUtils2;

import java.util.LinkedList;

/**
 * Abstract: each subclass must say how many children are visible and how far below a row's top its
 * cover starts; the other methods read both through getVisibleItemCount and getRowOffset.
 */
public abstract class AbsViewGridBookShelf extends GridView {


    // ===== 常量 =====
    public static final int NO_POSITION = -1;

    // ===== View 状态 / 缓存 =====
    public SelectionAdapter selectionAdapter; // 适配器引用
    public boolean isSelecting;
    /**
     * Becomes true after a horizontal drag marks its first item, and is cleared on each
     * ACTION_DOWN and on every event while drag selection is off. While true, onTouchEvent skips
     * GridView's handling of move and up, and a ViewGridBookShelf ignores touches at or above the
     * edit bar.
     */
    public boolean selectionMode; // 是否开启拖动选择
    /**
     * Fixed at the first enabled item a horizontal drag hits, as the negation of isSelectable for
     * that item, then applied to every item the finger passes over in that gesture.
     */
    public boolean toBeSelected; // true=选中；false=取消
    public boolean interceptEnabled = true;
    /**
     * One-shot flag that is cleared by the next requestLayout, so it drops at most one layout
     * request.
     */
    public boolean suppressLayout = false; // 抑制布局
    /**
     * Filled by toWindowY. If the context is not an Activity, the array keeps its last values,
     * which start as 0, 0.
     */
    public int[] windowLocation = new int[2]; // 缓存窗口坐标，避免频繁 new
    /**
     * Holds 0 until the finger first moves beyond touchSlop, then holds AXIS_HORIZONTAL or
     * AXIS_VERTICAL for the rest of the gesture. It is reset on down, up and cancel.
     */
    public int dragAxis; // 0=未判定 1=Vertical;2=Horizontal
    /**
     * Keeps consecutive ACTION_MOVE events over the same item from calling setSelected on it
     * again.
     */
    public int lastDraggedIndex = -1; // 上次选区最后索引或上次移动选中的item位置
    public int lastIndex = -1;
    /**
     * Cached by animateShift before updateFirstChildBounds reads it. It stays -1 until the first
     * animation.
     */
    public int columnCount = -1;
    public int lastSelectIndex = -1;
    public long downTime = 0L;
    public float lastTouchY = 0;
    /**
     * Recorded only while the drag view is shown, together with lastTouchY.
     */
    public long lastEventTime = 0;
    /**
     * Set back to true when the shift animation set ends.
     */
    public boolean animationIdle = true;
    /**
     * Translation values built from child 0 at the start of animateShift. A forward shift uses
     * them with firstChild for any position whose view is not on screen.
     */
    public Rect firstChildBounds = new Rect();
    public View firstChild;
    public static final float SCALE_NORMAL = 1.0f;
    public static final float SCALE_ENLARGE = 1.1f;
    public static final int ANIM_DURATION_SHORT = 200;
    public static final int ANIM_DURATION_MEDIUM = 250;
    public static final int ANIM_DURATION_LONG = 300;
    public static final float SCALE_SHRINK = 0.95f;

    // ===== 手势选择 & 拖拽相关字段 =====

    // 手势识别相关字段
    public int headerOffset;
    public int dragOffset;

    public float downX; // 按下时的 X 坐标（判定轴向）
    public float downY; // 按下时的 Y 坐标（判定轴向）
    /**
     * Screen Y of the last ACTION_DOWN. In the bottom multi-window pane it is converted to
     * decor-view coordinates.
     */
    public float downRawY;

    // 选中态管理
    public boolean dragMoved; // 是否发生过拖拽

    // 拖拽相关字段
    public boolean dragSelectActive; // 是否开启拖拽选择
    /**
     * A horizontal drag selects items only when this is true or the shelf mode is Edit_Normal.
     */
    public boolean allowDragSelect; // 是否允许进入拖拽选择（业务层开关）
    /**
     * First enabled item hit in the current drag. NO_INDEX means no start has been fixed yet.
     */
    public int dragStartIndex; // 拖拽起始索引
    public BookHolder draggedBook;
    /**
     * minReached and maxReached are reset to NO_INDEX at each new gesture and at startDragSelect.
     */
    public int minReached;
    public int maxReached;

    public static final int AXIS_VERTICAL = 1;
    public static final int AXIS_HORIZONTAL = 2;
    public static final int NO_INDEX = -1;
    public static final int EDGE_PADDING_PX = Util.dipToPixel2(APP.getAppContext(), 15);

    /**
     * Subtracted, together with the cover's right padding, from a child's right edge to get the
     * column boundary in hitTestPosition.
     */
    public static final int COLUMN_GAP_PX = Util.dipToPixel(IreaderApplication.getInstance(), 25);


    public static int DRAG_DELAY_MS = 150;
    public static int ANIM_DELAY_MS = 150;
    /**
     * Pixels the shelf scrolls on each auto-scroll tick while a dragged book is held near an edge.
     */
    public static final int AUTO_SCROLL_STEP = Util.dipToPixel2(APP.getAppContext(), 10);

    public int touchSlop; // 触发拖拽选中的最小位移

    /**
     * Nothing in this class assigns it. Whenever it is non-null and shown, onTouchEvent sends it
     * every event. A non-null value also stops horizontal drag selection.
     */
    public BookDragView dragView; // 拖拽浮窗实体
    /**
     * Built in initView as a transparent full-size frame that holds a BookDragView image.
     */
    public FrameLayout dragOverlay; // 浮窗容器
    public PopupWindow dragPopup; // 独立浮窗
    public int dragStartIndex0;
    public OnFolderSelectAllListener folderSelectAllListener;
    /**
     * Screen Y of the latest event while the drag view is shown, in decor-view coordinates in the
     * bottom multi-window pane. getAdjustedTouchY derives its value from this.
     */
    public float rawTouchY;
    /**
     * Edit bar height plus the status bar height when the current ActivityBase uses a transparent
     * status bar. getPositionAt compares raw Y against it.
     */
    public int editBarHeight;

    public float touchX;
    public float touchY;

    /**
     * Found on every ACTION_DOWN with the strict getPositionAt test. It is -1 when the finger is
     * not on a cover.
     */
    public int pressedIndex; // 按下位置索引
    public ShelfClickListener shelfClickListener;
    public BookShelfFragment bookShelfFragment;

    public void setBookShelfFragment(BookShelfFragment bookShelfFragment) {
        this.bookShelfFragment = bookShelfFragment;
    }

    public BookShelfFragment getBookShelfFragment() {
        return bookShelfFragment;
    }

    public ShelfStateListener dragStateListener;

    // {{相关计算方法
    public abstract int getVisibleItemCount();

    /**
     * Extra inset below a row's top. Both hit tests add it to COVER_PADDING_TOP before a touch
     * counts as inside the row.
     */
    public abstract int getRowOffset();

    public int getExtraTopPadding() {
        return 0;
    }

    /**
     * 0 for the shelf; the folder grids answer BookImageFolderView.FOLDER_TYPE.
     */
    public int getGridType() {
        return 0;
    }

    /**
     * Items before the books (rows the adapter puts on top); none unless a grid has them.
     */
    public int getHeaderCount() {
        return 0;
    }
    // }}相关方法

    public AbsViewGridBookShelf(Context context) {
        // All three constructors end in initView, so the touch slop, the overlay and the edit bar
        // height are ready whichever constructor inflation uses.
        super(context);
        initView(context);
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Raising the flag drops the layout request that the focus change triggers. It is lowered
        // again afterwards in case no request came.
        suppressLayout = true;
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        suppressLayout = false;
    }

    @Override
    public void requestLayout() {
        // A skipped request still clears the flag. Later requests in the same pass reach GridView.
        if (!suppressLayout) {
            super.requestLayout();
        }
        suppressLayout = false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Needs columnCount set and a child at index 0. animateShift ensures both. As Rect(left, top,
     * right, bottom) it stores left = -width*(columns-1) and top = height. For example, width 200
     * and 3 columns give left -400 and top equal to the height. These are the same values
     * animateShift gives to an item in the last column during a forward shift.
     */
    private void updateFirstChildBounds() {

        View child = getChildAt(0);
        firstChildBounds = new Rect(-child.getWidth() * (columnCount - 1), child.getHeight(), 0, 0);
        firstChild = child;
    }

    public AbsViewGridBookShelf(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AbsViewGridBookShelf(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void logDebug(String s, Object... os) {
        LOG.I("AbsViewGridBookShelf", s);

    }

    // 初始化控件与行为
    @SuppressLint("InflateParams")
    private void initView(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop(); // 用于判定「拖拽选」托管
        // 初始化浮窗容器
        dragOverlay = new FrameLayout(context);
        // MATCH_PARENT on both axes so the overlay fills whatever container it is put in.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        dragOverlay.setBackgroundColor(getResources().getColor(android.R.color.transparent)); // 透明背景
        dragOverlay.setLayoutParams(frameParams);
        dragOverlay.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); // 容器内子 View 不抢焦点

        // 初始化拖拽图像 ImageView
        ImageView imageView = new BookDragView(context);
        imageView.setId(R.id.bookshelf_book_image);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); // 居中裁剪显示
        frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The drag image also gets MATCH_PARENT, so it fills the whole overlay.
        dragOverlay.addView(imageView, frameParams);

        editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height);
        // Only an ActivityBase that reports a transparent status bar adds the status bar height.
        // Any other current activity, or none, keeps the plain dimension.
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase
                && ((ActivityBase) APP.getCurrActivity()).isTransparentStatusBarAble()) {
            editBarHeight = editBarHeight + Util.getStatusBarHeight();
        }

    }

    /**
     * Lenient hit test used by positionAtPoint and positionAtOrBelow. It takes the first child of
     * each visible row, stepping by the column count, and picks the first row whose band runs from
     * top plus rowOffset plus COVER_PADDING_TOP down to the bottom. Columns are then split at each
     * child's right edge minus COVER_PADDING_RIGHT minus COLUMN_GAP_PX, so gaps between covers go
     * to a neighbour instead of missing. For example, with right edges 300 and 600 and a
     * subtraction of 50, x=400 gives column 1 and x=560 gives the last column.
     */
    private int hitTestPosition(int x, int y) {
        int y1 = getVisibleItemCount();
        int row = NO_POSITION;
        int col = NO_POSITION;
        for (int i = 0; i < y1; i += getNumColumns()) {
            View child = getChildAt(i);
            if (child == null) {
                continue;
            }
            //命中第一阶段, y 轴上下限，
            if (y <= child.getBottom()
                    && y >= child.getTop() + getRowOffset() + BookImageView.COVER_PADDING_TOP) {
                row = i / getNumColumns();
                break;
            }

        }
        if (row == NO_POSITION) {
            return NO_POSITION; // 未命中任何行
        }

        //命中列，这边要考虑排序等特殊形势
        int numColumns = getNumColumns();
        // A partial last row limits the scan to the children actually there. With 7 visible items
        // and 3 columns, row 2 has 7-6=1 item, so numColumns becomes 1.
        if (y1 - getNumColumns() * row < getNumColumns()) {
            numColumns = y1 % getNumColumns();
        }
        // A single column is taken directly. Otherwise the last-column branch would read a left
        // neighbour outside this row.
        if (numColumns == 1) {
            col = 0;
        } else {
            for (int i = 0; i < numColumns; i++) {
                View view = getChildAt(i + getNumColumns() * row);
                if (view == null) {
                    continue;
                }
                if (i == numColumns - 1) {
                    //最后一列
                    View leftView = getChildAt(i + getNumColumns() * row - 1);
                    boolean startShow = x >= leftView.getRight() - BookImageView.COVER_PADDING_RIGHT
                            - COLUMN_GAP_PX;
                    if (startShow) {
                        col = i;
                        break;
                    }
                } else {
                    if (i == 0) {
                        boolean startShow = x <= view.getRight() - BookImageView.COVER_PADDING_RIGHT
                                - COLUMN_GAP_PX;
                        if (startShow) {
                            col = 0;
                            break;
                        }
                    } else {
                        View leftView = getChildAt(i + getNumColumns() * row - 1);
                        boolean startShow = (x <= view.getRight() - BookImageView.COVER_PADDING_RIGHT
                                - COLUMN_GAP_PX)
                                && x > leftView.getRight() - BookImageView.COVER_PADDING_RIGHT
                                - COLUMN_GAP_PX;
                        if (startShow) {
                            col = i;
                            break;
                        }
                    }

                }
            }
        }
        if (row != NO_POSITION && col != NO_POSITION) {
            // row and col count from the first visible child, so adding getFirstVisiblePosition
            // gives the adapter position.
            return getFirstVisiblePosition() + row * getNumColumns() + col;
        } else {
            return NO_POSITION; // 在行内未命中任何列
        }
    }

    /**
     * Same as hitTestPosition, except that a point below the bottom of the last visible child
     * returns NO_POSITION instead of being matched to a row.
     */
    public int positionAtPoint(int x, int y) {
        int y1 = getVisibleItemCount();
        if (y1 > 0 && y > getChildAt(y1 - 1).getBottom()) {
            return NO_POSITION;
        }
        return hitTestPosition(x, y);
    }

    // 开启拖拽
    public boolean startDragSelect(boolean enterSelectMode, int position) {
        // A request to enter select mode is refused only if drag selection is already active. A
        // disabled position resets the start and returns false. Otherwise the item is selected and
        // becomes both the start and the last dragged index. dragSelectActive takes
        // enterSelectMode, so passing false selects one item and turns drag selection off.
        if (enterSelectMode && this.dragSelectActive) {
            logDebug("Drag selection is already active.");
            return false;
        }
        lastDraggedIndex = NO_INDEX;
        minReached = NO_INDEX;
        maxReached = NO_INDEX;
        if (!selectionAdapter.isItemEnabled(position)) {
            this.dragSelectActive = false;
            dragStartIndex = NO_INDEX;
            lastDraggedIndex = NO_INDEX;
            logDebug("Index %d is not selectable.", position);
            return false;
        }
        selectionAdapter.setSelected(position, true);
        this.dragSelectActive = enterSelectMode;
        dragStartIndex = position;
        lastDraggedIndex = position;
        logDebug("Drag selection initialized, starting at index %d.", position);
        return true;
    }

    public boolean setDragSelectActive(boolean active) {
        dragSelectActive = active;
        logDebug("Drag selection initialized, starting at index %d.", dragStartIndex);
        return true;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // 必须实现 IDragSelectAdapter
        if (!(adapter instanceof SelectionAdapter)) {
            throw new IllegalArgumentException("Adapter must be implement IDragSelectAdapter.");
        }
        this.selectionAdapter = (SelectionAdapter) adapter;
        super.setAdapter(adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the drag view is shown, every event is consumed here and never reaches GridView.
        // Move, up, cancel and outside are rewritten to view-local X and adjusted raw Y before
        // going to the drag view. ACTION_DOWN is not forwarded.
        if (isDragViewShown()) {
            touchX = event.getX();
            touchY = event.getY();
            rawTouchY = event.getRawY();
            // In the bottom multi-window pane, raw Y is made relative to the window's decor view
            // before the status bar adjustment.
            if (APP.isInMultiWindowBottom) {
                rawTouchY = toWindowY(rawTouchY);
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    event.setLocation(touchX, getAdjustedTouchY());
                    dragView.onDragTouchEvent(event);
                    break;
                case MotionEvent.ACTION_UP:
                    event.setLocation(touchX, getAdjustedTouchY());
                    dragView.onDragTouchEvent(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    event.setLocation(touchX, getAdjustedTouchY());
                    dragView.onDragTouchEvent(event);
                    break;
            }

            lastTouchY = touchY;
            lastEventTime = event.getEventTime();

            return true;
        }
        // The pressed index is found from the unconverted raw Y, while downRawY stores the
        // converted one.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) event.getX();
            downRawY = (int) event.getRawY();
            if (APP.isInMultiWindowBottom) {
                downRawY = toWindowY(downRawY);
            }
            pressedIndex = getPositionAt((int) event.getX(), (int) event.getY(), (int) event.getRawY());
        }

        // After a drag has started marking items, GridView does not get move, up, cancel or
        // outside. Move returns true, which keeps the gesture coming here, and up and cancel
        // return false.
        if (selectionMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    return true;
                case MotionEvent.ACTION_UP:
                    return false;
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                    return false;
            }
        }
        return super.onTouchEvent(event);

    }

    /**
     * Like positionAtPoint, but a point below the last visible child returns that child's
     * position. With first visible 12 and 8 visible children, the result is 19.
     */
    public int positionAtOrBelow(int x, int y) {
        int y1 = getVisibleItemCount();
        //说明已经绘制
        if (y1 > 0 && y > getChildAt(y1 - 1).getBottom()) {
            return getFirstVisiblePosition() + y1 - 1;
        }
        return hitTestPosition(x, y);
    }

    /**
     * @param x
     * @param y
     * @param rawY
     *
     * @return -1表示未命中任何位置
     */
    public int getPositionAt(int x, int y, int rawY) {
        // Strict hit test that counts only the cover area inside each cell. Padding and gaps
        // between covers return -1. For a ViewGridBookShelf in selection mode, a raw Y at or above
        // editBarHeight also returns -1.
        if (this instanceof ViewGridBookShelf && selectionMode) { //编辑模式下禁止行为
            if (rawY <= editBarHeight) {
                return -1;
            }
        }

        // The accepted bottom limit grows by the parent's scroll and shrinks by a FrameLayout top
        // margin. y must lie between paddingTop and bottom - paddingBottom + scrollY - topMargin.
        int scrollY = 0;
        if (getParent() != null) {
            scrollY = ((View) getParent()).getScrollY();
        }

        int topMargin = 0;
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            topMargin = ((FrameLayout.LayoutParams) getLayoutParams()).topMargin;
        }

        if (!(y >= getPaddingTop()
                && y <= getBottom() - getPaddingBottom() + scrollY - topMargin)) {
            return NO_POSITION;
        }


        int row = NO_POSITION, col = NO_POSITION;
        int start = 0;
        final int count = getChildCount();
        //绘制的item 位置
        for (int i = start; i < count; i += getNumColumns()) {
            View item = getChildAt(i);
            //命中第一阶段, y 轴上下限，
            if (y <= item.getBottom() - BookImageView.COVER_PADDING_BOTTOM
                    && y >= item.getTop() + getRowOffset() + BookImageView.COVER_PADDING_TOP) {
                row = i / getNumColumns();
                break;
            }
        }
        if (row == NO_POSITION) {
            return NO_POSITION;
        }

        //命中第一阶段，得到的是item 是第几个item，位移之前
        //得到 numColumns 表明
        int numColumns = getNumColumns();
        // Partial last row: with 10 children and 4 columns, row 2 holds 10-8=2 items, so only 2
        // columns are tested.
        if (count - getNumColumns() * row < getNumColumns()) {
            //当前item 到最后一个item 的索引
            numColumns = count % getNumColumns();
        }
        for (int i = start; i < numColumns; i++) {

            View item = getChildAt(i + getNumColumns() * row);
            // x must lie in the open-left, closed-right band (left + COVER_PADDING_LEFT, right -
            // COVER_PADDING_RIGHT].
            if (x <= item.getRight() - BookImageView.COVER_PADDING_RIGHT
                    && x > item.getLeft() + BookImageView.COVER_PADDING_LEFT) {

                col = i;
                break;
            }

        }

        if (row != NO_POSITION && col != NO_POSITION) {
            return getFirstVisiblePosition() + row * getNumColumns() + col;
        } else {
            return NO_POSITION;
        }
    }

    public boolean isDragViewShown() {
        return dragView != null && dragView.isShown();
    }

    /**
     * 执行动画（两两交换的情况）
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void animateShift(final int src, int tar) {
        // columnCount must be current before updateFirstChildBounds reads it. The child check
        // keeps that method from reading a missing child 0.
        columnCount = getNumColumns(); //当前列数
        if (getChildCount() > 0) {
            updateFirstChildBounds();
        }
        // src and tar are adapter positions. Forward animates src through tar-1, and backward
        // animates src down to tar+1, which are the items that each move one slot.
        boolean forward = tar > src; //true 前半段，false 后半段
        Rect bounds = new Rect();
        TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();

        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                animationIdle = true;
                super.onAnimationEnd(anim);
            }
        };

        AnimatorSet finalSet = new AnimatorSet();
        finalSet.setInterpolator(interpolator);
        finalSet.addListener(listener);

        LinkedList<Animator> animations = new LinkedList<>();
        //前半段排序
        if (forward) {
            for (int i = src; i < tar; i++) {
                View child = getChildAt(i - getFirstVisiblePosition());
                if (child == null) {
                    //说明第一个item 显示排序自己的动画
                    bounds.set(firstChildBounds);
                } else {
                    //当前列
                    if ((i + 1) % columnCount == 0) {
                        bounds.set(-child.getWidth() * (columnCount - 1), child.getHeight(), 0, 0);
                    } else {
                        bounds.set(child.getWidth(), 0, 0, 0);
                    }
                }
                if (child == null) {
                    child = firstChild;
                }
                // The rect fields are passed in the order left, right, top, bottom.
                Animator set = AnimationUtils2.createTranslationSet(child, bounds.left,
                        bounds.right, bounds.top, bounds.bottom, false);
                animations.add(set);
            }
        } else {
            for (int i = src; i > tar; i--) {
                View child = getChildAt(i - getFirstVisiblePosition());
                // Backward shifts skip items that are off screen instead of using firstChild.
                if (child != null) {
                    // Same as i % columnCount for positions 0 and up. A first-column item gets
                    // left width*(columns-1) and top -height, and any other item gets left -width.
                    if ((i + columnCount) % columnCount == 0) {
                        bounds.set(child.getWidth() * (columnCount - 1), -child.getHeight(), 0, 0);
                    } else {
                        bounds.set(-child.getWidth(), 0, 0, 0);
                    }
                    Animator set = AnimationUtils2.createTranslationSet(child, bounds.left,
                            bounds.right, bounds.top, bounds.bottom, false);
                    animations.add(set);
                }
            }
        }
        // All translations run at once for ANIM_DURATION_LONG with the accelerate-decelerate
        // interpolator, and animationIdle is set back to true at the end.
        finalSet.playTogether(animations);
        finalSet.setDuration(ANIM_DURATION_LONG);
        finalSet.start();
    }

    /**
     * 将屏幕坐标 Y 换算为相对窗口 DecorView 的 Y 坐标
     */
    public float toWindowY(float rawY) {
        // Subtracts the decor view's screen top. If the context is not an Activity, the last
        // cached location is used.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            View view = activity.getWindow().getDecorView();
            view.getLocationOnScreen(windowLocation);
        }
        return rawY - windowLocation[1];
    }

    public float getAdjustedTouchY() {
        // Subtracts the value from IMenu.getDetaStatusBar() from rawTouchY. The result is what the
        // drag view receives as Y.
        return rawTouchY - IMenu.getDetaStatusBar();
    }

    /**
     * @param event 拖动书籍的事件
     *
     * @return true:消耗事件， false, 继续事件传递
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 若适配器未初始化或数据为空则不处理
        if (selectionAdapter == null) {
            logDebug("No IDragSelectAdapter has been set.");
            return super.dispatchTouchEvent(event); // 直接交给系统
        }
        // With no SelectionAdapter or no items, events go straight to GridView, and none of the
        // drag-select fields change.
        if (selectionAdapter.getItemCount() == 0) {
            logDebug("Adapter reported 0 item count.");
            return super.dispatchTouchEvent(event);
        }
        // Drag selection runs here, before onTouchEvent. Down resets the gesture. Move fixes the
        // axis and, on a horizontal drag, marks each newly entered item. Release consumes the
        // event only when a drag in Edit_Normal mode has marked items.
        if (dragSelectActive) {
            int itemPosition;
            int x = (int) event.getX();
            int y = (int) event.getY();
            int rawY = (int) event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture clears the start item, the last marked item and the axis, so
                    // the next drag picks its own start and target state.
                    dragMoved = false;
                    selectionMode = false;
                    downX = (int) event.getX();
                    downY = (int) event.getY();

                    minReached = NO_INDEX;
                    maxReached = NO_INDEX;
                    lastDraggedIndex = NO_INDEX;
                    dragStartIndex = NO_INDEX;
                    dragAxis = 0;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                    // Returning true after a drag that marked items in Edit_Normal mode keeps the
                    // release from reaching GridView. An analytics event is reported first.
                    dragAxis = 0;
                    if (dragMoved) { //选中item
                        //在拖拽场景下, 执行矩阵变化的情况下,
                        if (ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal) {
                            if (selectionMode) {
                                EventReporter.report("fast_book", "", "", "", "", "edit");
                                return true;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentX = x;
                    float currentY = y;
                    // Despite its name, this is true once the squared distance reaches touchSlop
                    // squared. With slop 8, a move of (5,5) gives 50<64 and stays false, while
                    // (6,6) gives 72>=64 and turns true.
                    boolean withinSlop = ((currentX - downX) * (currentX - downX) + (currentY - downY)
                            * (currentY - downY)) >= touchSlop * touchSlop;
                    if (dragAxis == 0 && withinSlop) {
                        // The axis is chosen once per gesture. It is horizontal only when |dx| is
                        // strictly greater than |dy|, so ties count as vertical.
                        dragAxis = Math.abs(currentX - downX) > Math.abs(currentY - downY)
                                ? AXIS_HORIZONTAL
                                : AXIS_VERTICAL;
                    }
                    if (withinSlop) {
                        dragMoved = true;
                    }
                    logDebug("before lastDraggedIndex:" + lastDraggedIndex
                            + " mEnterSelectMode:" + selectionMode + " mToBeSelected:" + toBeSelected
                            + " mBookDragView:" + dragView
                            + " minReached:" + minReached + " maxReached:" + maxReached
                            + " getShelfMode:" + ShelfManager.getInstance().getShelfMode());
                    //左右滑动，此时屏蔽上下滑动， 没有拖动浮窗
                    if (dragAxis == AXIS_HORIZONTAL && dragMoved && dragView == null) {

                        //框选处理, 编辑模式，条件放开
                        if (allowDragSelect || ShelfManager.getInstance().getShelfMode()
                                == BookShelfFragment.ShelfMode.Edit_Normal) {
                            // Uses the strict cover test, so dragging across gaps marks nothing.
                            itemPosition = getPositionAt(x, y, rawY);
                            // The first enabled item hit fixes the start and whether this drag
                            // selects or deselects.
                            if (dragStartIndex == NO_INDEX
                                    && itemPosition != NO_INDEX
                                    && selectionAdapter.isItemEnabled(itemPosition)) {
                                dragStartIndex = itemPosition;
                                toBeSelected = !selectionAdapter.isSelectable(itemPosition);
                            }

                            // Each newly entered item is set once. Items skipped between two move
                            // events are not filled in. Once selectionMode is on, the
                            // horizontal-dominance check no longer applies. Returning true keeps
                            // GridView from scrolling while the drag marks items.
                            if (itemPosition != NO_INDEX && lastDraggedIndex != itemPosition
                                    && (selectionMode || Math.abs(currentX - downX) > Math.abs(
                                    currentY - downY))) {
                                lastDraggedIndex = itemPosition;
                                selectionAdapter.setSelected(itemPosition, toBeSelected);
                                selectionMode = true;
                                return true; // 事件已被我们消费，不再向上传递
                            } else {
                                logDebug(
                                        "after lastDraggedIndex:" + lastDraggedIndex + " itemPosition:"
                                                + itemPosition
                                                + " minReached:" + minReached + " maxReached:"
                                                + maxReached);
                            }
                            logDebug("Drag selection is active");
                        }
                    }
                    // Moves that mark nothing, including vertical ones, go to GridView so the
                    // shelf can scroll.
                    return super.dispatchTouchEvent(event);
                default:
                    return super.dispatchTouchEvent(event);
            }
        } else {
            // With drag selection off, both flags are cleared on every event, so onTouchEvent
            // never skips GridView's handling.
            selectionMode = false;
            dragMoved = false;
            logDebug("Drag selection is not active.");
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 反向选择
     */
    private void selectRange(int origin, int current, int oldMin, int oldMax) {
        LOG.I("", "selectRange from:" + origin + " to:" + current + " min:" + oldMin + " max:"
                + oldMax);
        // 1. 如果是原位拖动，则清空范围外的其他项
        if (origin == current) {
            for (int i = oldMin; i <= oldMax; i++) {
                if (i != origin) {
                    selectionAdapter.setSelected(i, false);
                }
            }
            return;
        }

        // 2. 原位->上方拖动
        if (current < origin) {
            // 正向选中
            for (int i = current; i <= origin; i++) {
                selectionAdapter.setSelected(i, true);
            }
            // 反向选中：旧的 minReached ~ current 之间的值
            if (oldMin > NO_INDEX && oldMin < current) {
                for (int i = oldMin; i < current; i++) {
                    if (i != origin) {
                        selectionAdapter.setSelected(i, false);
                    }
                }
            }

            // 如果存在旧的、更靠下的极值，将其之间的间隙清空
            if (oldMax > NO_INDEX) {
                // 清除范围是从当前选中的下边界开始往下
                for (int i = origin + 1; i <= oldMax; i++) {
                    selectionAdapter.setSelected(i, false);
                }
            }
        }
        // 3. 原位->下方拖动
        else {
            // 正向选中
            for (int i = origin; i <= current; i++) {
                selectionAdapter.setSelected(i, true);
            }

            // 如果存在旧的、更靠下的极值，将其之间的间隙清空
            if (oldMax > NO_INDEX && oldMax > current) {
                // 清除范围是从当前选中的下边界开始往下到 oldMax
                for (int i = current + 1; i <= oldMax; i++) {
                    if (i != origin) {
                        selectionAdapter.setSelected(i, false);
                    }
                }
            }

            // 清除退选导致的极小值间隙
            if (oldMin > NO_INDEX) {
                for (int i = oldMin; i < origin; i++) {
                    selectionAdapter.setSelected(i, false);
                }
            }
        }
    }

    /**
     * Defers to GridView. Every row and column calculation in this class reads through it, so a
     * subclass override changes them all.
     */
    @Override
    public int getNumColumns() {
        return super.getNumColumns();
    }
}
