package com.torbedor.app.net

import com.torbedor.app.net.api.HttpRequest
import com.torbedor.app.net.api.HttpResponse
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

/** An OkHttp request seen through the module's HttpRequest. */
class OkHttpRequest(val request: Request) : HttpRequest {
    override val url: String
        get() = request.url().toString()
    override val method: String
        get() = request.method()

    override fun toString(): String = "$method $url"
}

/** An OkHttp response seen through the module's HttpResponse. */
class OkHttpResponse(val response: Response) : HttpResponse {
    override val code: Int
        get() = response.code()
    override val isSuccessful: Boolean
        get() = response.isSuccessful
    override fun string(): String = response.body()?.string().orEmpty()

    override fun close() {
        response.close()
    }
}

/** An OkHttp interceptor chain seen through the module's HttpChain. */
class OkHttpChain(val chain: Interceptor.Chain) : HttpChain {
    override fun request(): HttpRequest = OkHttpRequest(chain.request())

    override fun proceed(request: HttpRequest): HttpResponse {
        val okRequest = (request as? OkHttpRequest)?.request ?: chain.request()
        return OkHttpResponse(chain.proceed(okRequest))
    }
}

/** A request body of ready bytes. */
class RawBody(private val bytes: ByteArray, private val mediaType: MediaType?) : RequestBody() {
    override fun contentType(): MediaType? = mediaType

    override fun contentLength(): Long = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        sink.write(bytes)
    }
}
