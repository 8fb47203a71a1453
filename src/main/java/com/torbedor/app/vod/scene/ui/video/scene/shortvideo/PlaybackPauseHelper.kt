package com.torbedor.app.vod.scene.ui.video.scene.shortvideo

import com.bytedance.playerkit.player.playback.VideoView
import com.torbedor.app.view.block.Block

/**
 * Why the video of a page is paused. Several things can hold a pause at once (the user dragging
 * the seek bar, a dialog, the page in the background ...), each by a type and the block that
 * asked; the video plays again only when the last one is released. The state is published to
 * the page's blocks under KEY_PAUSED (true while paused, for play icons and the like).
 */
object PlaybackPauseHelper {

    const val KEY_PAUSED = "playback_paused"
    const val PAUSE_TYPE_SEEKING = "PAUSE_TYPE_SEEKING"

    val pauseTypeHandler: PauseTypeHandler
        get() = PauseTypeHandler

    object PauseTypeHandler {

        /** Pause holders per video view. */
        private val holds = HashMap<VideoView, MutableSet<Pair<String, Block>>>()

        /** Holds a pause of the block's video for type. */
        @JvmStatic
        fun pause(type: String, block: Block) {
            val videoView = block.getData(VideoView::class.java) ?: return
            synchronized(holds) {
                holds.getOrPut(videoView) { LinkedHashSet() }.add(type to block)
            }
            videoView.player()?.pause()
            block.putData(KEY_PAUSED, true)
        }

        /** Releases the pause type held by block; the video goes on when no pause is held. */
        @JvmStatic
        fun resume(type: String, block: Block) {
            val videoView = block.getData(VideoView::class.java) ?: return
            val free = synchronized(holds) {
                val set = holds[videoView]
                set?.remove(type to block)
                if (set.isNullOrEmpty()) {
                    holds.remove(videoView)
                    true
                } else {
                    false
                }
            }
            if (free) {
                val player = videoView.player()
                if (player != null && player.isInPlaybackState && player.isPaused) {
                    player.start()
                }
                block.putData(KEY_PAUSED, false)
            }
        }

        /** Whether anything holds a pause of the block's video. */
        @JvmStatic
        fun isHeld(block: Block): Boolean {
            val videoView = block.getData(VideoView::class.java) ?: return false
            return synchronized(holds) { !holds[videoView].isNullOrEmpty() }
        }

        /**
         * The player paused (byPlayer: the player itself reported the pause) or the playback
         * stopped (the controller's stop / release events, which also end every held pause).
         */
        @JvmStatic
        fun handlePause(block: Block, byPlayer: Boolean) {
            if (!byPlayer) {
                val videoView = block.getData(VideoView::class.java)
                if (videoView != null) {
                    synchronized(holds) { holds.remove(videoView) }
                }
            }
            block.putData(KEY_PAUSED, true)
        }

        /** The player started playing: a pause that is still held is applied again. */
        @JvmStatic
        fun onPlayStart(block: Block) {
            val videoView = block.getData(VideoView::class.java)
            if (videoView != null && isHeld(block)) {
                videoView.player()?.pause()
                return
            }
            block.putData(KEY_PAUSED, false)
        }
    }
}
