/*
 * Builds the RatioFrameLayout that holds the video and keeps its size and bottom padding in line
 * with shared block data. onViewCreated subscribes to three boolean keys and to
 * "ad_bottom_margin". A true "view_holder_bind" or "is_attach_from_window" reapplies the full-size
 * layout and the margin, a true "video_view_bind" reapplies only the margin, and false values do
 * nothing. The margin comes from the parent BlockManager; it becomes this view's bottom padding
 * and is passed on to PlayerInfoBlock and SeekBlock.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.bytedance.playerkit.player.playback.widgets.RatioFrameLayout
import com.torbedor.app.view.block.BlockGroup
import com.torbedor.app.view.block.BlockManager
import com.torbedor.app.vod.scene.R

class VideoViewParentBlock : BlockGroup() {

    var ratioLayout: RatioFrameLayout? = null

    private fun onViewHolderBind(bool: Boolean) {
        if (bool) {
            applyFullLayout()
            applyBottomMargin()
        }
    }

    private fun onVideoViewBind(bool: Boolean) {
        if (bool) {
            applyBottomMargin()
        }
    }

    private fun onWindowAttached(bool: Boolean) {
        if (bool) {
            applyFullLayout()
            applyBottomMargin()
        }
    }

    private fun applyBottomMargin() {
        // A missing parent manager or a missing value gives 0. With 120 stored, the view gets
        // bottom padding 120 and both child blocks get setBottomMargin(120).
        val intValue: Int = (getData("parent_block_manager", BlockManager::class.java)?.getData(
            "ad_bottom_margin",
            0
        ) as Int?)?.toInt() ?: 0
        getView()?.setPadding(0, 0, 0, intValue)
        getData(PlayerInfoBlock::class.java)?.setBottomMargin(intValue)
        getData(SeekBlock::class.java)?.setBottomMargin(intValue)
        getData(VideoViewParentBlock::class.java)?.applyBottomMargin()
    }

    private fun onAdBottomMarginChanged(intValue: Int?) {
        Log.e("jdoe", "AD_BOTTOM_MARGIN:${intValue}")
        applyBottomMargin()
    }

    private fun applyFullLayout() {
        // Fresh params are built on each call and replace any set earlier, so repeated binds give
        // the same layout.
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.addRule(15, -1)
        getView()?.layoutParams = layoutParams
    }

    override fun onCreateView(layoutInflater: LayoutInflater?, viewGroup: ViewGroup?): View {
        // The parent is required for its context; a null viewGroup throws here.
        val ratioLayout = RatioFrameLayout(viewGroup!!.context)
        ratioLayout.id = (R.id.video_view_parent)
        this.ratioLayout = ratioLayout
        return ratioLayout
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated() {
        super.onViewCreated()
        // Full-size params are set up front, before any bind or attach event arrives.
        getView()?.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        getObservable(
            "view_holder_bind",
            java.lang.Boolean.TYPE
        ).subscribe { bool: Boolean -> onViewHolderBind(bool) }
        getObservable(
            "video_view_bind",
            java.lang.Boolean.TYPE
        ).subscribe { bool: Boolean -> onVideoViewBind(bool) }
        getObservable(
            "is_attach_from_window",
            java.lang.Boolean.TYPE
        ).subscribe { bool: Boolean -> onWindowAttached(bool) }
        getObservableWithStart(
            "ad_bottom_margin",
            Int::class.javaPrimitiveType!!
        ).subscribe { intValue: Int? -> onAdBottomMarginChanged(intValue) }
    }
}
