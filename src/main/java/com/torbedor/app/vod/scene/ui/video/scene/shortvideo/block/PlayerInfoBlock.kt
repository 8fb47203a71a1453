package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.torbedor.app.view.block.Block
import com.torbedor.utils.extension.dpToPx

/**
 * The title and description of the video, bottom-left over the picture. They are published by
 * the page under KEY_TITLE and KEY_DESC; the block hides with the other overlays while the
 * screen is cleared (seeking, speeding up) or immersive.
 */
class PlayerInfoBlock : Block() {

    private var titleView: TextView? = null
    private var descView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View {
        val context = parent!!.context
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                leftMargin = 12.dpToPx().toInt()
                rightMargin = 80.dpToPx().toInt()
                bottomMargin = 24.dpToPx().toInt()
            }
            titleView = TextView(context).apply {
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            descView = TextView(context).apply {
                setTextColor(Color.argb(0xCC, 0xFF, 0xFF, 0xFF))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }
            addView(titleView)
            addView(descView)
        }
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated() {
        super.onViewCreated()
        putData(this)
        titleView?.text = getData(KEY_TITLE, "")
        descView?.text = getData(KEY_DESC, "")
        getObservable(KEY_TITLE, String::class.java).subscribe { titleView?.text = it ?: "" }
        getObservable(KEY_DESC, String::class.java).subscribe { descView?.text = it ?: "" }
        getObservable("clear_screen", Boolean::class.java).subscribe { updateVisibility(it) }
        getObservable(ImmerseBlock.KEY_CHANGE, Boolean::class.java).subscribe { updateVisibility(false) }
        updateVisibility(false)
    }

    private fun updateVisibility(clearScreen: Boolean) {
        view?.visibility = if (clearScreen || ImmerseBlock.isImmerse) View.GONE else View.VISIBLE
    }

    fun setBottomMargin(bottomMargin: Int) {
        view?.setPadding(0, 0, 0, bottomMargin)
    }

    companion object {
        const val KEY_TITLE = "video_title"
        const val KEY_DESC = "video_desc"
    }
}
