@file:JvmName("Dimensions")

package com.torbedor.utils.extension

import android.content.res.Resources
import android.util.TypedValue

/** This many dp in pixels, on the device's display. */
fun Int.dpToPx(): Float = toFloat().dpToPx()

fun Float.dpToPx(): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)

/** This many dp in pixels (same as dpToPx()). */
val Int.dp: Float
    get() = dpToPx()
