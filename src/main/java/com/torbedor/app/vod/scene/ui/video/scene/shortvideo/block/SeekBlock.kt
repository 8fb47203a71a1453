/*
 * Owns the bottom MediaSeekBar of a short-video page and keeps it in step with the player. Events
 * on play_back_event go to eventListener, which switches seekability on and off and pushes
 * position, duration and buffer percent into the bar. It also restarts a paused player when
 * buffering ends. Dragging pauses playback through PlaybackPauseHelper under PAUSE_TYPE_SEEKING
 * and clears the screen. On release it resumes, restores the screen and seeks. Touch events from
 * drag_seek_event are forwarded to the bar, so a drag can begin elsewhere on the page.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.bytedance.playerkit.player.Player
import com.bytedance.playerkit.player.event.InfoBufferingUpdate
import com.bytedance.playerkit.player.event.InfoProgressUpdate
import com.bytedance.playerkit.player.playback.VideoView
import com.bytedance.playerkit.utils.event.Dispatcher
import com.bytedance.playerkit.utils.event.Event
import com.torbedor.app.view.block.Block
import com.torbedor.app.vod.scene.R
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.PlaybackPauseHelper
import com.torbedor.app.vod.scene.ui.widgets.MediaSeekBar
import com.torbedor.utils.extension.dpToPx

class SeekBlock : Block() {

    /**
     * Public so other blocks, such as PlaySpeedUpBlock, can turn seeking on or off. It stays null
     * until onCreateView runs.
     */
    var seekBar: MediaSeekBar? = null

    /**
     * 是否缓冲中
     */
    var buffering = false

    /**
     * Counts the progress callbacks in the current drag and is reset to 0 when the drag stops.
     */
    private var seekCount = 0


    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View {
        seekBar = MediaSeekBar(parent!!.context).apply {
            id = R.id.item_seek_bar
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                leftMargin = 8.dpToPx().toInt()
                rightMargin = 8.dpToPx().toInt()
            }
        }

        // The bar starts enabled and draggable but not seekable. Only event 2005 makes it
        // seekable, and event 2004 turns that off again.
        seekBar?.setSeekEnabled(true)
        seekBar?.setSeekable(false)
        seekBar?.setDraggable(true) //设置seekbar是否可拖动
        seekBar?.setOnSeekListener(object : MediaSeekBar.OnSeekListener {
            override fun onSeekStart(progress: Long) {
                // Uses the same type key and owner that onSeekStop later passes to resume.
                PlaybackPauseHelper.pauseTypeHandler.pause("PAUSE_TYPE_SEEKING", this@SeekBlock)
                //拖动seek 清屏幕
                putData("clear_screen", true)
            }

            override fun onSeekStop(progress: Long, position: Long) {
                PlaybackPauseHelper.pauseTypeHandler.resume("PAUSE_TYPE_SEEKING", this@SeekBlock)
                putData("on_click", "seek_click")
                seekCount = 0
                putData("clear_screen", false)
                // The seek runs after resume and after clear_screen is reset, using the position
                // reported at release.
                seekPlayer(position)
            }

            override fun onSeekProgress(progress: Long) {
                seekCount++
            }
        })
        return seekBar as MediaSeekBar
    }


    @SuppressLint("CheckResult")
    override fun onViewCreated() {
        super.onViewCreated()
        // Registers this block so getData(SeekBlock::class.java) elsewhere, as in
        // PlaySpeedUpBlock, can reach it.
        putData(this)
        getObservable("play_back_event", Event::class.java)
            .subscribe { eventListener.onEvent(it) }
        getObservable("drag_seek_event", MotionEvent::class.java)
            .subscribe { seekBar?.dispatchTouchEvent(it) }
    }

    /**
     * Maps player event codes to bar updates; any code not listed here is ignored.
     */
    private val eventListener = Dispatcher.EventListener { event ->
        when (event.code()) {
            2005 -> {
                seekBar?.setSeekable(true)
                syncProgress()
            }

            2004 -> {
                seekBar?.setSeekable(false)
                syncProgress()
            }

            2008 -> {
                syncProgress()
            }

            // 播放进度更新
            3012 -> {
                event.cast(InfoProgressUpdate::class.java).let {
                    // Passing -1 as the buffer percent leaves the buffer part of the bar
                    // unchanged.
                    updateProgress(it.currentPosition, it.duration, -1)
                }
            }

            // 缓冲开始 / 缓冲结束
            3010,
            3011 -> {
                // The flag is true only for 3010.
                buffering = event.code() == 3010

                //手动缓冲结束需启动播放
                val player = getData(VideoView::class.java)?.player()
                // Only the end of buffering restarts a paused player; the start of buffering never
                // does.
                if (player?.isPaused == true && event.code() == 3011) {
                    getData(VideoView::class.java)?.player()?.start()
                }
                syncProgress()
            }
            // 缓冲进度更新
            3009 -> {
                event.cast(InfoBufferingUpdate::class.java).let {
                    updateProgress(-1, -1, it.percent)
                }
            }
        }
    }

    /**
     * 拖动进度条由onSeekStart-》onSeekProgress-》onSeekStop三个回调，可以在onSeekStop中seek视频
     */
    private fun seekPlayer(seekTime: Long) {
        val player = getData(VideoView::class.java)?.player() ?: return
        if (player.isInPlaybackState) { //可以避免setDataSource前的seek
            // A completed or paused player is started first, so the seek lands in running
            // playback. Otherwise seekTo alone is called.
            if (player.isCompleted || player.isPaused) {
                player.start()
                player.seekTo(seekTime)
            } else {
                player.seekTo(seekTime)
            }
        }
    }

    private fun syncProgress() {
        // Reads all three values straight from the player, so the bar catches up after a state
        // change even without a progress event.
        val player: Player? = getData(VideoView::class.java)?.player()
        player?.let {
            updateProgress(player.currentPosition, player.duration, player.bufferedPercentage)
        }
    }

    private fun updateProgress(position: Long, duration: Long, bufferedPercent: Int) {
        // A negative argument means that field is not updated. For example, updateProgress(-1, -1,
        // 40) sets only the buffer to 40 percent, while a value of 0 is still applied.
        if (duration >= 0) {
            seekBar?.setDuration(duration)
        }
        if (position >= 0) {
            seekBar?.setProgress(position)
        }
        if (bufferedPercent >= 0) {
            seekBar?.setBufferedPercent(bufferedPercent)
        }
    }


    fun setBottomMargin(bottomMargin: Int) {
        // Sets left, top and right padding to 0 and bottom padding to the given value.
        view?.setPadding(0, 0, 0, bottomMargin)
    }

}
