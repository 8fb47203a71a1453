/*
 * Holds traces in memory, then sends them all from a background coroutine, followed by one
 * CompensationTrace carrying the number of record calls.
 */
package com.torbedor.app.tech.trace.api

import com.google.gson.annotations.SerializedName
import java.util.Collections
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 记录到内存中的埋点补偿逻辑，
 * [maxSize] 最大补偿埋点数量，默认为：1000，可以通过修改 [maxSize] 来调整默认值。
 */
object CompensationLogic {

    var maxSize: Int = 1000

    private var totalCount: Int = 0

    private val traces: MutableList<TechTrace> = Collections.synchronizedList(LinkedList())

    fun record(trace: TechTrace) {
        // A maxSize of zero or less turns recording off, and such calls are not counted.
        if (maxSize <= 0) return
        // totalCount includes evicted traces and is reset neither by clear nor by reportAll.
        totalCount++
        if (traces.size > maxSize) {
            // Eviction runs before the add, so the list settles at maxSize + 1 entries, for
            // example 1001 with the default.
            traces.removeFirstOrNull()
        }
        traces.add(trace)
    }

    fun clear() {
        traces.clear()
    }

    fun reportAll() {
        GlobalScope.launch(Dispatchers.IO) {
            while (traces.isNotEmpty()) {
                traces.removeFirstOrNull()?.send(false)
            }
            if (totalCount > 0) {
                CompensationTrace(totalCount).send(true)
            }
        }
    }

    class CompensationTrace(count: Int) : TechTrace("tech_trace_compensation_logic") {
        @SerializedName("compensationCount")
        val compensationCount = count
    }
}
