package com.torbedor.app.net.api

import java.io.Closeable
import java.io.InputStream

/**
 * A received response. The body can be read once, as text, bytes or a stream; close() releases
 * the connection when the body is not read.
 */
interface HttpResponse : Closeable {
    val code: Int
    val message: String
    val isSuccessful: Boolean
    val request: HttpRequest
    fun header(name: String): String?
    fun headers(): Map<String, List<String>>
    fun string(): String
    fun bytes(): ByteArray
    fun byteStream(): InputStream?
    fun contentLength(): Long
}
