/*
 * Builds and sends HTTP requests through OkHttp. The fluent setters fill per-request state on one
 * builder instance, and buildCall turns that state into a Request by resolving the URL, then the
 * method and body, then the headers. A call runs blocking through request(), inside a coroutine
 * through executeSuspend, or in a launched coroutine that reports to a listener on the main
 * dispatcher. Every instance shares the companion's client, connection pool and request counter; a
 * builder with its own timeouts gets a derived client. The build steps may create the builder's
 * param, body and header maps and hand them to NetConfig, so building a call can change that
 * state.
 */
package com.torbedor.app.net

import com.bytedance.apm.agent.instrumentation.OkHttp3Instrumentation
import com.torbedor.app.net.api.HttpBuildException
import com.torbedor.app.net.api.HttpException
import com.torbedor.app.net.api.HttpRequestException
import com.torbedor.app.net.api.HttpResponse
import com.torbedor.app.net.api.IHttpBuilder
import com.torbedor.app.net.api.IHttpListener
import com.torbedor.app.net.api.Method
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.router.api.IProvider

import java.io.File
import java.io.IOException
import java.net.SocketException
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * 通过OkHttp来实现的IHttpBuilder的实现类
 */
@Module("net")
@Route(path = "/main/net/builder")
class OkHttpBuilder : IHttpBuilder, IProvider {
    private var ignoreSign = false
    private var url: String? = null
    private var method: Method? = null
    private var params: MutableMap<String, String>? = null
    /**
     * Values may be null; buildHeaders skips null values, so appendHeader(key, null) leaves that
     * key out of the sent headers.
     */
    private var headers: MutableMap<String, String?>? = null
    private var file: File? = null
    private var postBody: MutableMap<String, String>? = null
    private var files: Map<String, File>? = null
    private var ignoreP = false
    /**
     * Set only by a positive timeout call; while false, httpClient2 hands back the shared client
     * unchanged.
     */
    private var timeoutSet = false
    private var connectTimeoutMs = 0L
    private var writeTimeoutMs = 0L
    private var readTimeoutMs = 0L
    /**
     * setFile, setFiles and setPostBody each overwrite this, so the last of them wins; for
     * example, setPostBody(m, "application/json") then setFile(f, "image/png") sends image/png.
     */
    private var contentType: String = "application/x-www-form-urlencoded"

    override fun appendHeaders(headers: Map<String, String>): OkHttpBuilder {
        if (this.headers == null) this.headers = LinkedHashMap()
        this.headers!!.putAll(headers)
        return this
    }

    override fun appendHeader(key: String, value: String?): OkHttpBuilder {
        if (headers == null) headers = LinkedHashMap()
        headers!![key] = value
        return this
    }

    /**
     * Does nothing when NetConfig.netConfig is null.
     */
    fun signParams(params: Map<String, String?>, isBody: Boolean) {
        NetConfig.netConfig?.signParams(params, isBody)
    }

    override fun connectTimeout(timeoutMs: Long): OkHttpBuilder {
        // Zero or negative values are ignored, so the shared client's seconds-based default stays
        // in force.
        if (timeoutMs > 0L) {
            connectTimeoutMs = timeoutMs
            timeoutSet = true
        }
        return this
    }

    override fun ignoreSign(value: Boolean): OkHttpBuilder {
        ignoreSign = value
        return this
    }

    override fun ignoreP(value: Boolean): OkHttpBuilder {
        ignoreP = value
        return this
    }

    override fun readTimeout(timeoutMs: Long): OkHttpBuilder {
        if (timeoutMs > 0L) {
            readTimeoutMs = timeoutMs
            timeoutSet = true
        }
        return this
    }

    override fun setFile(file: File?, contentType: String): OkHttpBuilder {
        this.file = file
        this.contentType = contentType
        return this
    }

    override fun setMethod(method: Method): OkHttpBuilder {
        this.method = method
        return this
    }

    override fun setFiles(files: Map<String, File>, contentType: String): OkHttpBuilder {
        this.files = files
        this.contentType = contentType
        return this
    }

    override fun setParams(params: Map<String, String>): OkHttpBuilder {
        if (this.params == null) this.params = LinkedHashMap()
        this.params!!.putAll(params)
        return this
    }

    override fun setPostBody(postBody: Map<String, String>, contentType: String): OkHttpBuilder {
        if (this.postBody == null) this.postBody = LinkedHashMap()
        this.postBody!!.putAll(postBody)
        this.contentType = contentType
        return this
    }

    override fun setUrl(url: String): OkHttpBuilder {
        this.url = url
        return this
    }

    fun reportRequest(
        url: String,
        headers: Map<String, String?>?,
        builder: IHttpBuilder,
    ) {
        NetConfig.netConfig?.report(url, headers, builder)
    }

    @Throws(HttpException::class)
    suspend fun executeSuspend(job: Job? = null): HttpResponse {
        val call = buildCall(job)
        return try {
            val response = withContext(Dispatchers.IO) {
                call.execute()
            }
            OkHttpResponse(response)
        } catch (e: Exception) {
            // Exceptions that are already HttpException pass through as they are; any other
            // exception is wrapped and given the request so that callers can see what failed.
            throw if (e is HttpException) e else HttpRequestException(e).apply {
                setRequest(OkHttpRequest(call.request()))
            }
        }
    }

    override fun writeTimeout(timeoutMs: Long): OkHttpBuilder {
        if (timeoutMs > 0L) {
            writeTimeoutMs = timeoutMs
            timeoutSet = true
        }
        return this
    }

    @Throws(HttpException::class)
    override fun request(): HttpResponse {
        val call = buildCall()
        return try {
            // Blocks the calling thread. Only IOException is wrapped here, so other runtime
            // exceptions reach the caller as they are.
            val response: Response = call.execute()
            OkHttpResponse(response)
        } catch (e: IOException) {
            throw HttpRequestException(e).apply {
                setRequest(OkHttpRequest(call.request()))
            }
        }
    }

    override fun request(listener: IHttpListener?): Job {
        // The returned Job lets the caller cancel the coroutine. Its own Job is passed on as a
        // request tag, so interceptors can read it back through getJob.
        return GlobalScope.launch(Dispatchers.IO) {
            try {
                val response = executeSuspend(coroutineContext[Job])
                if (listener != null) {
                    withContext(Dispatchers.Main) {
                        listener.onResponse(response)
                    }
                }
            } catch (e: HttpException) {
                if (listener != null) {
                    withContext(Dispatchers.Main) {
                        listener.onFailed(e)
                    }
                }
            }
        }
    }

    private fun buildCall(job: Job? = null): Call {
        // Order matters: applyMethod runs buildBody, which may fill postBody, before applyHeaders
        // passes postBody to reportRequest.
        val request = Request.Builder()
            .applyUrl()
            .applyMethod()
            .applyHeaders()
            .tag(IHttpBuilder::class.java, this)
            .tag(Int::class.javaObjectType, requestCounter.incrementAndGet())
            .tag(Job::class.java, job)
            .build()
        return httpClient2(this).newCall(request)
    }

    /**
     * 应用Headers
     */
    private fun Request.Builder.applyHeaders(): Request.Builder {
        headers(buildHeaders(this@OkHttpBuilder))
        return this
    }

    private fun Request.Builder.applyUrl(): Request.Builder {
        url(buildUrl(this@OkHttpBuilder))
        return this
    }

    private fun Request.Builder.applyMethod(): Request.Builder {
        // An explicit method wins. Any other Method value leaves the builder unchanged, so
        // OkHttp's default GET is used.
        return when (resolveMethod(this@OkHttpBuilder)) {
            Method.GET -> get()
            Method.POST -> post(buildBody(this@OkHttpBuilder))
            Method.HEAD -> head()
            else -> this@applyMethod
        }
    }

    companion object {
        private val requestCounter = AtomicInteger(0)
        /**
         * At most 15 idle connections, each kept for 5 minutes; derived clients built through
         * newBuilder share this pool.
         */
        private val connectionPool = ConnectionPool(15, 5, TimeUnit.MINUTES)

        /**
         * 用于发出请求的客户端
         */
        private val httpClient: OkHttpClient = OkHttpClient.Builder().apply {
            // Read once, when the companion first initialises; these values are in seconds, while
            // per-builder overrides are in milliseconds.
            connectTimeout(NetConfig.netConfig?.connectTimeout ?: 10, TimeUnit.SECONDS)
            readTimeout(NetConfig.netConfig?.readTimeout ?: 30, TimeUnit.SECONDS)
            writeTimeout(NetConfig.netConfig?.writeTimeout ?: 30, TimeUnit.SECONDS)
            // OkHttp's own retry is off, so the interceptor below does all retrying.
            retryOnConnectionFailure(false)
            dns { hostname ->
                NetConfig.lookup(hostname)
            }
            connectionPool(connectionPool)
            // Added before the NetConfig interceptors, so it is the outermost application
            // interceptor and every retry runs them again.
            addInterceptor { chain ->
                /**
                 * 对网络异常之后进行重试
                 */
                val request = chain.request()
                // Each failure at count 0, 1 or 2 sleeps 300 ms and tries again. The failure at
                // count 3 is rethrown, which gives four attempts and at least 900 ms of waiting.
                var count = 0
                while (true) {
                    try {
                        return@addInterceptor chain.proceed(request)
                    } catch (e: IOException) {
                        if (NetConfig.isLogEnabled) {
                            NetConfig.log(
                                6,
                                NetConfig.logTag(),
                                "【${request.getRequestId()}】网络请求失败, 当前重试次数:$count 请求为:$request",
                                e,
                            )
                        }
                        // 对于会话关闭之类的网络异常 清空连接池
                        if (e is SocketException) {
                            // The pool is shared, so this also drops idle connections held for
                            // other requests.
                            connectionPool.evictAll()
                        }
                        // 三次重试依旧失败
                        if (count >= 3) throw e
                        // A cancelled call stops retrying at once, even before the third retry.
                        if (chain.call().isCanceled()) throw e
                        count++
                        runCatching {
                            // runCatching swallows an interrupt during the sleep, and the loop
                            // then tries again.
                            Thread.sleep(300)
                        }
                    }
                }
                // The loop only ends by returning or throwing; this gives the lambda its type.
                @Suppress("UNREACHABLE_CODE")
                throw IllegalStateException("retry loop ended")
            }
            addNetworkInterceptor { chain ->
                val request = chain.request()
                chain.proceed(request)
            }
            SslFactories.createSocketFactory()?.let {
                sslSocketFactory(it, TrustManagers.trustManager)
            }
            // Each configured HttpInterceptor is wrapped and added in list order, after the retry
            // interceptor.
            NetConfig.interceptors.forEach {
                addInterceptor { chain ->
                    interceptWith(it, chain)
                }
            }
            eventListenerFactory(EventListeners.factory)
            // 构建前总是应用一次客户端配置回调
            val configurer = NetConfig.netConfig?.clientConfigurer ?: { _: OkHttpClient.Builder -> }
            // Runs after every setting above, so the callback can override any of them; with no
            // callback it does nothing.
            configurer.invoke(this)
        }.let {
            if (it !is OkHttpClient.Builder) {
                it.build()
            } else {
                OkHttp3Instrumentation.build(it)
            }
        }

        var userAgent = ""
            get() {
                // Computed on first read and cached; assigning an empty string makes the next read
                // compute it again.
                if (field.isEmpty()) field = defaultUserAgent()
                return field
            }


        fun getConnectionPool(): ConnectionPool {
            return connectionPool
        }

        private fun interceptWith(interceptor: HttpInterceptor, chain: Interceptor.Chain): Response? {
            // The wrapped chain's result is unwrapped only when it is an OkHttpResponse; any other
            // result becomes null.
            return when (val result = interceptor.intercept(OkHttpChain(chain))) {
                is OkHttpResponse -> result.response
                else -> null
            }
        }

        fun Request.getRequestId(): Int {
            return tag(Int::class.javaObjectType) ?: 0
        }

        fun Request.getJob(): Job? {
            return tag(Job::class.java)
        }

        private fun httpClient2(builder: OkHttpBuilder): OkHttpClient {
            // Each request with custom timeouts builds a new client from the shared one. Only the
            // timeouts set above zero replace the shared client's values.
            return if (builder.timeoutSet) {
                val newClientBuilder = httpClient.newBuilder()
                if (builder.connectTimeoutMs > 0) {
                    newClientBuilder.connectTimeout(builder.connectTimeoutMs, TimeUnit.MILLISECONDS)
                }
                if (builder.readTimeoutMs > 0) {
                    newClientBuilder.readTimeout(builder.readTimeoutMs, TimeUnit.MILLISECONDS)
                }
                if (builder.writeTimeoutMs > 0) {
                    newClientBuilder.writeTimeout(builder.writeTimeoutMs, TimeUnit.MILLISECONDS)
                }
                if (newClientBuilder !is OkHttpClient.Builder) {
                    newClientBuilder.build()
                } else {
                    OkHttp3Instrumentation.build(newClientBuilder)
                }
            } else {
                httpClient
            }
        }

        private fun buildHeaders(builder: OkHttpBuilder): Headers {
            // Signing and reporting run only for the form-urlencoded type, compared without case;
            // other content types get only User-Agent and the appended headers.
            if ("application/x-www-form-urlencoded".equals(builder.contentType, true)) {
                if (NetConfig.isSignEnabled && !builder.ignoreP) {
                    if (builder.headers == null) builder.headers = LinkedHashMap()
                    // Signing here targets the header map and is skipped when ignoreP is true.
                    builder.signParams(builder.headers!!, false)
                }
                if (!builder.ignoreSign) {
                    if (builder.headers == null) builder.headers = LinkedHashMap()
                    // Despite the parameter name, the body map is what gets passed as the headers
                    // argument.
                    builder.reportRequest(buildUrl(builder), builder.postBody, builder)
                }
            }
            val builder1 = Headers.Builder()
                .add("User-Agent", userAgent)
            builder.headers?.forEach {
                val value = it.value
                if (value != null) {
                    builder1.add(it.key, value)
                }
            }
            return builder1.build()
        }

        private fun resolveMethod(builder: OkHttpBuilder): Method {
            if (builder.method != null) return builder.method!!
            // A non-null postBody means POST even when it is empty, while files must be non-empty;
            // with only setParams the call is a GET.
            return if (builder.postBody != null || builder.file != null || !builder.files.isNullOrEmpty()) Method.POST else Method.GET
        }

        private fun buildUrl(builder: OkHttpBuilder): String {
            // Throws before any request is built when setUrl was never called.
            var url = builder.url ?: throw HttpBuildException("未设置Url呢")
            // The guard checks that signing is disabled, the opposite of the header step, and only
            // for GET.
            if (!NetConfig.isSignEnabled && !builder.ignoreP && resolveMethod(builder) == Method.GET) {
                if (builder.params == null) builder.params = LinkedHashMap()
                builder.signParams(builder.params!!, false)
            }
            // The params map becomes a query string; it is appended even for POST calls.
            url = joinUrl(url, toQueryString(builder.params))
            return url
        }

        private fun buildBody(builder: OkHttpBuilder): RequestBody {
            // Throws on a content type that cannot be parsed. A single file takes precedence, and
            // the post body and files are then not sent.
            val mediaType = MediaType.get(builder.contentType)
            if (builder.file != null) {
                return RequestBody.create(mediaType, builder.file!!)
            }
            if (!NetConfig.isSignEnabled && !builder.ignoreP && resolveMethod(builder) == Method.POST) {
                if (builder.postBody == null) builder.postBody = LinkedHashMap()
                builder.signParams(builder.postBody!!, true)
            }
            // MediaType equality compares the whole string, so the multipart branch runs only for
            // exactly "multipart/form-data" with no parameters.
            return if (mediaType == MultipartBody.FORM) {
                val multipartBuilder = MultipartBody.Builder().setType(mediaType)
                val postBody = toQueryString(builder.postBody).orEmpty().toByteArray()
                // The encoded post body becomes the first part, and each non-null file follows as
                // a named form-data part.
                multipartBuilder.addPart(RawBody(postBody, mediaType))
                builder.files?.forEach {
                    if (it.value != null) {
                        multipartBuilder.addFormDataPart(
                            it.key,
                            it.value!!.name,
                            RequestBody.create(mediaType, it.value!!),
                        )
                    }
                }
                multipartBuilder.build()
            } else {
                // A null or empty post body gives an empty body, so POST still carries a body.
                val postBody = toQueryString(builder.postBody).orEmpty().toByteArray()
                RawBody(postBody, mediaType)
            }
        }
    }
}
