package com.torbedor.app.net

import com.torbedor.app.net.api.HttpRequest
import com.torbedor.app.net.api.HttpResponse

/** A step every request of the shared client goes through (see NetConfig.interceptors). */
interface HttpInterceptor {
    /** Usually returns chain.proceed(chain.request()), possibly changed. */
    fun intercept(chain: HttpChain): HttpResponse
}

interface HttpChain {
    fun request(): HttpRequest
    fun proceed(request: HttpRequest): HttpResponse
}
