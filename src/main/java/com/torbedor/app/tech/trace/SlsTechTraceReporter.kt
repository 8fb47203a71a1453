package com.torbedor.app.tech.trace

import android.util.Log
import com.torbedor.app.net.OkHttpBuilder
import com.torbedor.app.tech.trace.api.CompensationLogic
import com.torbedor.app.tech.trace.api.TechTrace
import com.torbedor.iReader.app.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Sends technical events to the app's log agent (URL.URL_LOG_AGENT) as form posts with
 * topic=tech_trace and the event's JSON as content. Events that cannot be sent are kept by
 * CompensationLogic and sent again by CompensationLogic.reportAll().
 */
object SlsTechTraceReporter {

    private const val TAG = "TechTrace"

    @Volatile
    var isLogEnabled: Boolean = false

    @JvmStatic
    @JvmOverloads
    fun logI(tag: String = TAG, msg: String) {
        if (isLogEnabled) Log.i(tag, msg)
    }

    /** Sends in the background. */
    @JvmStatic
    fun enqueue(trace: TechTrace) {
        GlobalScope.launch(Dispatchers.IO) {
            send(trace, true)
        }
    }

    /** Sends on the calling thread; true when the log agent took the event. */
    @JvmStatic
    fun send(trace: TechTrace, compensate: Boolean): Boolean {
        val url = URL.URL_LOG_AGENT
        val ok = if (url.isNullOrEmpty()) {
            false
        } else {
            try {
                OkHttpBuilder()
                    .setUrl(url)
                    .setPostBody(
                        mapOf("topic" to "tech_trace", "event" to trace.traceKey(), "content" to trace.toJson()),
                        "application/x-www-form-urlencoded",
                    )
                    .ignoreSign(true)
                    .request()
                    .use { it.isSuccessful }
            } catch (e: Exception) {
                logI(msg = "send failed: ${trace.traceKey()} ${e.message}")
                false
            }
        }
        if (!ok && compensate) {
            CompensationLogic.record(trace)
        }
        logI(msg = "【上报】【${trace.traceKey()}】$ok")
        return ok
    }
}
