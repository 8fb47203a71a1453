/*
 * Supplies the listening-task version of ITaskTypeHelper: fixed preference keys, popup captions,
 * and popup colours and drawables chosen by night mode. Every member returns a constant or picks a
 * value only from isNight, so an instance holds no state.
 */
package com.torbedor.iReader.task.read

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import com.vellelor.cata.bkyd.R

class ListenTaskHelper : ITaskTypeHelper {
    override val todayCountKey: String
        get() = "sp_key_not_award_listen"

    override val rewardPopText: String
        get() = "已听满"

    override val mostRewardPopText: String
        get() = "今日听书最高\n领"

    override val nextRewardPopText: String
        get() = "再听"

    override val doubleRewardPopText: String
        get() = "听书奖励\n翻倍中"

    override val noneRewardPopText: String
        get() = "听满"

    /**
     * Night mode uses an opaque dark grey. Day mode uses black with a low alpha byte, so the popup
     * stays see-through.
     */
    override fun getPopBgColor(isNight: Boolean): Int = Color.parseColor(if (isNight) "#FF333333" else "#34000000")

    override fun getLeftArrowDrawableRes(isNight: Boolean): Int {
        return if (isNight) R.drawable.pop_gold_left else R.drawable.pop_gold_left_night
    }

    override fun getRightArrowDrawableRes(isNight: Boolean): Int {
        return if (isNight) R.drawable.pop_gold_night else R.drawable.pop_gold
    }

    override fun getProgressLayoutBgDrawable(): Drawable {
        return ColorDrawable(Color.TRANSPARENT)
    }

    override fun getHandGuideKey(): String {
        return "sp_key_gold_hand_guide_listen"
    }
}
