/*
 * Shows a looping Lottie overlay while a long press doubles playback speed. On creation it reads
 * long_press_event once, so a press that started before the view existed still takes effect. After
 * that it reacts to each long_press_event and video_view_bind update. Entering speed-up sets
 * clear_screen true, pads the view by the parent manager's ad_bottom_margin, plays at 2x and turns
 * off seeking in SeekBlock. Leaving sets clear_screen false, hides the view and plays at 1x. It
 * registers itself with putData so other blocks can look it up.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.bytedance.playerkit.player.Player
import com.bytedance.playerkit.player.playback.VideoView
import com.torbedor.app.view.block.Block
import com.torbedor.app.view.block.BlockManager
import com.torbedor.app.vod.scene.R

/**
 * @description 倍速播放Block
 */
class PlaySpeedUpBlock : Block() {


    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View {
        val inflate = LayoutInflater.from(parent!!.context)
            .inflate(R.layout.vevod_speedup_block, parent, false)
        val lottieAnimationView = inflate.findViewById<LottieAnimationView>(R.id.iv_lottie)
        lottieAnimationView?.let {
            it.setImageAssetsFolder("images")
            it.repeatCount = LottieDrawable.INFINITE
            it.repeatMode = LottieDrawable.RESTART
            it.setAnimation(R.raw.lottie_speedup)
            //开始动画
            it.playAnimation()

        }
        return inflate
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated() {
        super.onViewCreated()
        putData(this)
        if (getData("long_press_event", false) == true) {
            putData("clear_screen", true)
            setAdBottomMargin()
            setPlaySpeed(2F)
        }
        getObservable("video_view_bind", Boolean::class.java)
            .subscribe { onVideoViewBind(it) }
        getObservable("long_press_event", Boolean::class.java)
            .subscribe { onLongPressEvent(it) }
    }

    /**
     * Only an unbind is handled: leaving the video resets the speed to 1x and hides the overlay. A
     * bind is ignored.
     */
    private fun onVideoViewBind(isBind: Boolean) {
        if (!isBind) {
            putData("clear_screen", false)
            view?.visibility = View.GONE
            setPlaySpeed(1F)
        }
    }

    private fun onLongPressEvent(isBind: Boolean) {
        if (isBind) {
            putData("clear_screen", true)
            view?.visibility = View.VISIBLE
            setAdBottomMargin()
            setPlaySpeed(2F)
        } else {
            putData("clear_screen", false)
            view?.visibility = View.GONE
            setPlaySpeed(1F)
        }
    }


    /**
     * Reads ad_bottom_margin from the parent BlockManager and falls back to 0 when the manager or
     * the value is missing. The value becomes bottom padding, so the animation sits above that
     * margin.
     */
    private fun setAdBottomMargin() {
        val adBottomMargin = getData("parent_block_manager", BlockManager::class.java)?.
            getData("ad_bottom_margin", 0) ?: 0
        view?.setPadding(0, 0, 0, adBottomMargin)
    }

    /**
     * Playback is started on every speed change, including the return to 1x. The seek bar accepts
     * seeks only at 1x, so a speed of 2F passes false to setSeekEnabled.
     */
    private fun setPlaySpeed(speed: Float) {
        var player: Player? = getData(VideoView::class.java)?.player()
        getData(VideoView::class.java)?.startPlayback()
        player?.setSpeed(speed)
        getData(SeekBlock::class.java)?.let {
            it.seekBar?.setSeekEnabled(speed == 1F)
        }

    }

}
