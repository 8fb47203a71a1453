/*
 * Reports item exposure in a RecyclerView to a ReportListener once enough of an item is on screen.
 * An item that holds an inner list with id billboard_rv hands its reporting to that inner list.
 * resume attaches scroll and global-layout listeners and runs a first pass; pause removes them and
 * clears the record of reported items, so every item is reported again after the next resume. Each
 * pass walks the attached children, tracking outer items by adapter position and inner items by an
 * outer--inner key string. A visible report fires once per entry, but a hidden report fires on
 * every pass while a recorded item sits below the threshold.
 */
package com.torbedor.app.contentstore.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.app.contentstore.R
import com.torbedor.iReader.tools.LOG

/**
 * 该版本仅对子View上有RecyclerView上的情况。
 */
class ReportAssist(
    private val recyclerView: RecyclerView,
    private val reportListener: ReportListener,
    private val title: String = "曝光埋点",
    private val threshold: Float = 0.5F, //上报曝光的阈值
) {
    /**
     * Shared scratch rect, overwritten by each getLocalVisibleRect call in a pass.
     */
    private val visibleRect = Rect()

    /**
     * Outer positions already reported visible; only pause removes entries.
     */
    private val reportedPositions = mutableSetOf<Int>()

    /**
     * Inner items already reported visible, keyed as outer position, two dashes, inner position,
     * so equal inner positions under different outer items stay apart.
     */
    private val reportedKeys = mutableSetOf<String>()

    // The listeners last added to each nested list, replaced on each pass so they do not pile up.
    private val nestedListeners = mutableMapOf<RecyclerView, ScrollDetachListener>()

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            recyclerView.reportVisibility(false, -1)
        }
    }

    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        recyclerView.reportVisibility(false, -1)
    }

    /**
     * Gives the share of the view's area covered by its local visible rect, or 0 when the view is
     * detached, not visible or off screen; a 1080x300 view showing 1080x150 gives 0.5.
     */
    private fun visibleRatio(child: View, rect: Rect): Float {
        val visible = child.getLocalVisibleRect(rect)
        return if (ViewCompat.isAttachedToWindow(child)
            && child.isVisible && visible
        ) {
            val visibleArea: Int = rect.width() * rect.height()
            val totalArea = child.width * child.height
            visibleArea / totalArea.toFloat()
        } else {
            0F
        }
    }

    /**
     * Runs an inner pass at once with the outer position as target, then keeps the inner list
     * reporting on its own scrolls.
     */
    private fun observeNestedRecyclerView(
        nestedRecyclerView: RecyclerView,
        target: Int
    ) {
        LOG.E(TAG, "onItemLevelVisibilityStatusChange")
        nestedRecyclerView.reportVisibility(true, target)
        val nestedViewScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                nestedRecyclerView.reportVisibility(
                    true,
                    target
                )
            }
        }
        // This runs on every outer pass, so the previous listener pair is dropped first to keep
        // listeners from piling up.
        nestedListeners.remove(nestedRecyclerView)?.let {
            nestedRecyclerView.removeOnScrollListener(it.scrollListener)
            nestedRecyclerView.removeOnAttachStateChangeListener(it)
        }
        nestedRecyclerView.addOnScrollListener(nestedViewScrollListener)
        nestedRecyclerView.addOnAttachStateChangeListener(
            ScrollDetachListener(nestedViewScrollListener, nestedRecyclerView)
                .also { nestedListeners[nestedRecyclerView] = it }
        )
        // A one-pixel horizontal scroll, which fires the new scroll listener whenever the inner
        // list can move.
        nestedRecyclerView.scrollBy(1, 0)
    }


    private fun registerListeners(recyclerView: RecyclerView) {

        // Reports items that are already on screen without waiting for a scroll or layout.
        recyclerView.reportVisibility(false, -1)

        recyclerView.addOnScrollListener(scrollListener)

        recyclerView.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)

    }

    private fun unregisterListeners(recyclerView: RecyclerView) {

        recyclerView.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)

        // Forgetting reported items makes them report again after resume.
        reportedPositions.clear()

        reportedKeys.clear()

        recyclerView.removeOnScrollListener(scrollListener)

    }

    fun RecyclerView.reportVisibility(
        isNested: Boolean,
        target: Int
    ) {
        // paused starts as null, so passes run until pause is first called.
        if (paused == true) return

        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            val childAdapterPosition = getChildAdapterPosition(childView)
            if (childAdapterPosition == RecyclerView.NO_POSITION) {
                continue
            }

            val isVisible = childView.getLocalVisibleRect(visibleRect)
            val localVisibleArea = visibleRect.height() * visibleRect.width()
            val fullyVisibleArea = childView.width * childView.height
            // Outer passes measure the list itself here, which overwrites visibleRect after the
            // child's area has already been taken.
            val visibleRatio =
                if (isNested) visibleRatio(childView, visibleRect)
                else visibleRatio(this, visibleRect)

            // With threshold 0.5, a 1080x400 child needs at least 216000 visible pixels, such as
            // 1080x200, and the ratio must be strictly above 0.5.
            if (visibleRatio > threshold && isVisible && localVisibleArea >= fullyVisibleArea * threshold) {

                if (isNested) {
                    if (reportedKeys.add("${target}--${childAdapterPosition}")) {
                        reportListener.onItemVisibilityChanged(
                            childView,
                            target,
                            childAdapterPosition,
                            true
                        )
                    }
                } else {
                    val nestedRecyclerView = childView.findViewById<View>(R.id.billboard_rv) as? RecyclerView

                    // 子View上有RecyclerView时，交由内层列表上报
                    var observedNested = false
                    if (nestedRecyclerView != null && target != 1) {
                        observeNestedRecyclerView(nestedRecyclerView, childAdapterPosition)
                        observedNested = true
                    }

                    // An item handed to its inner list is not reported itself.
                    if (!observedNested && reportedPositions.add(childAdapterPosition)) {
                        reportListener.onItemVisibilityChanged(
                            childView, childAdapterPosition, -1, true
                        )
                    }
                }
            } else {
                if (isNested) {
                    if (reportedKeys.contains("${target}--${childAdapterPosition}")) {
                        reportListener.onItemVisibilityChanged(
                            childView, target, childAdapterPosition, false
                        )
                    }
                } else {
                    // The inner list is observed again even when its outer item falls below the
                    // threshold, so its own pass decides the hidden reports.
                    val nestedRecyclerView = childView.findViewById<View>(R.id.billboard_rv) as? RecyclerView

                    nestedRecyclerView?.let {
                        if (target != 1) {
                            observeNestedRecyclerView(it, childAdapterPosition)
                        }
                    }
                    // Positions stay recorded, so this hidden report repeats on each pass while
                    // the item stays below the threshold.
                    if (reportedPositions.contains(childAdapterPosition)) {
                        reportListener.onItemVisibilityChanged(
                            childView, childAdapterPosition, -1, false
                        )
                    }
                }
            }
        }
    }

    private var paused: Boolean? = null
    private var resumed: Boolean? = null

    fun pause() {
        LOG.E(TAG, "onPause : title：$title")
        resumed = false
        paused = true
        unregisterListeners(recyclerView)
    }

    fun resume() {
        LOG.E(TAG, "onResume : title：$title")
        resumed = true
        paused = false
        registerListeners(recyclerView)
    }

    /**
     * Outer items report (position, -1); inner items report (outer position, inner position).
     */
    interface ReportListener {
        fun onItemVisibilityChanged(
            view: View,
            level: Int,
            position: Int,
            isVisible: Boolean
        )
    }

    companion object {
        const val TAG = "ReportAssist"
    }

    class ScrollDetachListener internal constructor(
        internal val scrollListener: RecyclerView.OnScrollListener,
        private val recyclerView: RecyclerView
    ) : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
        }

        /**
         * Removes the scroll listener from the detached list and unregisters this listener from
         * the list it was created for.
         */
        override fun onViewDetachedFromWindow(v: View) {
            LOG.E(TAG, "onItemLevelVisibilityStatusChange: onViewDetachedFromWindow - ")
            (v as? RecyclerView)?.apply {
                removeOnScrollListener(scrollListener)
                recyclerView.removeOnAttachStateChangeListener(this@ScrollDetachListener)
            }
        }
    }

}
