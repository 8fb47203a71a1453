package com.torbedor.app.net.api

/** A request that could not be made or completed. */
open class HttpException : Exception {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause.message, cause)
}

/** The request could not be built (no url, bad body and the like); nothing was sent. */
class HttpBuildException(message: String) : HttpException(message)

/** The request was sent but failed (connection, timeout, cancelled); request says which. */
class HttpRequestException(cause: Throwable) : HttpException(cause) {
    private var sentRequest: HttpRequest? = null

    fun setRequest(request: HttpRequest?) {
        sentRequest = request
    }

    fun getRequest(): HttpRequest? = sentRequest

    override val message: String?
        get() = sentRequest?.let { "${it.method} ${it.url}: ${cause?.message}" } ?: cause?.message
}
