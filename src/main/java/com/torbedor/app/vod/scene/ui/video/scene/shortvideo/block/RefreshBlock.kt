/*
 * Wraps an existing SmartRefreshLayout as a block view. The layout fills its FrameLayout parent
 * but leaves 54 dp free at the bottom.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.torbedor.app.view.block.Block
import com.torbedor.ui.smartrefresh.SmartRefreshLayout
import com.torbedor.utils.extension.dp

class RefreshBlock(val refresh: SmartRefreshLayout) : Block() {

    /**
     * The same layout instance is returned on each call, with its layout params replaced.
     */
    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View {
        refresh.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).also {
                it.bottomMargin = 54.dp.toInt()
            }
        return refresh
    }
}
