/*
 * Supplies the reading-task version of ITaskTypeHelper. It has the same shape as the listening
 * helper, with its own preference keys and reading captions. Every member is a constant or picks a
 * value only from isNight.
 */
package com.torbedor.iReader.task.read

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import com.vellelor.cata.bkyd.R

class ReadTaskHelper : ITaskTypeHelper {
    override val todayCountKey: String
        get() = "sp_key_not_award"

    override val rewardPopText: String
        get() = "已读满"

    override val mostRewardPopText: String
        get() = "今日阅读最高\n领"

    override val nextRewardPopText: String
        get() = "再读"

    override val doubleRewardPopText: String
        get() = "阅读奖励\n翻倍中"

    override val noneRewardPopText: String
        get() = "读满"

    /**
     * The night colour matches the listening helper's. The day alpha byte here is higher than the
     * listening helper's, so the backing is a darker translucent black.
     */
    override fun getPopBgColor(isNight: Boolean): Int = Color.parseColor(if (isNight) "#FF333333" else "#66000000")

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
        return "sp_key_gold_hand_guide"
    }
}
