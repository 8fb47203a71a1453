/*
 * Binds episode numbers into the rows of an episode list and reports taps on them. A row whose
 * episode number equals playingItem.selectedNumber is shown as selected, with a looping Lottie
 * animation and red text. Other rows hide the animation and use dark text. Taps pass the episode
 * id and number to episodeClickListener after a debounce shared by all rows. setData replaces the
 * list and addData appends to it, and each call refreshes every row.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieDrawable
import com.torbedor.app.vod.scene.R

class ItemAdapter(playingItem: EpisodeSelection?) : RecyclerView.Adapter<ChooseHolder>() {

    var episodes: MutableList<Episode>? = null
    lateinit var mContext: Context
    private var enabled = false
    /**
     * Shared by all rows, so a tap anywhere blocks taps on every row for the next 399 ms. The
     * start value -1 makes the first tap pass.
     */
    private var lastClickTime: Long = -1L

    var episodeClickListener: OnEpisodeClickListener? = null

    var selectedIndex: Int = 0
        set(value) {
            field = value
            // Setting this value rebinds every row.
            notifyDataSetChanged()
        }
    val playingItem = playingItem

    override fun onBindViewHolder(
        holder: ChooseHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // RecyclerView's default implementation here calls the two-argument overload, so payload
        // updates get a full rebind.
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onBindViewHolder(holder: ChooseHolder, position: Int) {
        val choose: Episode? = episodes?.get(position)
        holder.orderText.setText(choose?.number.toString())
        if (choose?.number == playingItem?.selectedNumber) {
            holder.itemView.setSelected(true)
            holder.playIcon.setVisibility(View.VISIBLE)
            holder.playIcon.setAnimation(R.raw.lottie_playing)
            holder.playIcon.setRepeatCount(LottieDrawable.INFINITE)
            holder.playIcon.playAnimation()
            holder.orderText.setTextColor(Color.parseColor("#FC422C"))
        } else {
            holder.itemView.setSelected(false)
            holder.playIcon.setVisibility(View.GONE)
            holder.orderText.setTextColor(Color.parseColor("#222222"))
        }

        holder.itemView.setOnClickListener {
            // Ignore repeated clicks within 400 ms
            if (System.currentTimeMillis() - lastClickTime in 1L..399L) {
                return@setOnClickListener
            }
            lastClickTime = System.currentTimeMillis()
            choose?.run {
                number
                episodeClickListener?.onClick(id, number)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChooseHolder {
        // mContext is set only once a holder has been created; reading it earlier throws.
        mContext = parent.context
        val view: View =
            LayoutInflater.from(mContext).inflate(R.layout.item_choose_episode, parent, false)
        return ChooseHolder(view)
    }

    override fun getItemCount(): Int {
        return if (episodes != null) episodes!!.size else 0
    }

    fun addData(list: List<Episode>?) {
        if (list == null) {
            return
        }
        // Appends only when setData has already created a list; otherwise the new items are not
        // kept.
        episodes?.addAll(list)
        notifyDataSetChanged()
    }

    fun setData(list: List<Episode>?) {
        // A null or empty list is ignored, so setData cannot clear the rows. A non-empty list is
        // copied, so later appends do not touch the caller's list.
        if ((if (list != null) list.size else 0) <= 0) {
            return
        }
        episodes = list?.toMutableList()
        notifyDataSetChanged()
    }
}
