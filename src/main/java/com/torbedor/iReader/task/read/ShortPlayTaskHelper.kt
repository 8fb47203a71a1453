/*
 * Supplies the short-play version of ITaskTypeHelper: its own keys and captions, and popup styling
 * that ignores night mode. The progress background comes from Util instead of a transparent
 * ColorDrawable.
 */
package com.torbedor.iReader.task.read

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.vellelor.cata.bkyd.R
import com.torbedor.iReader.tools.Util

class ShortPlayTaskHelper : ITaskTypeHelper {
    override val todayCountKey: String
        get() = "sp_key_not_award_shortplay"

    override val rewardPopText: String
        get() = "已看满"

    override val mostRewardPopText: String
        get() = "今日看剧最高\n领"

    override val nextRewardPopText: String
        get() = "再看"

    override val doubleRewardPopText: String
        get() = "看剧奖励\n翻倍中"

    override val noneRewardPopText: String
        get() = "看满"

    /**
     * isNight is ignored, so day and night share one translucent black.
     */
    override fun getPopBgColor(isNight: Boolean): Int = Color.parseColor("#A6000000")

    override fun getLeftArrowDrawableRes(isNight: Boolean): Int = R.drawable.pop_dram_arrow_left

    override fun getRightArrowDrawableRes(isNight: Boolean): Int = R.drawable.pop_dram_arrow_right

    override fun getProgressLayoutBgDrawable(): Drawable {
        return Util.getShapeRoundBg(0, 0, Util.dipToPixel2(23), Int.MIN_VALUE)
    }

    /**
     * Each task type has its own key, so whatever is stored under it stays apart from the reading
     * and listening helpers' keys.
     */
    override fun getHandGuideKey(): String {
        return "sp_key_gold_hand_guide_shortplay"
    }
}
