/*
 * Builds a vertical LinearLayout group on the right edge of the page and hides it whenever
 * ImmerseBlock.isImmerse is true. Visibility is set once on creation. It is set again on each
 * immerse_state_change and on each video_view_bind that carries true. The event values themselves
 * are not used; the shared static flag alone decides visibility.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.torbedor.app.view.block.BlockGroup
import com.torbedor.app.vod.scene.R
import com.torbedor.utils.extension.dpToPx

/**
 * @description 右边竖向布局层
 */
class RightVBlock : BlockGroup() {

    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View {
        return LinearLayout(parent!!.context).apply {
            orientation = LinearLayout.VERTICAL
            // These params assume the parent is a ConstraintLayout containing constraint_root. The
            // margins keep the column 10 dp from the right and 105 dp above the bottom.
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                bottomToBottom = R.id.constraint_root
                endToEnd = R.id.constraint_root
                rightMargin = 10.dpToPx().toInt()
                bottomMargin = 105.dpToPx().toInt()
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated() {
        super.onViewCreated()
        getObservable("video_view_bind", Boolean::class.java).subscribe {
            if (it) {
                // An unbind event leaves visibility as it is.
                view?.visibility = if (ImmerseBlock.isImmerse) View.GONE else View.VISIBLE
            }
        }
        view?.visibility = if (ImmerseBlock.isImmerse) View.GONE else View.VISIBLE
        getObservable("immerse_state_change", Boolean::class.java).subscribe {
            view?.visibility = if (ImmerseBlock.isImmerse) View.GONE else View.VISIBLE
        }
    }
}
