package com.torbedor.app.net.api

import java.io.File
import kotlinx.coroutines.Job

/**
 * Builds and sends one HTTP request. Without an explicit method a request with a body (post
 * body, file or files) is a POST, otherwise a GET. Timeouts are in seconds; 0 keeps the client's.
 */
interface IHttpBuilder {
    fun setUrl(url: String): IHttpBuilder
    fun setMethod(method: Method): IHttpBuilder
    fun setParams(params: Map<String, String>): IHttpBuilder
    fun setPostBody(postBody: Map<String, String>, contentType: String): IHttpBuilder
    fun setFile(file: File?, contentType: String): IHttpBuilder
    fun setFiles(files: Map<String, File>, contentType: String): IHttpBuilder
    fun appendHeaders(headers: Map<String, String>): IHttpBuilder
    fun appendHeader(key: String, value: String?): IHttpBuilder
    fun connectTimeout(timeoutMs: Long): IHttpBuilder
    fun readTimeout(timeoutMs: Long): IHttpBuilder
    fun writeTimeout(timeoutMs: Long): IHttpBuilder
    /** Leave the request unsigned and unreported. */
    fun ignoreSign(value: Boolean): IHttpBuilder
    /** Leave the common parameters out. */
    fun ignoreP(value: Boolean): IHttpBuilder

    /** Sends the request on the calling thread. */
    @Throws(HttpException::class)
    fun request(): HttpResponse

    /** Sends the request in the background; the listener hears on the main thread. */
    fun request(listener: IHttpListener?): Job
}
