/*
 * Turns a given VideoView into a block view that fills its parent, and relays its playback events
 * to other blocks. After onViewCreated publishes the VideoView as block data and registers this
 * block with it, each controller bind adds eventListener and publishes "video_view_bind" as true.
 * Each unbind removes the listener and publishes false. The listener stores every event under
 * "play_back_event" and hands selected event codes to PlaybackPauseHelper.PauseTypeHandler, while
 * firstFrameShown lets code 3004 act only once.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.playerkit.player.playback.PlaybackController
import com.bytedance.playerkit.player.playback.VideoView
import com.bytedance.playerkit.utils.event.Dispatcher
import com.bytedance.playerkit.utils.event.Event
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.PlaybackPauseHelper

class VideoViewBlock : VideoViewListenerBlock {

    val videoView: VideoView
    var firstFrameShown = false

    /**
     * Held in a field so that the same instance is added in onVideoViewBindController and removed
     * in onVideoViewUnbindController; a new lambda created for each call could not be matched and
     * removed.
     */
    private val eventListener = Dispatcher.EventListener { event: Event ->
        val videoViewBlock = this@VideoViewBlock
        // Every event is stored before the switch, including the codes the switch ignores.
        videoViewBlock.putData("play_back_event", event)
        when (event.code()) {

            1004, 1005, 1006 -> {
                PlaybackPauseHelper.PauseTypeHandler.handlePause(videoViewBlock, false)

            }
            2008 -> {
                PlaybackPauseHelper.PauseTypeHandler.handlePause(videoViewBlock, true)
            }
            3004 -> {
                // This class does not reset firstFrameShown, so a second 3004 on the same block
                // returns here.
                if (firstFrameShown) {
                    return@EventListener
                }
                firstFrameShown = true
                videoViewBlock.ensurePlaying()
            }
            2004 -> {
                PlaybackPauseHelper.PauseTypeHandler.onPlayStart(videoViewBlock)
            }
            else ->

                Unit
        }
    }

    private fun ensurePlaying() {
        if (!firstFrameShown) {
        }
    }


    constructor(videoView: VideoView) {
        this.videoView = videoView
    }

    override fun onCreateView(layoutInflater: LayoutInflater?, viewGroup: ViewGroup?): View {
        val videoView = this.videoView
        videoView.setDisplayMode(4)
        videoView.selectDisplayView(0)
        videoView.setPlayScene(1)
        videoView.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return videoView
    }

    override fun onResume() {
        super.onResume()
        ensurePlaying()
    }

    override fun onVideoViewBindController(controller: PlaybackController?) {
        // VideoViewParentBlock observes this key and reapplies its bottom margin when the value
        // turns true.
        putData("video_view_bind", true)
        controller?.addPlaybackListener(eventListener)
    }

    override fun onVideoViewClick(videoView: VideoView?) {

    }

    override fun onVideoViewUnbindController(controller: PlaybackController?) {
        putData("video_view_bind", false)
        controller?.removePlaybackListener(eventListener)

    }

    private fun onViewHolderBind(bool: Boolean?) {

    }

    private fun onWindowAttached(bool: Boolean?) {

    }

    /**
     * The disposables returned by the two subscribe calls below are not kept, which is what this
     * suppression covers.
     */
    @SuppressLint("CheckResult")
    override fun onViewCreated() {
        super.onViewCreated()
        putData(this.videoView)
        this.videoView.addVideoViewListener(this)
        getObservable(
            "view_holder_bind",
            java.lang.Boolean.TYPE
        ).subscribe { bool: Boolean? -> onViewHolderBind(bool) }
        getObservable(
            "is_attach_from_window",
            java.lang.Boolean.TYPE
        ).subscribe { bool: Boolean? -> onWindowAttached(bool) }
    }

}
