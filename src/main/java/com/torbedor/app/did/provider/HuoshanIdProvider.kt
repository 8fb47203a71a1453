/*
 * Supplies an id read through the TttT22t instance for appid, polling once a second up to thirty
 * times until a non-blank value arrives.
 */
package com.torbedor.app.did.provider

import android.content.Context
import com.apm.applog.TttT22t
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

object HuoshanIdProvider : AbsIdProvider("huoshan_id") {

    /**
     * Must be assigned before the first fetch, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appid: String

    override suspend fun fetchId(context: Context, deferred: CompletableDeferred<String>) {
        //火山id获取重试机制
        repeat(30) {
            val instance = TttT22t.TttTt22(appid)
            val androidId = instance?.TttTT2t()
            if (androidId.isNullOrBlank()) {
                delay(1000)
            } else {
                deferred.complete(androidId)
            }
        }
    }

}
