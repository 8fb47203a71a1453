package com.torbedor.app.net

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** The system's trust store, as OkHttp wants it next to the socket factory. */
object TrustManagers {
    val trustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}

object SslFactories {
    /** A TLS socket factory over the system's trust store; null if TLS cannot be set up. */
    fun createSocketFactory(): SSLSocketFactory? {
        return try {
            val context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf(TrustManagers.trustManager), null)
            context.socketFactory
        } catch (e: Exception) {
            if (NetConfig.isLogEnabled) NetConfig.log(6, NetConfig.logTag(), "TLS set-up failed", e)
            null
        }
    }
}
