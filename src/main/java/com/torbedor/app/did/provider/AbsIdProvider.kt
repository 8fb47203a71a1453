/*
 * Gives each id provider a fetch-once cache. getId returns getCachedId() once a fetch has produced
 * an id; otherwise it waits up to getTimeoutMillis on initIdAsync. initIdAsync shares one
 * CompletableDeferred through pendingId and runs the subclass's fetchId under initMutex, so at
 * most one fetch runs at a time. The deferred's completion handler stores cachedId and records how
 * long the read took.
 */
package com.torbedor.app.did.provider

import android.content.Context
import android.os.SystemClock
import com.torbedor.app.did.AppLog
import com.torbedor.app.tech.trace.api.TechTrace
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class AbsIdProvider(private val providerKey: String) : IdProvider {

    override val key: String
        get() = providerKey

    private val initMutex = Mutex()
    /**
     * The fetch in progress or already completed. Later callers await it instead of starting a new
     * one; it is set to null again once initialized is true.
     */
    private var pendingId: Deferred<String>? = null
    private var initialized = false

    private var cachedId: String? = null
    open fun getCachedId(): String? = cachedId

    override suspend fun getId(context: Context): String? {
        return getOrInit(context)
    }

    /**
     * 获取唯一id的超时时间，默认最长等30s
     */
    open fun getTimeoutMillis(): Long {
        return 6 * 5_000L
    }

    /**
     * 获取唯一id的方法
     */
    abstract suspend fun fetchId(context: Context, deferred: CompletableDeferred<String>)

    private suspend fun getOrInit(context: Context): String? {
        if (initialized) {
            return getCachedId()
        }
        // On timeout pendingId stays set unless the fetch itself was cancelled or ended without an
        // id, so the next call waits on the same fetch or starts a new one.
        return withTimeoutOrNull(getTimeoutMillis()) {
            // The timeout covers both the wait for initMutex and the fetch itself. When it
            // expires, this block is cancelled and getId returns null.
            val nowId = initIdAsync(context).await()
            if (nowId != null) {
                if (!initialized) {
                    pendingId = null
                    initialized = true
                }
            }
            nowId
        }
    }

    private suspend fun initIdAsync(context: Context): Deferred<String> {
        val currPendingId = pendingId
        if (currPendingId != null) {
            return currPendingId
        }
        initMutex.withLock {
            // Checked again under the lock, because another caller may have set or cleared
            // pendingId while this one waited.
            if (pendingId == null) {
                val deferred = CompletableDeferred<String>()
                pendingId = deferred
                val start = SystemClock.uptimeMillis()
                // A null cause means the deferred completed with a value, so only then is cachedId
                // updated. The log and trace report the time since the fetch started in either
                // case.
                deferred.invokeOnCompletion { cause ->
                    if (cause == null) {
                        cachedId = deferred.getCompleted()
                    }
                    val t = SystemClock.uptimeMillis() - start
                    AppLog.log(msg = "读取【${key}】【$cachedId】耗时：${t}ms")
                    TechTrace.trackEvent(TimingEvent(key, t))
                }
                try {
                    // fetchId runs while the lock is held, so a second caller blocks on initMutex
                    // until this fetch returns. It then finds pendingId either completed or
                    // cleared.
                    fetchId(context, deferred)
                } catch (e: Throwable) {
                    // A fetch cancelled by the timeout lands here. Clearing pendingId lets the
                    // next getId start over before the exception propagates.
                    if (!deferred.isCompleted) {
                        pendingId = null
                    }
                    throw e
                }
                // A fetch that ended without an id (every read blank) is not kept either, so the
                // next call reads again.
                if (!deferred.isCompleted) {
                    pendingId = null
                }
                return deferred
            }
            return pendingId!!
        }
    }
}
