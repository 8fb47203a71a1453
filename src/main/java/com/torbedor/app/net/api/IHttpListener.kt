package com.torbedor.app.net.api

/** The outcome of an asynchronous request, delivered on the main thread. */
interface IHttpListener {
    fun onResponse(response: HttpResponse)
    fun onFailed(e: HttpException)
}
