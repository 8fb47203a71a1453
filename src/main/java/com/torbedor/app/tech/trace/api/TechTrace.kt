package com.torbedor.app.tech.trace.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.torbedor.app.tech.trace.SlsTechTraceReporter
import com.torbedor.app.tech.trace.TechTraceFilter

/**
 * A technical event of the app (timings, internal errors and the like) sent to the log service.
 * Subclasses add their fields; every field with @SerializedName (and the ones below) goes into
 * the JSON that is sent. Events can be sampled or dropped by key (see TechTraceFilter).
 */
open class TechTrace(eventName: String) {

    @SerializedName("event")
    val event: String = eventName

    @SerializedName("ts")
    val timestamp: Long = System.currentTimeMillis()

    /** The key the blacklist knows the event by. */
    open fun traceKey(): String = event

    fun toJson(): String = gson.toJson(this)

    /** Sends the event unless the filter drops it. */
    fun report() {
        trackEvent(this)
    }

    /**
     * Sends now, on the calling thread. When it cannot be sent and compensate is true, the event
     * is kept (CompensationLogic) to be sent later.
     */
    fun send(compensate: Boolean): Boolean = SlsTechTraceReporter.send(this, compensate)

    companion object {
        private val gson = Gson()

        @JvmStatic
        fun trackEvent(trace: TechTrace) {
            if (TechTraceFilter.shouldFilter(trace)) return
            SlsTechTraceReporter.enqueue(trace)
        }
    }
}

