/*
 * Creates the RelativeLayout root of a video page and registers itself through putData. It makes
 * the root fill its FrameLayout parent and reports each click on it to the analytics click helper.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.torbedor.analytics.SensorsDataAutoTrackHelper
import com.torbedor.app.view.block.BlockGroup

/**
 * @description 视频页根布局
 */
class VideoPageRootBlock : BlockGroup() {

    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View {
        return RelativeLayout(parent?.context)
    }

    override fun onViewCreated() {
        super.onViewCreated()
        putData(this)
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // The full-size params are applied in onViewCreated, after the view has been built.
        view?.layoutParams = layoutParams
        view?.setOnClickListener { v ->
            trackClick(v)
        }
    }

    private fun trackClick(view: View) {
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

}
