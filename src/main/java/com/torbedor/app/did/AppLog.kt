package com.torbedor.app.did

import android.util.Log

/** Log of the device-id module; quiet unless enabled. */
object AppLog {

    @Volatile
    @JvmStatic
    var isEnabled: Boolean = false

    @JvmStatic
    @JvmOverloads
    fun log(tag: String = "AppLog", msg: String) {
        if (isEnabled) Log.i(tag, msg)
    }
}
