package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torbedor.app.view.block.Block

/**
 * Immersive viewing: the overlays of the video pages (buttons, info, seek bar) hide while it is
 * on. The state is the same for every page (isImmerse); a change is published under
 * "immerse_state_change" so the blocks of this page update. Tapping this block's view (a
 * transparent layer) toggles it.
 */
class ImmerseBlock : Block() {

    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View {
        return View(parent!!.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setOnClickListener { setImmerse(!isImmerse) }
        }
    }

    override fun onViewCreated() {
        super.onViewCreated()
        putData(this)
    }

    fun setImmerse(immerse: Boolean) {
        if (isImmerse == immerse) return
        isImmerse = immerse
        putData(KEY_CHANGE, immerse)
    }

    companion object {
        const val KEY_CHANGE = "immerse_state_change"

        var isImmerse: Boolean = false
    }
}
