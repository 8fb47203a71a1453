package com.torbedor.app.net

import android.os.SystemClock
import java.io.IOException
import okhttp3.Call
import okhttp3.EventListener

/**
 * Times each call of the shared client and logs it (when NetConfig.isLogEnabled): DNS, connect
 * and the whole call, with the outcome.
 */
object EventListeners {

    val factory: EventListener.Factory = EventListener.Factory { TimingListener() }

    private class TimingListener : EventListener() {
        private var callStart = 0L
        private var dnsStart = 0L
        private var connectStart = 0L
        private var dnsMs = -1L
        private var connectMs = -1L

        override fun callStart(call: Call) {
            callStart = SystemClock.elapsedRealtime()
        }

        override fun dnsStart(call: Call, domainName: String) {
            dnsStart = SystemClock.elapsedRealtime()
        }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<java.net.InetAddress>) {
            dnsMs = SystemClock.elapsedRealtime() - dnsStart
        }

        override fun connectStart(call: Call, inetSocketAddress: java.net.InetSocketAddress, proxy: java.net.Proxy) {
            connectStart = SystemClock.elapsedRealtime()
        }

        override fun connectEnd(
            call: Call,
            inetSocketAddress: java.net.InetSocketAddress,
            proxy: java.net.Proxy,
            protocol: okhttp3.Protocol?
        ) {
            connectMs = SystemClock.elapsedRealtime() - connectStart
        }

        override fun callEnd(call: Call) {
            log(call, "ok", null)
        }

        override fun callFailed(call: Call, ioe: IOException) {
            log(call, "failed", ioe)
        }

        private fun log(call: Call, outcome: String, e: IOException?) {
            if (!NetConfig.isLogEnabled) return
            val total = SystemClock.elapsedRealtime() - callStart
            NetConfig.log(
                if (e == null) 4 else 5,
                NetConfig.logTag(),
                "${call.request().method()} ${call.request().url()} $outcome in ${total}ms (dns ${dnsMs}ms, connect ${connectMs}ms)",
                e,
            )
        }
    }
}
