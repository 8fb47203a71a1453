/*
 * Wraps a state view supplied by the caller as a block and stretches it to fill a FrameLayout
 * parent. The same instance is returned each time, with its layout params replaced.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.torbedor.app.view.block.Block

//状态的View块
class StateBlock(val stateView: View) : Block() {

    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View {
        stateView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return stateView
    }
}
