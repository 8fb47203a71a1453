package com.torbedor.app.net

import android.util.Log
import com.torbedor.app.net.api.IHttpBuilder
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * What the app plugs into the network module: request signing, request reporting, timeouts,
 * DNS and a last say on the OkHttp client. Set NetConfig.netConfig before the first request; the
 * shared client reads it once when it is built.
 */
interface INetConfig {
    /** Timeouts of the shared client, in seconds. */
    val connectTimeout: Long get() = 10
    val readTimeout: Long get() = 30
    val writeTimeout: Long get() = 30

    /** Called on the client builder last, before it is built. */
    val clientConfigurer: ((OkHttpClient.Builder) -> Unit)? get() = null

    /** Adds the signature (and the common parameters) to params, a mutable map. */
    fun signParams(params: Map<String, String?>, isBody: Boolean) {}

    /** Told of every signed request before it is sent. */
    fun report(url: String, params: Map<String, String?>?, builder: IHttpBuilder) {}

    /** Addresses for host, or null for the system's DNS. */
    fun lookup(hostname: String): List<InetAddress>? = null
}

object NetConfig {

    @Volatile
    @JvmStatic
    var netConfig: INetConfig? = null

    /** Sign the headers (true) or the query / form parameters (false). */
    @Volatile
    @JvmStatic
    var isSignEnabled: Boolean = false

    @Volatile
    @JvmStatic
    var isLogEnabled: Boolean = false

    /** Interceptors added to the shared client when it is built. */
    @JvmStatic
    val interceptors: MutableList<HttpInterceptor> = CopyOnWriteArrayList()

    @JvmStatic
    fun lookup(hostname: String): List<InetAddress> {
        return netConfig?.lookup(hostname) ?: Dns.SYSTEM.lookup(hostname)
    }

    @JvmStatic
    fun logTag(): String = "EvaNet"

    @JvmStatic
    @JvmOverloads
    fun log(priority: Int, tag: String, msg: String, e: Throwable? = null) {
        val text = if (e == null) msg else msg + "\n" + Log.getStackTraceString(e)
        Log.println(priority, tag, text)
    }
}
