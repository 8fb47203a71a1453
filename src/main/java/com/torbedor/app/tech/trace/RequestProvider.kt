package com.torbedor.app.tech.trace

import com.torbedor.app.net.OkHttpBuilder
import com.torbedor.iReader.app.URL
import org.json.JSONObject

/**
 * Server requests of the tracing: the blacklist, as {"body": {"<trace key>": <percent kept>}}
 * from the log server's trace configuration.
 */
object RequestProvider {

    /** Path of the trace configuration on URL.URL_LOG_BASE. */
    const val BLACKLIST_PATH = "/zybook3/app/app.php?ca=Log.TechTraceConfig"

    /** The blacklist the server sends; null when it sends none. Throws when the request fails. */
    @JvmStatic
    fun fetchBlacklist(): Map<String, Int>? {
        val base = URL.URL_LOG_BASE ?: return null
        val text = OkHttpBuilder().setUrl(base + BLACKLIST_PATH).request().use {
            if (!it.isSuccessful) return null
            it.string()
        }
        val body = JSONObject(text).optJSONObject("body") ?: return null
        val result = LinkedHashMap<String, Int>()
        val keys = body.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            result[key] = body.optInt(key, 100).coerceIn(0, 100)
        }
        return result
    }
}
