package com.torbedor.app.tech.trace

import com.google.gson.annotations.SerializedName
import com.torbedor.app.tech.trace.api.TechTrace

/** Events of the tracing itself: dropped unless their key is in the blacklist with a rate. */
open class SdkInternalTrace(eventName: String) : TechTrace(eventName)

/** An exception caught somewhere it could only be reported. */
class ExceptionTrace(e: Throwable) : TechTrace("tech_trace_exception") {
    @SerializedName("type")
    val type: String = e.javaClass.name

    @SerializedName("message")
    val message: String = e.message.orEmpty()

    @SerializedName("stack")
    val stack: String = e.stackTrace.take(12).joinToString("\n") { it.toString() }
}
