package com.torbedor.app.net.api

/** The request as it was sent, for error reports. */
interface HttpRequest {
    val url: String
    val method: String
}
