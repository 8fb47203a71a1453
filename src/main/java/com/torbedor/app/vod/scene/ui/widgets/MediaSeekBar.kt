package com.torbedor.app.vod.scene.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

/**
 * The progress bar of a video: played part, buffered part and a thumb. It can be dragged when
 * seeking is enabled (setSeekEnabled, e.g. off while playing faster), the video allows it
 * (setSeekable) and dragging is allowed (setDraggable); a drag reports onSeekStart, then
 * onSeekProgress while moving and onSeekStop with the position (ms) to seek to.
 */
class MediaSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    interface OnSeekListener {
        /** progress: the position (ms) where the drag started */
        fun onSeekStart(progress: Long)

        /** progress: the position (ms) under the finger */
        fun onSeekProgress(progress: Long)

        /** progress: where it started; position: where to seek to (ms) */
        fun onSeekStop(progress: Long, position: Long)
    }

    private var duration = 0L
    private var progress = 0L
    private var bufferedPercent = 0
    private var seekEnabled = true
    private var seekable = true
    private var draggable = true
    private var dragging = false
    private var dragStartProgress = 0L
    private var dragProgress = 0L
    private var listener: OnSeekListener? = null

    private val trackHeight = dp(2f)
    private val dragTrackHeight = dp(4f)
    private val thumbRadius = dp(4f)
    private val dragThumbRadius = dp(8f)
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    private fun dp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    fun setOnSeekListener(listener: OnSeekListener?) {
        this.listener = listener
    }

    fun setSeekEnabled(enabled: Boolean) {
        seekEnabled = enabled
        if (!enabled) cancelDrag()
    }

    fun setSeekable(seekable: Boolean) {
        this.seekable = seekable
        if (!seekable) cancelDrag()
    }

    fun setDraggable(draggable: Boolean) {
        this.draggable = draggable
    }

    fun setDuration(duration: Long) {
        this.duration = duration.coerceAtLeast(0)
        invalidate()
    }

    fun setProgress(progress: Long) {
        this.progress = progress.coerceAtLeast(0)
        if (!dragging) invalidate()
    }

    fun setBufferedPercent(percent: Int) {
        bufferedPercent = percent.coerceIn(0, 100)
        invalidate()
    }

    private fun canDrag() = seekEnabled && seekable && draggable && duration > 0

    private fun cancelDrag() {
        if (dragging) {
            dragging = false
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wanted = (dragThumbRadius * 2 + paddingTop + paddingBottom + dp(8f)).toInt()
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(wanted, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = paddingLeft + dragThumbRadius
        val right = width - paddingRight - dragThumbRadius
        if (right <= left) return
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val half = (if (dragging) dragTrackHeight else trackHeight) / 2f
        val shown = if (dragging) dragProgress else progress
        val fraction = if (duration > 0) (shown.toFloat() / duration).coerceIn(0f, 1f) else 0f
        val x = left + (right - left) * fraction

        barPaint.color = Color.argb(0x40, 0xFF, 0xFF, 0xFF)
        rect.set(left, centerY - half, right, centerY + half)
        canvas.drawRoundRect(rect, half, half, barPaint)

        barPaint.color = Color.argb(0x80, 0xFF, 0xFF, 0xFF)
        rect.set(left, centerY - half, left + (right - left) * bufferedPercent / 100f, centerY + half)
        canvas.drawRoundRect(rect, half, half, barPaint)

        barPaint.color = Color.WHITE
        rect.set(left, centerY - half, x, centerY + half)
        canvas.drawRoundRect(rect, half, half, barPaint)

        if (canDrag() || dragging) {
            canvas.drawCircle(x, centerY, if (dragging) dragThumbRadius else thumbRadius, barPaint)
        }
    }

    private fun positionAt(x: Float): Long {
        val left = paddingLeft + dragThumbRadius
        val right = width - paddingRight - dragThumbRadius
        if (right <= left || duration <= 0) return 0
        val fraction = ((x - left) / (right - left)).coerceIn(0f, 1f)
        return (fraction * duration).toLong()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!canDrag()) return false
                parent?.requestDisallowInterceptTouchEvent(true)
                dragging = true
                dragStartProgress = progress
                dragProgress = positionAt(event.x)
                listener?.onSeekStart(dragStartProgress)
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                dragProgress = positionAt(event.x)
                listener?.onSeekProgress(dragProgress)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                parent?.requestDisallowInterceptTouchEvent(false)
                dragging = false
                val target = if (event.actionMasked == MotionEvent.ACTION_UP) positionAt(event.x) else dragStartProgress
                progress = target
                listener?.onSeekStop(dragStartProgress, target)
                invalidate()
                return true
            }
        }
        return false
    }
}
