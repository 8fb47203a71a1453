package com.torbedor.app.contentstore.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Shown over a content-store page while its first items load. */
class ContentLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        isClickable = true
        addView(ProgressBar(context))
        addView(TextView(context).apply {
            text = "加载中…"
            setTextColor(Color.rgb(0x99, 0x99, 0x99))
            setPadding(0, 24, 0, 0)
        })
    }
}
