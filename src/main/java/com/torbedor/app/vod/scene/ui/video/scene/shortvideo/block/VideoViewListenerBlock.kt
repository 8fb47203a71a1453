package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import com.bytedance.playerkit.player.playback.PlaybackController
import com.bytedance.playerkit.player.playback.VideoView
import com.torbedor.app.view.block.Block

/**
 * A block that hears its VideoView's binding to a playback controller and its clicks (register
 * it with VideoView.addVideoViewListener). Subclasses override what they need.
 */
abstract class VideoViewListenerBlock : Block(), VideoView.VideoViewListener {

    override fun onVideoViewBindController(controller: PlaybackController?) {
    }

    override fun onVideoViewUnbindController(controller: PlaybackController?) {
    }

    override fun onVideoViewClick(videoView: VideoView?) {
    }
}
