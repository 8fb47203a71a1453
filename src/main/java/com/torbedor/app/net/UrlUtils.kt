package com.torbedor.app.net

import java.net.URLEncoder

/** "a=1&b=x%20y" for the map (values URL-encoded, null values left out); null for no map. */
fun toQueryString(params: Map<String, String?>?): String? {
    if (params == null) return null
    return params.entries
        .filter { it.value != null }
        .joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
}

/** url with the query appended after "?" or "&" as the url needs; url unchanged for no query. */
fun joinUrl(url: String, query: String?): String {
    if (query.isNullOrEmpty()) return url
    return when {
        url.endsWith("?") || url.endsWith("&") -> url + query
        url.contains("?") -> "$url&$query"
        else -> "$url?$query"
    }
}

/** The system's HTTP user agent, made ASCII-safe for a header. */
fun defaultUserAgent(): String {
    val agent = System.getProperty("http.agent").orEmpty().ifEmpty { "Dalvik/2.1.0 (Linux; Android)" }
    val sb = StringBuilder(agent.length)
    for (c in agent) {
        sb.append(if (c <= '\u001f' || c >= '\u007f') '?' else c)
    }
    return sb.toString()
}
