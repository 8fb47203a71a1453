/*
 * Holds one episode row's play animation view and number text; both lookups use !!, so a row
 * layout missing either id fails when the holder is created.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.torbedor.app.vod.scene.R

class ChooseHolder(item: View) : RecyclerView.ViewHolder(item) {

    var playIcon: LottieAnimationView = item.findViewById<LottieAnimationView>(R.id.play_iv)!!

    var orderText: TextView = item.findViewById<TextView>(R.id.order)!!
}
