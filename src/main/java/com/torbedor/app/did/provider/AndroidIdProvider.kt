/*
 * Supplies the device's ANDROID_ID setting to the shared fetch-once cache, reading it up to three
 * times with a one-second wait after each blank read.
 */
package com.torbedor.app.did.provider

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

object AndroidIdProvider : AbsIdProvider("android_id") {

    override suspend fun fetchId(context: Context, deferred: CompletableDeferred<String>) {
        //android_id获取重试机制
        repeat(3) {
            val androidId =
                android.provider.Settings.Secure.getString(
                    context.contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID
                )
            // A non-blank value completes the deferred. Three blank reads in an active coroutine
            // end the fetch uncompleted after about 3 s, which the base class then discards.
            if (androidId.isNullOrBlank() && coroutineContext.isActive) {
                delay(1000)
            } else {
                deferred.complete(androidId)
            }
        }
    }

}
