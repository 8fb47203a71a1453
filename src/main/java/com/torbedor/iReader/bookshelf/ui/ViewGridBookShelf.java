/*
 * Draws a grid of book covers styled as a shelf and runs drag-and-drop of those covers. A long
 * press on the pressed cell copies the cover into a full-screen popup drag view. Move and release
 * callbacks from that view come back through ShelfListeners into handleDragMove and
 * finishDragDrop, which either reorder items by rewriting shelf orders in the database or merge a
 * book onto another cover so it joins or creates a folder. A drag started from an open folder
 * enters through setFolderInfo instead, and onDragMove and handleDragMotion then place the item on
 * the shelf. These paths share pressedIndex, the touch coordinates, touchState, highlightedIndex,
 * dragView, dragPopup and draggedFolderInfo, and the state listener's per-id cases finish each
 * step when the drag view's animations end.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.reader.model.BookHolder;
import zalverel.bookshelf.BookCoverDrawable;
import zalverel.bookshelf.BookInfo;
import zalverel.bookshelf.ShelfClickListener;
import zalverel.bookshelf.ShelfManager;
import zalverel.listener.BgAnimationListener;
import zalverel.listener.DragMoveListener;
import zalverel.listener.DragVisibleListener;
import zalverel.listener.OnFolderSelectAllListener;
import zalverel.listener.ShelfEventListener;
import zalverel.listener.ShelfLongClickListener;
import zalverel.listener.ShelfNotifyListener;
import zalverel.listener.ShelfStateListener;
import zalverel.listener.ShelfTouchListener;
import zalverel.listener.TransAnimationListener;
import zalverel.listener.ViewVisibleListener;
import app.bookshelf.links.BookshelfSyncManager;

import java.lang.ref.WeakReference;

/**
 * Fields and helpers used below without a declaration come from AbsViewGridBookShelf, for example
 * pressedIndex, touchX, rawTouchY, downTime, dragView, dragPopup, dragOverlay, positionAtOrBelow
 * and animateShift. pressedIndex, highlightedIndex, targetIndex and lastTargetPosition are adapter
 * positions. getBookViewAt takes a child index, so callers subtract getFirstVisiblePosition first:
 * position 14 with first visible 8 is child 6.
 */
public class ViewGridBookShelf extends AbsViewGridBookShelf {
    /**
     * Called at the end of every dispatchDraw, after the children have been drawn.
     */
    public interface DrawCompleteListener {
        void onDrawComplete();
    }

    /**
     * Values reported to the long-click listener; clearDragBookFilter reports STATE_IDLE once the
     * picked-up cover's color filter has been removed.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;

    /**
     * Painted in onDraw from y 0 down to the top of the first row. refreshShelfBackground sets it
     * to null when the theme has no shelf layers.
     */
    public Drawable topBgDrawable;
    /**
     * getPaddingBottom picks one of these two from the themeMode preference: 20 dp when the mode
     * is 0 and 10 dp otherwise. Both are converted to pixels once, when the class loads.
     */
    public static int PADDING_BOTTOM_DARK = Util.dipToPixel2(10);
    public static int PADDING_BOTTOM_LIGHT = Util.dipToPixel2(20);

    /**
     * 书架中间一层
     */
    public Drawable shelfCenterDrawable;
    /**
     * 书架最下面一层
     */
    public Drawable dockDrawable;

    public ViewShelfHeadParent headParent;
    /**
     * Stays -1 until the first shelf-layer pass of onDraw sets it to BookImageView.itemHeight. It
     * is used as both the row pitch and the height of each center layer.
     */
    public int dockHeight = -1;
    /**
     * handleDragMotion and finishDragDrop merge only while it is 0. cancelDrag, resetDragState,
     * returnDragToOrigin and resetTouchState set it back to -1.
     */
    public int touchState = -1;

    /**
     * Set once moveFolderItemToShelf has placed the folder item, so later moves in the same drag
     * do not insert it again; setFolderInfo clears it for the next drag.
     */
    public boolean folderDropDone = false;
    /**
     * Holds the windowTop from the previous updateShelfLocation pass, so the location is measured
     * again until two passes agree.
     */
    public int lastLocationY = -1;
    /**
     * notifyDragCancelled calls it after every adapter moveItem and after dismissDragView.
     */
    public ShelfNotifyListener notifyListener;

    /**
     * Start scale for the next drag-view animation. The state listener sets it to 1.1 when the
     * pick-up (id 10) or lowering (id 13) ends, and to 1.0 when the lift (id 14) ends;
     * resetTouchState restores 1.0.
     */
    public float dragScale = 1.0f;
    /**
     * Set from calcTopPadding or setPaddingTop and used as the grid's top padding.
     * updateTouchPosition adds it while the head is at its origin, and the scroll runnable
     * subtracts it from the bottom edge.
     */
    public int topPadding;

    /**
     * A copy made with MotionEvent.obtain of a release that arrived while folderDragMode was set.
     * The drag-start listener replays it through handleDragMotion on state 2, and resetTouchState
     * recycles it.
     */
    public MotionEvent pendingMotionEvent;
    /**
     * Set by setFolderInfo. While true, onDragMove ignores moves and handleDragMotion only stores
     * the event.
     */
    public boolean folderDragMode;

    public DrawCompleteListener drawCompleteListener;

    /**
     * Copied in startDragBook from the picked cell's isFolderFlag, so it is true when the dragged
     * item is a folder. Such an item cannot merge: hovering a cover cancels, a release sends it
     * back, and its shelf order is looked up by class instead of id.
     */
    public boolean draggingFromFolder;

    /**
     * Makes onDraw log its timing only on the first draw.
     */
    public boolean firstDrawLogged;
    /**
     * While true, updateShelfLocation does nothing; resetTouchState clears it.
     */
    public boolean guideMode;

    /**
     * Built once per view. It holds this view only through a weak reference and caches most of the
     * listeners it hands out.
     */
    public ShelfListeners listeners = new ShelfListeners(this);
    /**
     * Adapter position of the cover whose background is enlarged as the merge target, or -1 when
     * none is. clearPressedBook shrinks that cover and resets the value.
     */
    public int highlightedIndex = -1;

    /** The book (or folder) being dragged, and the adapter that moves it. */
    public BookHolder draggedFolderInfo;
    /**
     * The grid's adapter cast to OnFolderSelectAllListener. It receives moveItem with the dragged
     * item's new position as the item moves, and moveItem(-100) when a drop completes.
     */
    public OnFolderSelectAllListener bookAdapter;
    /**
     * Told by clearDragBookFilter that the picked-up cover is idle again.
     */
    public ShelfLongClickListener longClickListener;
    /** Where the dragged item sits while the others shift. */
    public int targetIndex = -1;
    /** The cell last hovered by the drag, and when the hover target or state last changed. */
    public int lastTargetPosition = -1;
    /**
     * A hover acts only after it has lasted DRAG_DELAY_MS from this time, and a gap move only
     * after ANIM_DELAY_MS.
     */
    public long lastMoveTime;
    /** Cleared while a drop is handled and while a drag-view animation runs. */
    public boolean canDrag = true;
    /**
     * The state listener clears this when a drag-view animation starts (state 1) and sets it when
     * the animation ends (state 2), so moves are not handled mid-animation.
     */
    public boolean dragEnabled = true;
    /**
     * Set by the scroll runnable while it scrolls; handleDragMove and onDragMove skip moves while
     * it is set.
     */
    public boolean autoScrolling;
    /** The grid's top in the window, -1 until measured; a drag above autoScrollThreshold scrolls up. */
    public int windowTop = -1;
    /**
     * Half of BookImageView.COVER_HEIGHT, set by updateShelfLocation. With a 300 px cover, a
     * rawTouchY under 150 starts scrolling up.
     */
    public int autoScrollThreshold;
    /** Finger speed (px/s) from which a drag counts as a fling. */
    public int flingThreshold = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();

    /**
     * All three constructors end in initView, which sets the padding and the item click and
     * long-click listeners.
     */
    public ViewGridBookShelf(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    public ViewGridBookShelf(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ViewGridBookShelf(Context context) {
        super(context);
        initView(context, null, 0);
    }

    /**
     * Runs when the pick-up animation ends (state listener id 10). It removes the color filter
     * from the cover still sitting in the grid and reports STATE_IDLE. Nothing happens if the
     * listener is unset or the cell has scrolled out of view.
     */
    private void clearDragBookFilter() {
        int idx = pressedIndex - getFirstVisiblePosition();
        BookImageView bookView = getBookViewAt(idx);
        if (longClickListener != null && bookView != null) {
            BookCoverDrawable coverDrawable = bookView.getMainCover();
            if (coverDrawable != null) {
                coverDrawable.setColorFilter(null);
            }
            longClickListener.onStateChanged(bookView, STATE_IDLE);
        }
    }

    /**
     * The hasAnimState flag makes repeated moves over the same cover start the 200 ms enlarge
     * animation only once; reduceBookBackground clears the flag again.
     */
    private void enlargeBookBackground(BookImageView bookView) {
        if (bookView != null && !bookView.hasAnimState) {
            bookView.hasAnimState = true;
            bookView.showBackground = true;
            bookView.setEnlargeBgAnimArgs();
            bookView.startBgAnim(200L);
        }
    }

    /**
     * Drawn at y bottom across the full width, with the theme's dock height plus one pixel. save
     * and restore keep the translate from shifting the next layer.
     */
    private final void drawDockLayer(int bottom, Canvas canvas) {
        if (dockDrawable != null) {
            canvas.save();
            canvas.translate(0, bottom);
            dockDrawable.setBounds(0, 0, getWidth(), ThemeManager.getInstance().getDimensionPixelSize(R.dimen.shelf_dock_height) + 1);
            dockDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Runs when the fly-back to the dragged item's own cell ends (id 12). The popup is dismissed
     * 250 ms later or as soon as that cell reports it is visible, whichever comes first. A second
     * dismiss does nothing, because dismissDragPopup nulls dragPopup.
     */
    private void scheduleDropFinish() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDragPopup();
            }
        }, 250L);
        // If the cell is out of view, only the delayed dismiss above runs and the cell keeps its
        // current visibility.
        int idx = pressedIndex - getFirstVisiblePosition();
        final BookImageView bookView = getBookViewAt(idx);
        if (bookView == null) {
            return;
        }
        // Removes itself on the first visible report, so a cell that is later reused is not tied
        // to this drag.
        bookView.setmIStartViewVisibleListener(new ViewVisibleListener() {
            @Override
            public void onStateChanged(int state) {
                if (state == 1) {
                    int idx = pressedIndex - getFirstVisiblePosition();
                    BookImageView bv = getBookViewAt(idx);
                    if (bv != null) {
                        bv.setmIStartViewVisibleListener(null);
                    }
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDragPopup();
                        }
                    });
                }
            }
        });
        // The folder listener hid this cell when the drag view appeared; it is shown again here
        // under the landing drag view.
        bookView.setVisibility(VISIBLE);
        bookView.invalidate();
    }

    /**
     * Mirror of enlargeBookBackground: runs the 200 ms shrink only if the background was enlarged,
     * and clears the flag first so it is not run twice.
     */
    private void reduceBookBackground(final BookImageView bookView) {
        if (bookView != null && bookView.hasAnimState) {
            bookView.hasAnimState = false;
            bookView.showBackground = true;
            bookView.setIBgAnimationListener(new BgAnimationListener() {
                @Override
                public void onStateChanged(int state) {
                    // When the shrink ends (state 2), a book cell hides its background and drops
                    // the listener. A folder cell keeps both.
                    if (state == 2 && !bookView.isFolderFlag) {
                        bookView.showBackground = false;
                        bookView.setIBgAnimationListener(null);
                    }
                }
            });
            bookView.setReduceBgAnimArgs();
            bookView.startBgAnim(200L);
        }
    }

    /**
     * Handles a drag move over the shelf: hovering a cover highlights it as a merge target,
     * hovering a gap moves the dragged item to that position.
     */
    private void handleDragMove(MotionEvent event) {
        // While the grid auto-scrolls, the move is skipped completely, so no hover target changes
        // under a scrolling list.
        if (autoScrolling) {
            return;
        }
        Util.resetLastClickTime();
        // Each move posts the shared scroll runnable 10 ms ahead, and the runnable decides whether
        // the finger is near an edge. This happens before the canDrag and dragEnabled checks, so
        // edge scrolling still works while reordering is blocked.
        postDelayed(listeners.createScrollRunnable(), 10L);

        if (!canDrag) {
            return;
        }
        if (!dragEnabled) {
            return;
        }
        // The cell under the finger or just below it; -1 when there is none. Hovering the dragged
        // item's own cell counts as no target.
        int targetPos = positionAtOrBelow((int) touchX, (int) touchY);
        long currentTime = event.getEventTime();
        if (targetPos != pressedIndex && targetPos != -1) {
            // Entering a different cell drops any lift and highlight and restarts the hover timer.
            if (targetPos != lastTargetPosition) {
                lowerDraggedBook();
                clearPressedBook();
                lastMoveTime = currentTime;
            }
            // Nothing more happens until the finger has stayed on one cell for longer than
            // DRAG_DELAY_MS.
            if (currentTime - lastMoveTime > DRAG_DELAY_MS) {
                // Average vertical speed since touch-down in px/s: 300 px in 500 ms gives 300 ×
                // 1000 / 500 = 600. Above three times flingThreshold the hover is treated as
                // passing through.
                int speed = (int) (Math.abs(touchY - downY) * 1000f / (currentTime - downTime));
                if (speed > flingThreshold * 3) {
                    return;
                }
                // Adapter position converted to a child index; a cell that is not laid out ends
                // the move.
                int viewIndex = targetPos - getFirstVisiblePosition();
                BookImageView bookView = getBookViewAt(viewIndex);
                if (bookView == null) {
                    return;
                }
                Rect bgRect = new Rect(bookView.getLeft() + BookImageView.COVER_PADDING_LEFT + EDGE_PADDING_PX,
                        bookView.getTop() + BookImageView.topPadding + BookImageView.COVER_PADDING_TOP,
                        bookView.getRight() - BookImageView.COVER_PADDING_RIGHT - EDGE_PADDING_PX,
                        bookView.getBottom() - BookImageView.COVER_PADDING_BOTTOM);
                // touchState is 0 while the finger is inside the cover rectangle, meaning merge.
                // It is 1 in the gap around it, meaning move, and -1 when over no other cell. The
                // cover rectangle is inset by the cell paddings and EDGE_PADDING_PX.
                if (bgRect.contains((int) touchX, (int) touchY)) {
                    // Cover area: highlight the target
                    if (touchState != 0) {
                        // Crossing from a gap into a cover restarts the timer, so leaving the
                        // cover again must wait the full delay before a move.
                        lastMoveTime = currentTime;
                    }
                    touchState = 0;
                    // A folder cannot merge into another cover, so hovering a cover only resets
                    // the hover state.
                    if (draggingFromFolder) {
                        cancelDrag();
                        return;
                    }
                    BEvent.event("ps0603");
                    // Only one cover is enlarged at a time; moving directly from one cover to
                    // another shrinks the old one first.
                    if (highlightedIndex != -1 && highlightedIndex != targetPos) {
                        clearPressedBook();
                    }
                    enlargeBookBackground(bookView);
                    // Shrinks the floating copy to 0.95 once, which marks a merge as ready while
                    // the target cover grows.
                    liftDraggedBook();

                    // finishDragDrop reads touchState and the drop point; this value lets
                    // clearPressedBook find the cover again.
                    highlightedIndex = targetPos;
                } else {
                    // Gap: move the dragged item here
                    if (touchState != 1) {
                        // Entering the gap restarts the timer, so briefly grazing a gap on the way
                        // to a cover does not reorder.
                        lastMoveTime = currentTime;
                    }
                    touchState = 1;
                    lowerDraggedBook();
                    clearPressedBook();
                    // A move happens only after the finger has rested in the gap for longer than
                    // ANIM_DELAY_MS since touchState last changed.
                    if (currentTime - lastMoveTime > ANIM_DELAY_MS) {

                        // Row-edge guards. With 4 columns, dragging item 2 over item 8 (8 % 4 ==
                        // 0, first column) with the finger in that cell's left margin does
                        // nothing. Dragging item 9 over item 7 ((7+1) % 4 == 0, last column) with
                        // the finger in its right margin also does nothing.
                        if (targetPos > pressedIndex && targetPos % getNumColumns() == 0 && touchX < bookView.getLeft() + BookImageView.COVER_PADDING_LEFT + EDGE_PADDING_PX) {
                            return;
                        } else if (targetPos < pressedIndex && (targetPos + 1) % getNumColumns() == 0 && touchX > bookView.getRight() - BookImageView.COVER_PADDING_RIGHT - EDGE_PADDING_PX) {
                            return;
                        }

                        // Moving forward with the finger left of the target cover's right edge and
                        // above its bottom means the slot just before it. Dragging item 2 into the
                        // left gap of item 5 moves it to 4.
                        if (targetPos > pressedIndex) {
                            if (touchX < bookView.getRight() - BookImageView.COVER_PADDING_RIGHT - EDGE_PADDING_PX && touchY < bookView.getBottom())
                                targetPos--;
                        }
                        // If that step lands back on the dragged item's own slot, nothing moves
                        // and the hover resets.
                        if (targetPos != pressedIndex) {
                            moveBookTo(targetPos);
                        } else {
                            cancelDrag();
                        }
                    }
                }
            }
        } else {
            // Over its own cell or outside all cells: no merge target and no lift.
            touchState = -1;
            lowerDraggedBook();
            clearPressedBook();
        }
        // The returns above skip this. So while moves are too fast or the view is missing, a cell
        // that differs from the recorded one counts as newly entered on each move and keeps
        // restarting the timer.
        lastTargetPosition = targetPos;
    }

    /**
     * Fills one row band, full width and dockHeight tall, starting at y top.
     */
    private final void drawCenterLayer(int top, Canvas canvas) {
        if (shelfCenterDrawable != null) {
            canvas.save();
            canvas.translate(0, top);
            shelfCenterDrawable.setBounds(0, 0, getWidth(), dockHeight);
            shelfCenterDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The dismiss runs only if the popup is showing, and an exception is logged. The finally block
     * nulls dragPopup even then, so a second call is a no-op.
     */
    private void dismissDragPopup() {
        try {
            if (dragPopup != null && dragPopup.isShowing()) {
                dragPopup.dismiss();
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            dragPopup = null;
        }
    }

    /**
     * Converts the event into shelf coordinates, with d = getDetaStatusBar(). When the head is at
     * its origin, touchY = y + topPadding − d; otherwise touchY = y + d. With y 500, d 24 and
     * topPadding 200, that is 676 or 524.
     */
    private void updateTouchPosition(MotionEvent event) {
        touchX = event.getX();
        if (headParent != null && headParent.isScrollAtOrigin()) {
            touchY = event.getY() + IMenu.getDetaStatusBar() + topPadding - 2 * IMenu.getDetaStatusBar();
        } else {
            touchY = event.getY() + IMenu.getDetaStatusBar();
        }
        // Unlike touchY, rawTouchY never includes topPadding. The drop animations and the scroll
        // runnable measure against it.
        rawTouchY = event.getY() + IMenu.getDetaStatusBar();
    }

    /**
     * Moves the dragged item to target. The orders between the two are shifted by one step toward
     * the dragged item's old order, and the dragged item then takes the target's order. Example:
     * dragging order 2 onto order 5 calls updateShelfOrderSubtract1FromTo(2, 5) and writes 5 to
     * the dragged item.
     */
    private void moveBookTo(final int target) {
        if (!dragEnabled) {
            return;
        }
        if (!canDrag) {
            return;
        }
        // Cleared before any of the checks below, so even an early return blocks further moves
        // until resetTouchState sets it again.
        canDrag = false;
        BEvent.event("mu0601");
        if (draggedFolderInfo == null)
            return;
        int draggedOrder;
        // Folders are keyed by their class name and books by unique id, both for the dragged item
        // and for the target.
        if (draggingFromFolder) {
            draggedOrder = DBAdapter.getInstance().queryShelfOrderByClass(draggedFolderInfo.bookClass);
        } else {
            draggedOrder = DBAdapter.getInstance().queryShelfOrderById(draggedFolderInfo.uniqueId);
        }
        int overlappedIndex = target - getFirstVisiblePosition();
        BookImageView overlappedBookView = getBookViewAt(overlappedIndex);
        if (overlappedBookView == null) {
            return;
        }
        BookHolder overlappedBook = overlappedBookView.getBookHolder(0);
        if (overlappedBook == null) {
            return;
        }
        int overlappedOrder;
        if (overlappedBookView.isFolderFlag) {
            overlappedOrder = DBAdapter.getInstance().queryShelfOrderByClass(overlappedBook.bookClass);
        } else {
            overlappedOrder = DBAdapter.getInstance().queryShelfOrderById(overlappedBook.uniqueId);
        }
        // Equal orders mean the item already sits there, so nothing is written.
        if (draggedOrder < overlappedOrder) {
            DBAdapter.getInstance().updateShelfOrderSubtract1FromTo(draggedOrder, overlappedOrder);
        } else if (draggedOrder > overlappedOrder) {
            DBAdapter.getInstance().updateShelfOrderPlus1FromTo(overlappedOrder, draggedOrder);
        } else {
            return;
        }
        // The dragged item's new order is written after the range shift, so it does not take part
        // in the shift.
        if (draggingFromFolder) {
            DBAdapter.getInstance().updateShelfOrderByClass(draggedFolderInfo.bookClass, overlappedOrder);
        } else {
            DBAdapter.getInstance().updateShelfOrderById(draggedFolderInfo.uniqueId, overlappedOrder);
        }
        // The adapter is updated only after the database writes, so the redraw it causes sees the
        // new orders.
        bookAdapter = (OnFolderSelectAllListener) getAdapter();
        bookAdapter.moveItem(target);
        notifyDragCancelled();
        final ViewTreeObserver observer = getViewTreeObserver();
        // targetIndex keeps the old slot for the shift animation, and pressedIndex now follows the
        // dragged item to its new cell.
        targetIndex = pressedIndex;
        pressedIndex = target;
        // Waits for the layout that shows the new order, then removes itself so it runs once. The
        // old slot is clamped to the visible range so animateShift starts from an existing child:
        // old slot 30 with last visible 23 animates from 23.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                if (targetIndex > getLastVisiblePosition()) {
                    targetIndex = getLastVisiblePosition();
                } else if (targetIndex < getFirstVisiblePosition()) {
                    targetIndex = getFirstVisiblePosition();
                }
                animateShift(targetIndex, target);
                return true;
            }
        });
    }

    /**
     * Runs after each adapter moveItem in this class, so the listener sees every order change.
     */
    private void notifyDragCancelled() {
        if (notifyListener != null) {
            notifyListener.onNotify();
        }
    }

    /**
     * Used when a folder item has landed on the shelf (id 31). The item is handed to ShelfManager,
     * and the floating view is removed 250 ms later if it still exists.
     */
    private void dismissDragView() {
        if (draggedFolderInfo != null) {
            ShelfManager.getInstance().addBookshelfItem(draggedFolderInfo);
        }
        notifyDragCancelled();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dragView != null) {
                    dragView.dismiss();
                    dragView = null;
                }
            }
        }, 250L);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // topPadding has to be known before setPadding below, which applies it as the top padding.
        this.topPadding = calcTopPadding();
        refreshShelfBackground();
        setPadding(context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding), topPadding,
                context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding),
                getPaddingBottom());
        // With clipToPadding off, rows stay drawn inside the top and bottom padding while the grid
        // scrolls.
        setClipToPadding(false);
        setOnItemClickListener(ShelfListeners.getItemClickListener(listeners));
        setOnItemLongClickListener(ShelfListeners.getLongClickListener(listeners));
    }

    /**
     * Runs after a book is merged into a folder or into a new folder. Posted to the application
     * handler, it removes the dragged book from ShelfManager, resets the target cell's drag styles
     * and the adapter's moving slot, then closes the gap after the next layout.
     */
    private void afterFolderDrop(final BookImageView bookView) {
        BEvent.event("newfile");
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (draggedFolderInfo != null) {
                    // Called with the book's uniqueId taken from draggedFolderInfo.
                    ShelfManager.getInstance().removeFromBookshelf(draggedFolderInfo.uniqueId);
                }
                bookView.useDragStyle = false;
                bookView.useStyleFour = false;
                if (bookAdapter != null) {
                    // -100 is the value every completed drop sends to moveItem.
                    bookAdapter.moveItem(-100);
                }
                notifyDragCancelled();
                final ViewTreeObserver obs = getViewTreeObserver();
                obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        obs.removeOnPreDrawListener(this);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDragPopup();
                            }
                        });
                        // Only when the emptied slot is on screen do the cells after it shift
                        // back. An animation end equal to the adapter count is stepped back by one
                        // first: with 20 items and last visible 20, it shifts from the emptied
                        // slot to 20.
                        if (pressedIndex >= getFirstVisiblePosition() && pressedIndex <= getLastVisiblePosition()) {
                            int lastVisiblePosition = getLastVisiblePosition();
                            if (lastVisiblePosition == getAdapter().getCount()) {
                                lastVisiblePosition -= 1;
                            }
                            animateShift(pressedIndex, lastVisiblePosition + 1);
                        }
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Counterpart of afterFolderDrop for drops from handleDragMotion. ShelfManager is left
     * unchanged, the floating dragView is dismissed rather than the popup, and the shift ends at
     * lastVisiblePosition instead of one past it.
     */
    private void afterShelfDrop(final BookImageView bookView) {
        BEvent.event("newfile");
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                bookView.useDragStyle = false;
                bookView.useStyleFour = false;
                if (bookAdapter != null) {
                    bookAdapter.moveItem(-100);
                }
                notifyDragCancelled();
                final ViewTreeObserver obs = getViewTreeObserver();
                obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        obs.removeOnPreDrawListener(this);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (dragView != null) {
                                    dragView.dismiss();
                                    dragView.animatingToTarget = false;
                                    dragView = null;
                                }
                            }
                        });
                        // Unlike afterFolderDrop, a slot equal to the last visible position does
                        // not shift.
                        if (pressedIndex >= getFirstVisiblePosition() && pressedIndex < getLastVisiblePosition()) {
                            int lastVisiblePosition = getLastVisiblePosition();
                            if (lastVisiblePosition == getAdapter().getCount()) {
                                lastVisiblePosition -= 1;
                            }
                            animateShift(pressedIndex, lastVisiblePosition);
                        }
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Called from dispatchDraw and onDraw. The window top is measured until two passes agree: the
     * first pass turns -1 into a measurement W, the second sees lastLocationY −1 ≠ W and measures
     * again, and the third stops. A top exactly at the status bar height stores -1, so it is
     * measured on every pass.
     */
    private void updateShelfLocation() {
        if (!guideMode) {
            if (windowTop == -1 || lastLocationY != windowTop) {
                lastLocationY = windowTop;
                int[] xy = new int[2];
                getLocationInWindow(xy);
                windowTop = xy[1] - IMenu.getDetaStatusBar();
                if (xy[1] == Util.getStatusBarHeight()) {
                    windowTop = -1;
                }
                autoScrollThreshold = BookImageView.COVER_HEIGHT / 2;
            }
            // Util.position1 is filled from the first child only while it is still 0,0.
            if (Util.position1[0] == 0 && Util.position1[1] == 0) {
                Util.determinFirstPosition(getChildAt(0));
            }
        }
    }

    /**
     * Takes a child index, not an adapter position, and returns null outside the laid-out
     * children. A cell that is not itself a BookImageView is searched for its iv_item_view_list
     * child.
     */
    private BookImageView getBookViewAt(int index) {
        final View cell = getChildAt(index);
        if (cell == null) {
            return null;
        } else if (cell instanceof BookImageView) {
            return (BookImageView) cell;
        }
        return (BookImageView) cell.findViewById(R.id.iv_item_view_list);
    }

    /**
     * Finishes a folder drag released away from any cover. If the dragged item has no visible slot
     * (pressedIndex −1 or off screen), it is inserted at the first visible cell: later orders move
     * up by one, the book moves to the shelf class at that order, and the drag view flies to the
     * first cell. Otherwise the drag view flies to the item's own cell with that cell's stored
     * order.
     */
    private void dropBookOnShelf() {
        if (dragView == null) {
            return;
        }
        dragView.animatingToTarget = true;
        // A drag that began inside a folder has no slot on the shelf yet, which is why
        // pressedIndex can be −1 here.
        if (pressedIndex == -1 || pressedIndex > getLastVisiblePosition() || pressedIndex < getFirstVisiblePosition()) {
            final BookImageView draggedBookView = getBookViewAt(0);
            if (draggedBookView == null) {
                return;
            }
            BookHolder bookInfo = draggedBookView.getBookHolder(0);
            if (bookInfo == null) {
                return;
            }
            int firstOrder;
            if (draggedBookView.isFolderFlag) {
                firstOrder = DBAdapter.getInstance().queryShelfOrderByClass(bookInfo.bookClass);
            } else {
                // A first cell of bookType 13 gives the fixed order 1000000 instead of a database
                // lookup.
                if (bookInfo.bookType == 13) {
                    firstOrder = 1000000;
                } else {
                    firstOrder = DBAdapter.getInstance().queryShelfOrderById(bookInfo.uniqueId);
                }
            }
            // Orders from firstOrder to the last order are moved up by one to free firstOrder for
            // the inserted book.
            int lastOrder = DBAdapter.getInstance().queryLastOrder();
            DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(firstOrder, lastOrder);
            final long bookID = draggedFolderInfo.uniqueId;
            // Both updates run in one transaction under the adapter's lock, so the class change
            // and the shelf row are committed together.
            synchronized (DBAdapter.getInstance()) {
                DBAdapter.getInstance().beginTransaction();
                DBAdapter.getInstance().updateBookClass(bookID, "\u4e66\u67b6");
                DBAdapter.getInstance().updateShelfItemAll(
                        bookID, "\u4e66\u67b6",
                        -1, firstOrder, 1);
                DBAdapter.getInstance().setTransactionSuccessful();
                DBAdapter.getInstance().endTransaction();
            }
            // The adapter places the item at the first visible position, and pressedIndex follows
            // it there.
            bookAdapter = (OnFolderSelectAllListener) getAdapter();
            bookAdapter.moveItem(getFirstVisiblePosition());
            pressedIndex = getFirstVisiblePosition();
            notifyDragCancelled();
            final ViewTreeObserver observer = getViewTreeObserver();
            // After the next layout the visible cells shift from the last one back to the first to
            // open the inserted slot.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    int src = getLastVisiblePosition();
                    int dst = getFirstVisiblePosition();
                    animateShift(src, dst);
                    return true;
                }
            });
            // Target point: the first cell's item center horizontally and its cover center
            // vertically, in the same window coordinates as rawTouchY.
            int[] xy = new int[2];
            draggedBookView.getLocationInWindow(xy);
            int targetX = xy[0] + BookImageView.itemCenterX;
            int targetY = xy[1] - IMenu.getDetaStatusBar() + BookImageView.coverCenterY;

            // Grows from 1.1 to 1.0 over 300 ms toward the first cell. Id 31 matches case 31 of
            // the state listener, which updates the row when the flight ends.
            dragView.animateTo(touchX, targetX, rawTouchY, targetY, 1.1f, 1.0f, 300L, 31, firstOrder);
        } else {
            // The item already has a visible cell, so only its current shelf order is read and
            // passed to the same id-31 flight.
            int[] xy = new int[2];
            final BookImageView draggedBookView = (BookImageView) getChildAt(pressedIndex - getFirstVisiblePosition());
            if (draggedBookView == null) {
                return;
            }
            draggedBookView.getLocationInWindow(xy);
            int position;
            if (draggedBookView.isFolderFlag) {
                position = DBAdapter.getInstance().queryShelfOrderByClass(draggedBookView.getBookHolder(0).bookClass);
            } else {
                position = DBAdapter.getInstance().queryShelfOrderById(draggedBookView.getBookHolder(0).uniqueId);
            }
            int targetX = xy[0] + BookImageView.itemCenterX;
            int targetY = xy[1] - IMenu.getDetaStatusBar() + BookImageView.coverCenterY;
            dragView.animateTo(touchX, targetX, rawTouchY, targetY, 1.1f, 1.0f, 300L, 31, position);
        }
    }

    /**
     * The lifted flag keeps the animation from restarting on every move. The drag view stays under
     * the finger and scales from dragScale to 0.95 in 200 ms with id 14.
     */
    private void liftDraggedBook() {
        if (dragView != null && !dragView.lifted) {
            dragView.lifted = true;
            dragView.animateTo(touchX, touchX, getAdjustedTouchY(), getAdjustedTouchY(),
                    dragScale, 0.95f, 200L, 14, -1);
        }
    }

    /**
     * Folder-drag version of moveBookTo. The dragged item is always looked up by id, and the same
     * range shift and order write are applied. If the clamped old slot is −1, the shift runs from
     * target to one before the last visible cell.
     */
    private void reorderDraggedItem(final int target) {
        if (!dragEnabled) {
            return;
        }
        if (!canDrag) {
            return;
        }
        // Cleared before the checks below, so an early return still blocks moves until
        // resetTouchState.
        canDrag = false;
        if (draggedFolderInfo == null) {
            return;
        }
        int sourceShelfOrder = DBAdapter.getInstance().queryShelfOrderById(draggedFolderInfo.uniqueId);
        int overlappedIndex = target - getFirstVisiblePosition();
        BookImageView targetBookView = getBookViewAt(overlappedIndex);
        if (targetBookView == null) {
            return;
        }
        BookHolder overlappedBook = targetBookView.getBookHolder(0);
        if (overlappedBook == null) {
            return;
        }
        int overlappedOrder;
        if (targetBookView.isFolderFlag) {
            overlappedOrder = DBAdapter.getInstance().queryShelfOrderByClass(overlappedBook.bookClass);
        } else {
            overlappedOrder = DBAdapter.getInstance().queryShelfOrderById(overlappedBook.uniqueId);
        }
        if (sourceShelfOrder < overlappedOrder) {
            DBAdapter.getInstance().updateShelfOrderSubtract1FromTo(sourceShelfOrder, overlappedOrder);
        } else if (sourceShelfOrder > overlappedOrder) {
            DBAdapter.getInstance().updateShelfOrderPlus1FromTo(overlappedOrder, sourceShelfOrder);
        } else {
            return;
        }
        DBAdapter.getInstance().updateShelfOrderById(draggedFolderInfo.uniqueId, overlappedOrder);
        bookAdapter = (OnFolderSelectAllListener) getAdapter();
        bookAdapter.moveItem(target);
        notifyDragCancelled();
        targetIndex = pressedIndex;
        pressedIndex = target;
        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                if (targetIndex > getLastVisiblePosition()) {
                    targetIndex = getLastVisiblePosition();
                } else if (targetIndex < getFirstVisiblePosition()) {
                    targetIndex = getFirstVisiblePosition();
                }
                if (targetIndex == -1) {
                    animateShift(target, getLastVisiblePosition() - 1);
                } else {
                    animateShift(targetIndex, target);
                }
                return true;
            }
        });
    }

    /**
     * Reverse of liftDraggedBook: scales back up to 1.1 in 200 ms with id 13, once per lift.
     */
    private void lowerDraggedBook() {
        if (dragView != null && dragView.lifted) {
            dragView.lifted = false;
            dragView.animateTo(touchX, touchX, getAdjustedTouchY(), getAdjustedTouchY(),
                    dragScale, 1.1f, 200L, 13, -1);
        }
    }

    /**
     * Moves a book dragged out of a folder onto the shelf at the given position.
     *
     * @return true if the book was placed
     */
    private boolean moveFolderItemToShelf(final int position) {
        // Acts only while the dragged folder item has no shelf slot yet (pressedIndex −1) and has
        // not been placed in this drag.
        if (pressedIndex == -1 && !folderDropDone) {
            BookImageView bookView = getBookViewAt(position - getFirstVisiblePosition());
            int order;
            // The new order comes from the cell at position. A folder or normal book gives its own
            // order and pushes it and the later orders up by one. bookType 13 goes after the last
            // order.
            if (bookView != null) {
                BookHolder bookInfo = bookView.getBookHolder(0);
                if (bookInfo != null) {
                    if (bookView.isFolderFlag) {
                        order = DBAdapter.getInstance().queryShelfOrderByClass(bookInfo.bookClass);
                        int lastOrder = DBAdapter.getInstance().queryLastOrder();
                        DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(order, lastOrder);
                    } else if (bookInfo.bookType == 13) {
                        order = DBAdapter.getInstance().queryLastOrder() + 1;
                    } else {
                        order = DBAdapter.getInstance().queryShelfOrderById(bookInfo.uniqueId);
                        int lastOrder = DBAdapter.getInstance().queryLastOrder();
                        DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(order, lastOrder);
                    }
                } else {
                    order = -1;
                }
            } else {
                order = -1;
            }
            // With no usable cell, the item is appended after the last order. Last order 7 gives
            // 8, and a last order of −1 gives max(0, 0) = 0.
            int newOrder = order == -1 ? Math.max(0, DBAdapter.getInstance().queryLastOrder() + 1) : order;
            long bookId = draggedFolderInfo.uniqueId;
            // The item is marked as shelf type 1 with its new order, and its old folder is deleted
            // if it is now empty.
            DBAdapter.getInstance().updateShelftype(bookId, 1);
            DBAdapter.getInstance().updateShelfOrderById(bookId, newOrder);
            DBAdapter.getInstance().deleteFolderIfIsEmpty(draggedFolderInfo.bookClass);
            bookAdapter = (OnFolderSelectAllListener) getAdapter();
            bookAdapter.moveItem(position);
            notifyDragCancelled();
            // Set before the layout callback, so further moves in this drag skip the insert.
            folderDropDone = true;
            final ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    // Applied after layout, so pressedIndex only points at the new slot once the
                    // adapter shows it. The shift runs only when the shelf holds more than one
                    // book.
                    pressedIndex = position;
                    int lastVisiblePosition = getLastVisiblePosition();
                    if (BookshelfSyncManager.getInstance().getBookCount() > 1) {
                        animateShift(lastVisiblePosition, pressedIndex);
                    }
                    return true;
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Finishes a drag started on the shelf: drops the book onto the target cover
     * (merging into a folder) or sends it back to its own cell.
     */
    private void finishDragDrop() {
        if (dragView == null) {
            return;
        }
        // Both merge branches and the fallbacks below run after this mode switch.
        dragView.setmMode(1);
        // A dragged folder cannot merge, so it always flies back.
        if (draggingFromFolder) {
            animateDragBack();
            return;
        }
        // A merge happens only when the release happens while a cover is highlighted (touchState
        // 0).
        if (touchState != 0) {
            animateDragBack();
            return;
        }
        // Uses the exact cell at the point, unlike the at-or-below lookup used while moving.
        int dropIndex = positionAtPoint((int) touchX, (int) touchY);
        if (dropIndex != pressedIndex && dropIndex != -1) {
            final BookImageView bookView = getBookViewAt(dropIndex - getFirstVisiblePosition());
            if (bookView == null) {
                return;
            }
            // The drag view shrinks to the target's sub-cover slot in 300 ms while the target runs
            // its fold or single-book animation. The database changes wait for that animation's
            // end (state 2).
            dragView.animatingToTarget = true;
            int[] xy = new int[2];
            bookView.getLocationInWindow(xy);
            float targetX = xy[0] + BookImageView.subCoverCenterX;
            float targetY = xy[1] - IMenu.getDetaStatusBar() + BookImageView.subCoverCenterY;
            dragView.animateTo(touchX, targetX, getAdjustedTouchY(), targetY,
                    dragScale, BookImageView.subCoverScale, 300L, 11, -1);
            // Dropping on a folder: the book takes the folder's class and an in-folder order one
            // below the folder's first order. With a first order of 0 it gets −1, so it sorts
            // first.
            if (bookView.isFolderFlag) {
                bookView.setBookInFoldAnimArgs();
                bookView.setBookCounts(bookView.getBookCount());
                bookView.useStyleFour = true;
                bookView.setmITransAnimationListener(new TransAnimationListener() {
                    @Override
                    public void onStateChanged(int state) {
                        if (state == 2) {
                            BookHolder draggedBook = draggedFolderInfo;
                            if (draggedBook != null) {
                                DBAdapter.getInstance().updateBookClass(draggedBook.uniqueId, bookView.getFolderName());
                                int order = DBAdapter.getInstance().queryFirstInFolderOrder(bookView.getFolderName());
                                DBAdapter.getInstance().updateShelfItemAll(draggedBook.uniqueId,
                                        bookView.getFolderName(), order - 1, -1, 3);
                            }
                            afterFolderDrop(bookView);
                        }
                    }
                });
                bookView.setReduceBgAnimArgs();
                bookView.hasAnimState = false;
                bookView.showBackground = true;
                bookView.startFoldAnim(300L);
            } else {
                bookView.setSingleBookAnimArgs();
                bookView.useDragStyle = true;
                bookView.useStyleFour = true;
                bookView.setmITransAnimationListener(new TransAnimationListener() {
                    @Override
                    public void onStateChanged(int state) {
                        if (state == 2) {
                            BookHolder draggedBook = draggedFolderInfo;
                            BookHolder targetBook = bookView.getBookHolder(0);
                            if (targetBook == null) {
                                return;
                            }
                            int order = DBAdapter.getInstance().queryShelfOrderById(targetBook.uniqueId);
                            if (draggedBook != null) {
                                int folderNo = 1;
                                // Picks the lowest free suffix for the folder name string: if
                                // names ending in 1 and 2 exist, the new folder ends in 3.
                                for (int j = 1; j < 100000; j++) {
                                    boolean exist = DBAdapter.getInstance().queryIfExisClassNameFolder(
                                            APP.getString(R.string.bksh_folder) + j);
                                    if (!exist) {
                                        folderNo = j;
                                        break;
                                    }
                                }
                                String newFolderName = APP.getString(R.string.bksh_folder) + folderNo;
                                // In one transaction, both books join the new folder with
                                // in-folder orders 1000000 for the dragged book and 1000001 for
                                // the target. The folder row takes the target's shelf order, so
                                // the folder appears where the target was.
                                synchronized (DBAdapter.getInstance()) {
                                    DBAdapter.getInstance().beginTransaction();
                                    DBAdapter.getInstance().updateBookClass(draggedBook.uniqueId, newFolderName);
                                    DBAdapter.getInstance().updateBookClass(targetBook.uniqueId, newFolderName);
                                    DBAdapter.getInstance().updateShelfItemAll(draggedBook.uniqueId, newFolderName,
                                            1000000, -1, 3);
                                    DBAdapter.getInstance().updateShelfItemAll(targetBook.uniqueId, newFolderName,
                                            1000001, -1, 3);
                                    DBAdapter.getInstance().insertShelfItemFolder(newFolderName, order);
                                    DBAdapter.getInstance().setTransactionSuccessful();
                                    DBAdapter.getInstance().endTransaction();
                                }
                            }
                            if (targetBook != null) {
                                // The target book leaves the shelf list here, and afterFolderDrop
                                // removes the dragged one.
                                ShelfManager.getInstance().removeFromBookshelf(targetBook.uniqueId);
                            }
                            afterFolderDrop(bookView);
                            TaskMgr.getInstance().addFeatureTask(2);
                        }
                    }
                });
                bookView.setReduceBgAnimArgs();
                bookView.hasAnimState = false;
                bookView.showBackground = true;
                bookView.startSingleBookAnim(300L);
            }
        } else {
            // The release is over the item's own cell or no cell, so it flies back.
            returnDragToOrigin();
        }
    }

    private float getTouchY() {
        return touchY;
    }

    /**
     * Folder-drag release that is not a merge: place the item on the shelf, then clear the hover
     * state.
     */
    private void resetDragState() {
        dropBookOnShelf();
        touchState = -1;
        clearPressedBook();
    }

    /**
     * highlightedIndex is reset even when the cover has scrolled away and cannot be shrunk.
     */
    private void clearPressedBook() {
        if (highlightedIndex == -1) {
            return;
        }
        final BookImageView bookView = getBookViewAt(highlightedIndex - getFirstVisiblePosition());
        if (bookView != null) {
            reduceBookBackground(bookView);
        }
        highlightedIndex = -1;
    }

    /**
     * Flies the drag view back to the dragged item's slot. If that slot is below the visible
     * range, it goes to the column's x at 1.1 screen heights, below the screen. If above, it goes
     * to −0.1 screen heights. Both use id 15. A visible slot is reached at its cover center with
     * id 12. Example: 4 columns and slot 14 give column 2, so child 2 supplies x.
     */
    private void animateDragBack() {
        if (dragView == null) {
            return;
        }
        dragView.animatingToTarget = true;
        if (pressedIndex > getLastVisiblePosition()) {
            int col = pressedIndex % getNumColumns();
            View bookView = getChildAt(col);
            if (bookView == null) {
                return;
            }
            int[] pos = new int[2];
            bookView.getLocationInWindow(pos);
            int targetX = pos[0] + BookImageView.itemCenterX;
            int targetY = (int) (DeviceInfor.DisplayHeight() * 1.1);
            dragView.animateTo(touchX, targetX, getAdjustedTouchY(), targetY, dragScale, 1.0f, 300L, 15, -1);
        } else if (pressedIndex < getFirstVisiblePosition()) {
            int col = pressedIndex % getNumColumns();
            View bookView = getChildAt(col);
            if (bookView == null) {
                return;
            }
            int[] pos = new int[2];
            bookView.getLocationInWindow(pos);
            int targetX = pos[0] + BookImageView.itemCenterX;
            int targetY = (int) (-DeviceInfor.DisplayHeight() * 0.1);
            dragView.animateTo(touchX, targetX, getAdjustedTouchY(), targetY, dragScale, 1.0f, 300L, 15, -1);
        } else {
            int[] pos = new int[2];
            BookImageView bookView = getBookViewAt(pressedIndex - getFirstVisiblePosition());
            if (bookView == null) {
                return;
            }
            bookView.getLocationInWindow(pos);
            int targetX = pos[0] + BookImageView.itemCenterX;
            int targetY = pos[1] - IMenu.getDetaStatusBar() + BookImageView.coverCenterY;
            dragView.animateTo(touchX, targetX, getAdjustedTouchY(), targetY, dragScale, 1.0f, 300L, 12, -1);
        }
    }

    /**
     * Resetting lastTargetPosition makes the next move count as entering a new cell, so the hover
     * delays start over.
     */
    private void cancelDrag() {
        lastTargetPosition = -1;
        touchState = -1;
        lowerDraggedBook();
        clearPressedBook();
    }

    /**
     * Used when a shelf drag is released without a valid merge target.
     */
    private void returnDragToOrigin() {
        animateDragBack();
        touchState = -1;
        clearPressedBook();
    }

    /**
     * Starts a drag from the pressed cell: copies the cover area into a bitmap, opens a
     * full-screen popup with the drag view, and flies that view from the cell's cover center to
     * the finger, scaling from dragScale to 1.1 over 200 ms with id 10. If the bitmap cannot be
     * made, no drag starts. The adapter is told the pressed slot last.
     */
    @SuppressLint("RtlHardcoded")
    private void startDragBook(final float x, float y) {
        final int idx = pressedIndex - getFirstVisiblePosition();
        final BookImageView bookView = getBookViewAt(idx);
        if (bookView == null) {
            return;
        }
        bookView.clearAnimation();
        bookView.setDrawableColorFilter(false);
        if (ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal) {
            bookView.setmImageStatus(BookImageView.ImageStatus.Selected);
        }
        bookView.setDrawingCacheEnabled(true);
        final Bitmap img;
        try {
            // Only the top imageViewHeight pixels of the cell are copied, so the text below the
            // cover stays behind.
            img = Bitmap.createBitmap(bookView.getDrawingCache(), 0, 0, bookView.getWidth(), BookImageView.imageViewHeight);
            VolleyLoader.getInstance().addCache("drag_bitmap_cache", img);
        } catch (Exception e) {
            return;
        }
        bookView.destroyDrawingCache();
        // The dragged holder and its folder flag are recorded here and read by every later move
        // and drop handler.
        draggedFolderInfo = bookView.getBookHolder(0);
        draggingFromFolder = bookView.isFolderFlag;
        dragView = (BookDragView) dragOverlay.findViewById(R.id.bookshelf_book_image);
        dragView.prepareDragImage();
        dragView.interactive = false;
        dragPopup = new PopupWindow(dragOverlay, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        Util.setPopupWindowLayoutType(dragPopup, 65536);
        dragView.dragFromShelf = true;
        int[] xy = new int[2];
        bookView.getLocationInWindow(xy);
        int startX = xy[0];
        int startY = xy[1] - IMenu.getDetaStatusBar();
        dragView.animateTo(startX + BookImageView.itemCenterX, x, startY + BookImageView.coverCenterY,
                y - IMenu.getDetaStatusBar(), dragScale, 1.1f, 200L, 10, -1);
        Drawable dragDrawable = new BitmapDrawable(img);
        // Centers the bitmap on the drag view's point. For a width of 200, imageViewHeight 300 and
        // topPadding 20: left is 100, top is round(280 / 2) = 140, and the bounds are (−100, −160,
        // 100, 140), which is 300 tall.
        int left = Math.round(bookView.getWidth() / 2f);
        int top = Math.round((BookImageView.imageViewHeight - BookImageView.topPadding) / 2f);
        Rect dragBounds = new Rect(-left, -BookImageView.topPadding - top, left, top);
        dragDrawable.setBounds(dragBounds);
        // Night mode tints the floating copy to match the grid covers.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            dragDrawable.setColorFilter(Util.getNightModeColorFilter());
        }
        dragView.setImageDrawable(dragDrawable);
        // These four listeners route the drag view's animation states, touches, visibility and
        // hiding back into this view.
        dragView.setmIDragAnimationListener(ShelfListeners.getStateListener(listeners));
        dragView.setmIDragOnBookShelfListener(ShelfListeners.getTouchListener(listeners));
        dragView.setmIBookDragViewVisibleListener(ShelfListeners.getFolderListener(listeners));
        dragView.setonViewStateChangeListener(ShelfListeners.getHideListener(listeners));
        try {
            // The popup is anchored to this view at the window's top left, so drag coordinates are
            // window coordinates without the status bar offset.
            dragPopup.showAtLocation(this, Gravity.LEFT | Gravity.TOP, 0, 0);
        } catch (Throwable e) {
            LOG.e(e);
        }
        bookAdapter = (OnFolderSelectAllListener) getAdapter();
        if (bookAdapter != null)
            bookAdapter.moveItem(pressedIndex);
    }

    /**
     * Release of a drag that came from a folder, reached from the move listener's state 2 or from
     * the drag-start listener's replay. If it is released on another cover, the item merges as in
     * finishDragDrop. Otherwise it is placed on the shelf by dropBookOnShelf.
     */
    public void handleDragMotion(MotionEvent event) {
        if (dragView == null) {
            return;
        }
        dragView.setmMode(1);
        // While in folder drag mode the release is saved, and the drag-start listener replays it
        // on state 2.
        if (folderDragMode) {
            pendingMotionEvent = MotionEvent.obtain(event);
            return;
        }
        updateTouchPosition(event);
        // No highlighted cover means the item is placed on the shelf.
        if (touchState != 0) {
            dropBookOnShelf();
            return;
        }
        int targetIndex = positionAtPoint((int) touchX, (int) touchY);
        if (targetIndex == pressedIndex || targetIndex == -1 || folderDragMode) {
            resetDragState();
            return;
        }
        int viewIndex = targetIndex - getFirstVisiblePosition();
        final BookImageView bookView = getBookViewAt(viewIndex);
        if (bookView == null) {
            return;
        }
        // Same fly-into-cover animation as finishDragDrop, but with id −1, so the state listener
        // runs no case for it.
        dragView.animatingToTarget = true;
        int[] xy = new int[2];
        bookView.getLocationInWindow(xy);
        float targetX = xy[0] + BookImageView.subCoverCenterX;
        float targetY = xy[1] - IMenu.getDetaStatusBar() + BookImageView.subCoverCenterY;
        dragView.animateTo(touchX, targetX, getAdjustedTouchY(), targetY,
                dragScale, BookImageView.subCoverScale, 300L, -1, -1);
        if (bookView.isFolderFlag) {
            bookView.setBookInFoldAnimArgs();
            bookView.setBookCounts(bookView.getBookCount());
            bookView.useStyleFour = true;
            bookView.setmITransAnimationListener(new TransAnimationListener() {
                @Override
                public void onStateChanged(int state) {
                    if (state == 2) {
                        BookHolder draggedBook = draggedFolderInfo;
                        if (draggedBook != null) {
                            // Done under the adapter's lock. The dragged book goes in front of the
                            // folder's first child, and every other child moves up one: children
                            // at 0 and 1 with a first order of 0 become −1 for the dragged book
                            // and 1 and 2 for the others.
                            synchronized (DBAdapter.getInstance()) {
                                DBAdapter.getInstance().updateBookClass(draggedBook.uniqueId, bookView.getFolderName());
                                int order = DBAdapter.getInstance().queryFirstInFolderOrder(bookView.getFolderName());
                                DBAdapter.getInstance().updateShelfItemAll(draggedBook.uniqueId,
                                        bookView.getFolderName(), order - 1, -1, 3);

                                Cursor childrenCursor = DBAdapter.getInstance().queryShelfInFolderItemsByClass(bookView.getFolderName());
                                while (childrenCursor.moveToNext()) {
                                    long bookId = childrenCursor.getInt(childrenCursor.getColumnIndex("shelfItemId"));
                                    if (bookId != draggedBook.uniqueId) {
                                        order = childrenCursor.getInt(childrenCursor.getColumnIndex("shelfItemOrderInFolder"));
                                        DBAdapter.getInstance().updateShelfOrderInFolder(bookId, order + 1);
                                    }
                                }
                                Util.close(childrenCursor);
                            }
                        }
                        afterShelfDrop(bookView);
                    }
                }
            });
            bookView.setReduceBgAnimArgs();
            bookView.hasAnimState = false;
            bookView.showBackground = true;
            bookView.startFoldAnim(300L);
        } else {
            bookView.setSingleBookAnimArgs();
            bookView.useDragStyle = true;
            bookView.useStyleFour = true;
            bookView.setmITransAnimationListener(new TransAnimationListener() {

                @Override
                public void onStateChanged(int state) {
                    if (state == 2) {
                        BookHolder draggedBook = draggedFolderInfo;
                        BookHolder targetBook = bookView.getBookHolder(0);
                        if (targetBook == null) {
                            return;
                        }
                        int order = DBAdapter.getInstance().queryShelfOrderById(targetBook.uniqueId);
                        if (draggedBook != null) {
                            int folderNo = 1;
                            // Same lowest-free-suffix naming as finishDragDrop, with a smaller
                            // search bound.
                            for (int j = 1; j < 10000; j++) {
                                boolean exist = DBAdapter.getInstance().queryIfExisClassNameFolder(
                                        APP.getString(R.string.bksh_folder) + j);
                                if (!exist) {
                                    folderNo = j;
                                    break;
                                }
                            }
                            String newFolderName = APP.getString(R.string.bksh_folder) + folderNo;
                            synchronized (DBAdapter.getInstance()) {
                                DBAdapter.getInstance().beginTransaction();
                                DBAdapter.getInstance().updateBookClass(draggedBook.uniqueId, newFolderName);
                                DBAdapter.getInstance().updateBookClass(targetBook.uniqueId, newFolderName);
                                DBAdapter.getInstance().updateShelfItemAll(draggedBook.uniqueId, newFolderName,
                                        1000000, -1, 3);
                                DBAdapter.getInstance().updateShelfItemAll(targetBook.uniqueId, newFolderName,
                                        1000001, -1, 3);
                                DBAdapter.getInstance().insertShelfItemFolder(newFolderName, order);
                                DBAdapter.getInstance().setTransactionSuccessful();
                                DBAdapter.getInstance().endTransaction();
                            }
                        }
                        // The target book leaves the shelf list, and afterShelfDrop resets the
                        // cell and dismisses the drag view.
                        if (targetBook != null) {
                            ShelfManager.getInstance().removeFromBookshelf(targetBook.uniqueId);
                        }
                        afterShelfDrop(bookView);
                    }
                }
            });
            bookView.setReduceBgAnimArgs();
            bookView.hasAnimState = false;
            bookView.showBackground = true;
            bookView.startSingleBookAnim(300L);
        }
    }

    /**
     * Looks only at laid-out children and compares names ignoring case; a folder scrolled out of
     * view gives null. With first visible 8 and last 19 it checks 12 children.
     */
    public BookImageView findFolderView(String folderName) {
        final int firstVisibleItem = getFirstVisiblePosition();
        final int lastVisibleItem = getLastVisiblePosition();
        for (int i = 0; i < lastVisibleItem + 1 - firstVisibleItem; i++) {
            BookImageView bookView = getBookViewAt(i);
            if (bookView != null && bookView.isFolderFlag && bookView.getFolderName().equalsIgnoreCase(folderName)) {
                return bookView;
            }
        }
        return null;
    }

    /**
     * Title bar height, plus the status offset unless needFirstEditionPingBi says otherwise, plus
     * the head's maximum translation. This padding keeps room for the head as it moves.
     */
    public int calcTopPadding() {
        final int topH;
        if (Util.needFirstEditionPingBi()) {
            topH = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height);
        } else {
            topH = BookSHUtil.getStatusOffset() + getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height);
        }
        return topH + ViewShelfHeadParent.MAX_TRANSLATION_Y;
    }

    /**
     * createScrollRunnable returns one shared instance, so this removes every pending post of it.
     */
    public void cancelAutoScroll() {
        removeCallbacks(listeners.createScrollRunnable());
        autoScrolling = false;
    }

    /**
     * Called at each long click before a drag can start, so stale hover state, scale, blocked
     * moves or a saved release do not leak into the new drag.
     */
    public void resetTouchState() {
        guideMode = false;
        highlightedIndex = -1;
        lastTargetPosition = -1;
        touchState = -1;
        dragScale = 1.0f;
        downY = 0;
        downTime = 0;
        canDrag = true;

        if (pendingMotionEvent != null) {
            pendingMotionEvent.recycle();
            pendingMotionEvent = null;
        }
    }

    @Override
    public int getExtraTopPadding() {
        return topPadding;
    }

    /**
     * A last visible cell holding a bookType 13 item is left out of the count.
     */
    @Override
    public int getVisibleItemCount() {
        BookImageView bookView = getBookViewAt(getLastVisiblePosition() - getFirstVisiblePosition());
        if (bookView != null) {
            BookHolder bookInfo = bookView.getBookHolder(0);
            if (bookInfo != null && 13 == bookInfo.bookType) {
                return (getChildCount() - 1);
            }
        }
        return getChildCount();
    }

    /**
     * Handles a drag coming from an open folder moving over the shelf.
     */
    public void onDragMove(MotionEvent ev, float downY, long downTime) {
        // Folder-drag counterpart of handleDragMove. The speed check uses the raw event y against
        // the given downY and downTime. A gap move first tries to place the item on the shelf, and
        // only then reorders with reorderDraggedItem.
        if (folderDragMode) {
            return;
        }
        // Posted before the other checks, as in handleDragMove, so edge scrolling keeps working
        // while moves are blocked.
        postDelayed(listeners.createScrollRunnable(), 10L);

        if (!canDrag) {
            return;
        }
        if (!dragEnabled) {
            return;
        }
        // Coordinates are updated before the auto-scroll check, so the scroll runnable sees the
        // latest rawTouchY.
        updateTouchPosition(ev);
        if (autoScrolling) {
            return;
        }
        long currentTime = ev.getEventTime();
        int targetPos = positionAtOrBelow((int) touchX, (int) touchY);
        if (targetPos == pressedIndex || targetPos == -1) {
            touchState = -1;
            lowerDraggedBook();
            clearPressedBook();
        } else {
            if (targetPos != lastTargetPosition) {
                lowerDraggedBook();
                clearPressedBook();
                lastMoveTime = currentTime;
            }
            long elapsed = currentTime - lastMoveTime;
            if (elapsed > DRAG_DELAY_MS) {
                int speed = (int) (Math.abs(ev.getY() - downY) * 1000f / (currentTime - downTime));
                // A fast move records the cell and time, so the hover delay restarts after it.
                if (speed > flingThreshold * 3) {
                    lastTargetPosition = targetPos;
                    lastMoveTime = currentTime;
                    return;
                }
                BookImageView bookView = getBookViewAt(targetPos - getFirstVisiblePosition());
                if (bookView == null) {
                    return;
                }
                Rect bgRect = new Rect(bookView.getLeft() + BookImageView.COVER_PADDING_LEFT + EDGE_PADDING_PX,
                        bookView.getTop() + BookImageView.topPadding + BookImageView.COVER_PADDING_TOP,
                        bookView.getRight() - BookImageView.COVER_PADDING_RIGHT - EDGE_PADDING_PX,
                        bookView.getBottom() - BookImageView.COVER_PADDING_BOTTOM);
                if (bgRect.contains((int) touchX, (int) touchY)) {
                    if (touchState != 0) {
                        lastMoveTime = currentTime;
                    }
                    touchState = 0;
                    if (highlightedIndex != -1 && highlightedIndex != targetPos) {
                        clearPressedBook();
                    }
                    enlargeBookBackground(bookView);
                    liftDraggedBook();
                    highlightedIndex = targetPos;
                } else {
                    if (touchState != 1) {
                        lastMoveTime = currentTime;
                    }
                    touchState = 1;
                    lowerDraggedBook();
                    clearPressedBook();
                    if (currentTime - lastMoveTime > ANIM_DELAY_MS) {

                        // Chooses the insert slot. Normally it is the hovered cell. When the shelf
                        // has books and the finger is past the right edge of the last cell's
                        // cover, or below the hovered cell, it is the slot after it: with 10
                        // items, hovering item 9 on its right side places the item at 10.
                        if (BookshelfSyncManager.getInstance().getBookCount() <= 0
                                || !((targetPos >= getAdapter().getCount() - 1 && touchX > bookView.getRight() - BookImageView.COVER_PADDING_RIGHT) || (touchY > bookView.getBottom()))) {
                            if (moveFolderItemToShelf(targetPos))
                                return;
                        } else {
                            if (moveFolderItemToShelf(targetPos + 1))
                                return;
                        }

                        if (targetPos > pressedIndex) {
                            // Same row-edge guard as handleDragMove, except that a first-column
                            // cell at getCount() − 2 is still allowed.
                            if (targetPos % getNumColumns() == 0 && targetPos != getCount() - 2)
                                return;
                        } else if (targetPos < pressedIndex) {
                            if ((targetPos + 1) % getNumColumns() == 0 && touchX > bookView.getRight() - BookImageView.COVER_PADDING_RIGHT)
                                return;
                        }

                        if (targetPos > pressedIndex) {
                            if (touchX < bookView.getRight() - BookImageView.COVER_PADDING_RIGHT - EDGE_PADDING_PX && touchY < bookView.getBottom())
                                targetPos--;
                        }
                        // Reaching its own slot only clears the hover; unlike handleDragMove,
                        // lastTargetPosition is kept.
                        if (targetPos != pressedIndex) {
                            reorderDraggedItem(targetPos);
                        } else {
                            lowerDraggedBook();
                            clearPressedBook();
                        }
                    }
                }
            }
        }
        lastTargetPosition = targetPos;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Location and drag hooks are refreshed before the children draw, and the completion
        // listener is called after.
        updateShelfLocation();
        clearDragHooks();

        super.dispatchDraw(canvas);
        if (drawCompleteListener != null) {
            drawCompleteListener.onDrawComplete();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the fragment shows its popup image, every touch is consumed here and none reaches
        // the grid.
        if (bookShelfFragment != null && bookShelfFragment.isPopupImageShown()) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断是否处于滚动顶部
     *
     * @return true:处于顶部
     */
    public boolean isAtTop() {
        // An empty grid counts as at the top. Otherwise the top means position 0 is first and its
        // child sits exactly at the list's top padding.
        if (getCount() == 0) {
            return true;
        }
        View topChild;
        topChild = getChildAt(0);
        if (topChild != null) {
            return getFirstVisiblePosition() == 0 && topChild.getTop() == getListPaddingTop();
        }
        return true;
    }

    /**
     * Only stores the value; the grid's padding changes through setPaddingTop.
     */
    public void updateTopPadding() {
        this.topPadding = calcTopPadding();
    }

    @Override
    public int getRowOffset() {
        return BookImageView.topPadding;
    }

    /**
     * Wooden layers are used for the default theme outside free mode, or for any theme that sets
     * is_wood; all three drawables are null otherwise. An exception leaves whatever was assigned
     * before it and skips postInvalidate.
     */
    public void refreshShelfBackground() {
        try {
            if (ThemeManager.getInstance().isDefaultTheme() && !FreeControl.getInstance().isCurrentFreeMode() || ThemeManager.getInstance().getBoolean(R.bool.is_wood)) {
                this.shelfCenterDrawable = ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_layer_center);
                this.dockDrawable = ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_layer_dock);
                this.topBgDrawable = ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_top_bg);
            } else {
                this.shelfCenterDrawable = null;
                this.dockDrawable = null;
                this.topBgDrawable = null;
            }
            postInvalidate();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the themeMode preference on every call instead of the padding stored by setPadding.
     * initView and setPaddingTop pass this value back into setPadding.
     */
    @Override
    public int getPaddingBottom() {
        return SPHelperTemp.getInstance().getInt("themeMode", 0) == 0 ? PADDING_BOTTOM_LIGHT : PADDING_BOTTOM_DARK;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!firstDrawLogged) {
            firstDrawLogged = true;
            LOG.time("onDraw");
        }

        // Layers are drawn only when all three drawables exist and a row is laid out; otherwise
        // the default theme gets a plain fill.
        if (topBgDrawable != null && shelfCenterDrawable != null && dockDrawable != null && getChildCount() > 0) {
            updateShelfLocation();
            int top = getChildAt(0).getTop();
            canvas.save();
            // draw top background
            if ("2019\u65b0\u6625".equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {

                canvas.translate(0, ViewShelfHeadParent.MAX_TRANSLATION_Y);
            }
            topBgDrawable.setBounds(0, 0, getWidth(), top);
            topBgDrawable.draw(canvas);
            canvas.restore();

            // Center layers repeat every row from the first row's top to the bottom of the
            // scrolled area. Dock layers start one row lower, minus the cover's bottom padding.
            // With first top 40, row 300 and padding 20, centers fall at 40, 340 and so on, and
            // docks at 320, 620 and so on.
            dockHeight = BookImageView.itemHeight;
            while (top < getHeight() + getScrollY()) {
                drawCenterLayer(top, canvas);
                top = top + dockHeight;
            }
            top = getChildAt(0).getTop() + dockHeight - BookImageView.COVER_PADDING_BOTTOM;

            while (top < getHeight() + getScrollY()) {
                drawDockLayer(top, canvas);
                top = top + dockHeight;
            }
        } else if (BookshelfSyncManager.getInstance().isDefaultTheme()) {
            canvas.drawColor(getResources().getColor(R.color.color_F7F8FA));
        }
        // Called last, so the shelf layers sit behind whatever the grid draws.
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The shared static imageViewHeight is set back to −1 before the grid handles the new
        // size.
        BookImageView.imageViewHeight = -1;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Entry point for a drag carried out of an open folder. Folder drag mode starts here, the
     * folder's drag view and item are adopted, the state and move listeners are wired, and the
     * placed flag is cleared.
     */
    public void setFolderInfo(BookHolder folder, BookDragView dragView) {
        folderDragMode = true;
        this.dragView = dragView;
        draggedFolderInfo = folder;
        dragView.setmIDragAnimationListener(ShelfListeners.getStateListener(listeners));
        this.dragView.setmIDragToGridShelfListener(ShelfListeners.getMoveListener(listeners));
        folderDropDone = false;
    }

    public void setGuideMode(boolean guideMode) {
        this.guideMode = guideMode;
    }

    public void setHeadParent(ViewShelfHeadParent headParent) {
        this.headParent = headParent;
    }

    /**
     * The fragment's event listener replays a saved release when it reports state 2.
     */
    public void setIGridFolderDismissListener() {
        bookShelfFragment.setShelfEventListener(ShelfListeners.getDragStartListener(listeners));
    }

    public void setIdrawCompleteListener(
            DrawCompleteListener ListenerWhoHaventSlept) {
        this.drawCompleteListener = ListenerWhoHaventSlept;
    }

    public void setOnBookItemClickListener(ShelfClickListener listener) {
        this.shelfClickListener = listener;
    }

    public void setPaddingBottom(int padding) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), padding);
    }

    /**
     * Stores and applies the top padding; the bottom padding is read again through
     * getPaddingBottom.
     */
    public void setPaddingTop(int top) {
        topPadding = top;
        setPadding(getPaddingLeft(), topPadding, getPaddingRight(), getPaddingBottom());
    }

    public void setiNotifyListener(ShelfNotifyListener notifyListener) {
        this.notifyListener = notifyListener;
    }

    public void setmILongClickListener(ShelfLongClickListener mListener) {
        this.longClickListener = mListener;
    }

    /**
     * Calls both the from-top and plain smooth scroll, and logs any error they throw.
     */
    @Override
    public void smoothScrollToPosition(int position) {
        try {
            super.smoothScrollToPositionFromTop(position, 0);
            super.smoothScrollToPosition(position);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    private void clearDragHooks() {

    }

    /**
     * Listeners used by the shelf: click, long-click, drag touch, drag move, drag state and visibility.
     * Each holds the owning ViewGridBookShelf weakly and delegates to it.
     */
    public static class ShelfListeners {
        public ShelfEventListener dragStartListener;
        public BookDragView.OnHideListener dragHideListener;
        public DragMoveListener dragMoveListener;
        public ShelfTouchListener touchListener;
        public ShelfStateListener dragStateListener;
        public Runnable scrollRunnable;
        /**
         * A weak reference, so the listeners handed to the drag view and the fragment do not keep
         * the grid alive. Each callback checks it before use.
         */
        public WeakReference<ViewGridBookShelf> shelfRef;

        public ShelfListeners(ViewGridBookShelf shelf) {
            this.shelfRef = new WeakReference<ViewGridBookShelf>(shelf);
        }

        /**
         * These static accessors forward to the create methods. The drag-start, hide, move, state
         * and touch listeners are cached, while click, long-click and folder listeners are new on
         * each call.
         */
        public static AdapterView.OnItemClickListener getItemClickListener(ShelfListeners listeners) {
            return listeners.createItemClickListener();
        }

        public static AdapterView.OnItemLongClickListener getLongClickListener(ShelfListeners listeners) {
            return listeners.createLongClickListener();
        }

        public static ShelfStateListener getStateListener(ShelfListeners listeners) {
            return listeners.createStateListener();
        }

        public static ShelfTouchListener getTouchListener(ShelfListeners listeners) {
            return listeners.createTouchListener();
        }

        public static BookDragView.OnHideListener getHideListener(ShelfListeners listeners) {
            return listeners.createHideListener();
        }

        public static DragMoveListener getMoveListener(ShelfListeners listeners) {
            return listeners.createMoveListener();
        }

        public static ShelfEventListener getDragStartListener(ShelfListeners listeners) {
            return listeners.createDragStartListener();
        }

        private AdapterView.OnItemLongClickListener createLongClickListener() {
            return new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Long press works only on the shelf tab. In style 1, a type 5 item consumes
                    // it without effect, and any other item switches the fragment to Edit_Normal
                    // and returns false.
                    if (!MainTabConfig.isShelfTab()) {
                        return false;
                    }
                    if (SPHelper.getInstance().getInt("sp_key_bookshelf_style", CONSTANT.BOOKSHELF_STYLE_DEFAULT) == 1) {
                        BookshelfSyncManager.ShelfEntry book = BookshelfSyncManager.getInstance().getShelfItem(position);
                        BookInfo info = book == null ? null : book.item;
                        if (info != null && info.type == 5) {
                            return true;
                        } else {
                            shelfRef.get().bookShelfFragment.setShelfMode(BookShelfFragment.ShelfMode.Edit_Normal, new BookImageView(view.getContext()), null);
                            return false;
                        }
                    }
                    if (shelfRef == null || shelfRef.get() == null) {
                        return false;
                    }
                    // Clears leftover drag state before deciding whether a new drag starts.
                    shelfRef.get().resetTouchState();
                    // A drag starts only when no popup is open and the long-pressed position is
                    // the visible pressed cell. A bookType 13 item consumes the press without
                    // dragging.
                    if (shelfRef.get().dragPopup == null && shelfRef.get().pressedIndex == position
                            && shelfRef.get().pressedIndex <= shelfRef.get().getLastVisiblePosition() && shelfRef.get().pressedIndex >= shelfRef.get().getFirstVisiblePosition()) {
                        final View bookChild = shelfRef.get().getChildAt(shelfRef.get().pressedIndex - shelfRef.get().getFirstVisiblePosition());
                        BookImageView bookView;
                        if (bookChild instanceof BookImageView) {
                            bookView = (BookImageView) bookChild;
                        } else {
                            bookView = ((BookImageView) bookChild.findViewById(R.id.iv_item_view));
                        }
                        if (bookView == null) {
                            return true;
                        }
                        if (!bookView.isFolderFlag) {
                            BookHolder bookInfo = bookView.getBookHolder(0);
                            if (bookInfo != null) {
                                if (13 == bookInfo.bookType) {
                                    return true;
                                }
                            }
                        }
                        // Starts from the touch-down point, not the current one.
                        shelfRef.get().startDragBook(shelfRef.get().downX, shelfRef.get().downRawY);
                        return true;
                    }
                    return false;
                }
            };
        }

        private AdapterView.OnItemClickListener createItemClickListener() {
            return new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (shelfRef == null || shelfRef.get() == null) {
                        return;
                    }
                    // In style 1 every click is forwarded. Otherwise only a click on the visible
                    // pressed cell is forwarded, as item 0 of that position.
                    if (SPHelper.getInstance().getInt("sp_key_bookshelf_style", CONSTANT.BOOKSHELF_STYLE_DEFAULT) == 1) {
                        if (shelfRef.get().shelfClickListener != null) {
                            shelfRef.get().shelfClickListener.onItemClick(view, 0, position);
                        }
                        return;
                    }
                    if (shelfRef.get().pressedIndex == position && shelfRef.get().pressedIndex <= shelfRef.get().getLastVisiblePosition() && shelfRef.get().pressedIndex >= shelfRef.get().getFirstVisiblePosition()) {
                        if (shelfRef.get().shelfClickListener != null) {
                            shelfRef.get().shelfClickListener.onItemClick(view, 0, position);
                        }
                    }
                }
            };
        }

        private ShelfEventListener createDragStartListener() {
            if (dragStartListener == null) {
                dragStartListener = new ShelfEventListener() {
                    @Override
                    public void onStateChanged(int state) {
                        // On state 2 a saved release, if any, is replayed through
                        // handleDragMotion.
                        if (state == 2 && shelfRef != null && shelfRef.get() != null) {
                            if (shelfRef.get().pendingMotionEvent == null) {
                                return;
                            }
                            shelfRef.get().handleDragMotion(shelfRef.get().pendingMotionEvent);
                        }
                    }
                };
            }
            return dragStartListener;
        }

        private BookDragView.OnHideListener createHideListener() {
            if (dragHideListener == null) {
                dragHideListener = new BookDragView.OnHideListener() {
                    @Override
                    public void onHide() {
                        // When the drag view hides, the mode is reset, the popup and view
                        // references are dropped, and the fragment enters Edit_Normal with the
                        // pressed cell.
                        if (shelfRef == null || shelfRef.get() == null) {
                            return;
                        }
                        if (shelfRef.get().dragView != null) {
                            shelfRef.get().dragView.setmMode(0);
                        }
                        shelfRef.get().dragPopup = null;
                        shelfRef.get().dragView = null;
                        if (shelfRef.get().bookShelfFragment != null) {
                            final BookImageView bv = ((BookImageView) shelfRef.get().getChildAt(shelfRef.get().pressedIndex - shelfRef.get().getFirstVisiblePosition()));
                            shelfRef.get().bookShelfFragment.setShelfMode(BookShelfFragment.ShelfMode.Edit_Normal, bv, null);
                        }
                    }
                };
            }
            return dragHideListener;
        }

        private DragMoveListener createMoveListener() {
            if (dragMoveListener == null) {
                dragMoveListener = new DragMoveListener() {
                    @Override
                    public void onMove(int state, MotionEvent evin, float downY,
                                       long downTime) {
                        if (shelfRef == null || shelfRef.get() == null) {
                            return;
                        }
                        // State 1 routes moves and state 2 routes releases, both only while the
                        // drag view is shown.
                        switch (state) {
                            case 1:
                                if (shelfRef.get().dragView == null || !shelfRef.get().dragView.isShown()) {
                                    break;
                                }
                                shelfRef.get().onDragMove(evin, downY, downTime);
                                break;

                            case 2:
                                if (shelfRef.get().dragView != null && shelfRef.get().dragView.isShown()) {
                                    shelfRef.get().handleDragMotion(evin);
                                }
                                break;
                        }
                    }
                };
            }
            return dragMoveListener;
        }

        private ShelfStateListener createStateListener() {
            if (dragStateListener == null) {
                dragStateListener = new ShelfStateListener() {

                    @Override
                    public void onState(int state, int id, int position) {
                        if (shelfRef == null || shelfRef.get() == null) {
                            return;
                        }
                        // State 1 is an animation start and blocks moves; state 2 is its end,
                        // which unblocks moves and then runs the step for the animation's id.
                        switch (state) {
                            case 1:
                                shelfRef.get().dragEnabled = false;
                                break;

                            case 2:
                                shelfRef.get().dragEnabled = true;
                                switch (id) {
                                    case 10:
                                        shelfRef.get().dragView.dragFromShelf = false;
                                        shelfRef.get().dragScale = 1.1f;
                                        shelfRef.get().clearDragBookFilter();
                                        break;

                                    // End of the fly-back to a visible slot: scrolling stops, the
                                    // adapter slot resets and the popup closes.
                                    case 12:
                                        shelfRef.get().cancelAutoScroll();
                                        shelfRef.get().dragView.animatingToTarget = false;
                                        if (shelfRef.get().bookAdapter != null) {
                                            shelfRef.get().bookAdapter.moveItem(-100);
                                        }
                                        shelfRef.get().scheduleDropFinish();
                                        break;

                                    case 13:
                                        shelfRef.get().dragScale = 1.1f;
                                        break;

                                    case 14:
                                        shelfRef.get().dragScale = 1.0f;
                                        break;

                                    // End of a fly-back toward an off-screen slot: same reset,
                                    // with the popup dismissed on the next loop pass.
                                    case 15:
                                        shelfRef.get().cancelAutoScroll();
                                        shelfRef.get().dragView.animatingToTarget = false;
                                        if (shelfRef.get().bookAdapter != null) {
                                            shelfRef.get().bookAdapter.moveItem(-100);
                                        }
                                        shelfRef.get().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (shelfRef != null && shelfRef.get() != null) {
                                                    shelfRef.get().dismissDragPopup();
                                                }
                                            }
                                        });
                                        break;
                                    // End of the flight that puts a folder item on the shelf. The
                                    // in-memory class and the database row take the shelf class
                                    // and the position this state reports. Then the adapter slot
                                    // resets and the drag view is removed.
                                    case 31:
                                        shelfRef.get().dragView.animatingToTarget = false;
                                        final long folderId = shelfRef.get().draggedFolderInfo.uniqueId;
                                        shelfRef.get().draggedFolderInfo.bookClass = "\u4e66\u67b6";
                                        DBAdapter.getInstance().updateBookClass(folderId, "\u4e66\u67b6");
                                        DBAdapter.getInstance().updateShelfItemAll(
                                                folderId, "\u4e66\u67b6", -1, position, 1);
                                        if (shelfRef.get().bookAdapter != null) {
                                            shelfRef.get().bookAdapter.moveItem(-100);
                                        }
                                        shelfRef.get().dismissDragView();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                        }
                    }
                };
            }
            return dragStateListener;
        }

        private ShelfTouchListener createTouchListener() {
            if (touchListener == null) {
                touchListener = new ShelfTouchListener() {

                    @Override
                    public void onTouch(int type, MotionEvent event) {
                        if (shelfRef == null || shelfRef.get() == null) {
                            return;
                        }
                        // Type 1 is a move and type 2 a release of a drag that started on the
                        // shelf.
                        switch (type) {
                            case 1:
                                shelfRef.get().handleDragMove(event);
                                break;

                            case 2:
                                shelfRef.get().finishDragDrop();
                                break;
                        }
                    }
                };
            }
            return touchListener;
        }

        public static DragVisibleListener getFolderListener(
                ShelfListeners listeners) {
            return listeners.createFolderListener();
        }

        private DragVisibleListener createFolderListener() {
            return new DragVisibleListener() {
                @Override
                public void onStateChanged(int state) {
                    // When the drag view first shows (state 1), this listener unregisters itself
                    // and hides the source cell on the application handler, so only the floating
                    // copy is seen.
                    if (state == 1) {
                        if (shelfRef == null || shelfRef.get() == null) {
                            return;
                        }
                        if (shelfRef.get().dragView != null) {
                            shelfRef.get().dragView.setmIBookDragViewVisibleListener(null);
                        }

                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                final BookImageView bookView = (BookImageView) shelfRef.get().getChildAt(shelfRef.get().pressedIndex - shelfRef.get().getFirstVisiblePosition());
                                if (bookView != null) {
                                    bookView.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            };
        }

        /**
         * Scrolls the shelf while the dragged book is held near its bottom or top edge.
         */
        public Runnable createScrollRunnable() {
            if (scrollRunnable == null) {
                scrollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (shelfRef == null || shelfRef.get() == null) {
                            return;
                        }
                        BookDragView dragView = shelfRef.get().dragView;
                        boolean repost = true;
                        // Scroll down when rawTouchY passes height − topPadding − half a cover +
                        // 20 dp, and more rows exist or the last row reaches below the visible
                        // bottom. With height 1600, topPadding 200, cover 300 and 20 dp = 60 px,
                        // the limit is 1310.
                        if (dragView != null && shelfRef.get().dragView.isShown()
                                && shelfRef.get().rawTouchY > shelfRef.get().getHeight() - shelfRef.get().topPadding
                                        - BookImageView.COVER_HEIGHT / 2 + Util.dipToPixel2(shelfRef.get().getContext(), 20)
                                && (shelfRef.get().getLastVisiblePosition() != shelfRef.get().getCount() - 1
                                        || shelfRef.get().getChildAt(shelfRef.get().getLastVisiblePosition() - shelfRef.get().getFirstVisiblePosition()).getTop()
                                                + BookImageView.imageViewHeight > shelfRef.get().getHeight()
                                                - (shelfRef.get().getParent() != null && ((View) shelfRef.get().getParent()).getScrollY() == 0
                                                        ? 0 : shelfRef.get().topPadding))) {
                            // The fragment can veto the scroll; the runnable then stops without
                            // reposting.
                            if (shelfRef.get().bookShelfFragment != null && !shelfRef.get().bookShelfFragment.allowAutoScroll()) {
                                return;
                            }
                            shelfRef.get().autoScrolling = true;
                            // Scrolls one fixed step over 10 ms and reposts itself, so holding the
                            // finger keeps scrolling. The hover state is cleared because cells
                            // move under the finger.
                            int step = AbsViewGridBookShelf.AUTO_SCROLL_STEP;
                            shelfRef.get().smoothScrollBy(step, 10);
                            shelfRef.get().postDelayed(scrollRunnable, 10L);
                            shelfRef.get().lowerDraggedBook();
                            shelfRef.get().clearPressedBook();
                        } else if (shelfRef.get().dragView != null && shelfRef.get().dragView.isShown()
                                && shelfRef.get().rawTouchY < shelfRef.get().autoScrollThreshold
                                && (shelfRef.get().getFirstVisiblePosition() != 0
                                        || shelfRef.get().getChildAt(0).getTop() < shelfRef.get().getPaddingTop() + AbsViewGridBookShelf.AUTO_SCROLL_STEP)) {
                            // Scroll up when rawTouchY is above autoScrollThreshold and the first
                            // row is not already at the top.
                            shelfRef.get().autoScrolling = true;
                            int dy = -AbsViewGridBookShelf.AUTO_SCROLL_STEP;
                            // Near the top, the last step is clamped to the remaining distance and
                            // no repost follows. With a first child top of −30, padding 0 and a
                            // step over 30, dy becomes −30.
                            if (shelfRef.get().getFirstVisiblePosition() == 0
                                    && shelfRef.get().getChildAt(0).getTop() < 0
                                    && shelfRef.get().getChildAt(0).getTop() - shelfRef.get().getPaddingTop() > dy) {
                                dy = shelfRef.get().getChildAt(0).getTop() - shelfRef.get().getPaddingTop();
                                repost = false;
                            }
                            shelfRef.get().smoothScrollBy(dy, 10);
                            if (repost) {
                                shelfRef.get().postDelayed(scrollRunnable, 10L);
                            }
                            shelfRef.get().lowerDraggedBook();
                            shelfRef.get().clearPressedBook();
                        } else {
                            // Outside both edge zones the flag clears, so moves are handled again.
                            shelfRef.get().autoScrolling = false;
                        }
                    }
                };
            }
            return scrollRunnable;
        }

    }

}
