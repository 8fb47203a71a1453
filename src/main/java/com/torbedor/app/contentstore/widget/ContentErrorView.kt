package com.torbedor.app.contentstore.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** Shown over a content-store page that could not load (or has nothing); a tap retries. */
class ContentErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val messageView = TextView(context).apply {
        text = "加载失败，点击重试"
        setTextColor(Color.rgb(0x99, 0x99, 0x99))
        gravity = Gravity.CENTER
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        isClickable = true
        addView(messageView)
    }
}
