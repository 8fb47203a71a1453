/*
 * Wraps a ViewPager2 as a block, tags the pager with this block's manager and publishes the block
 * itself as data. A page-change callback records the current page when scrolling settles. Once the
 * pager is idle on a different page, the callback publishes "viewpager_slide", which is true for a
 * move to a higher index. Two helpers find the visible page view and the BlockManager kept in that
 * view's tag.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.torbedor.app.view.block.Block
import com.torbedor.app.view.block.BlockManager

class ViewPagerBlock(val viewPager: ViewPager2) : Block() {
    private var lastPosition = 0

    private fun putSlideState(isSlideUp: Boolean) {
        putData("viewpager_slide", isSlideUp)
    }

    fun getCurrentPageView(): View? {
        val currentItem = this.viewPager.getCurrentItem()
        // Depends on ViewPager2's first child being its internal RecyclerView. The view for the
        // current item is null if that item is not laid out.
        val recyclerView: RecyclerView = this.viewPager.getChildAt(0) as RecyclerView
        return (recyclerView.layoutManager as LinearLayoutManager?)
            ?.findViewByPosition(currentItem)
    }

    fun getCurrentBlockManager(): BlockManager? {
        val pageView: View? = this.getCurrentPageView()
        return if (pageView?.tag is BlockManager) pageView.tag as BlockManager else null
    }

    override fun onCreateView(layoutInflater: LayoutInflater?, viewGroup: ViewGroup?): View {
        this.viewPager.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        this.viewPager.setTag(this.getMBlockManager())
        return this.viewPager as View
    }

    override fun onViewCreated() {
        super.onViewCreated()
        putData(this)
        this.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(i: Int) {
                // 2 = settling: remember the page the swipe started from; 0 = idle: report the direction
                if (i == 2) {
                    lastPosition = viewPager.currentItem
                } else if (i == 0 && lastPosition != viewPager.currentItem) {
                    // A move from page 3 to page 4 publishes true and a move from 4 to 3 publishes
                    // false. If the pager comes back to the recorded page, nothing is published.
                    putSlideState(lastPosition < viewPager.currentItem)
                }
            }
        })
    }
}
