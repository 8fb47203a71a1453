package com.torbedor.iReader.task.read

import android.graphics.drawable.Drawable

/**
 * Texts, colours and keys of one kind of reward task (reading, listening, short plays) for the
 * task progress pop-up.
 */
interface ITaskTypeHelper {
    /** Preference key of today's count. */
    val todayCountKey: String

    val rewardPopText: String

    val mostRewardPopText: String

    val nextRewardPopText: String

    val doubleRewardPopText: String

    val noneRewardPopText: String

    fun getPopBgColor(isNight: Boolean): Int

    fun getLeftArrowDrawableRes(isNight: Boolean): Int

    fun getRightArrowDrawableRes(isNight: Boolean): Int

    fun getProgressLayoutBgDrawable(): Drawable

    /** Preference key that records the hand guide was shown. */
    fun getHandGuideKey(): String
}
