package com.torbedor.app.did.provider

import com.google.gson.annotations.SerializedName
import com.torbedor.app.tech.trace.SdkInternalTrace

/** How long an id provider took to produce its id. */
class TimingEvent(
    @SerializedName("provider") val provider: String,
    @SerializedName("cost_ms") val costMs: Long,
) : SdkInternalTrace("did_provider_timing") {
    override fun traceKey(): String = "did_provider_timing_$provider"
}
