package com.torbedor.app.net.api

import java.io.Closeable

/**
 * A received response. The body can be read once; close() releases the connection when the body
 * is not read.
 */
interface HttpResponse : Closeable {
    val code: Int
    val isSuccessful: Boolean
    fun string(): String
}
