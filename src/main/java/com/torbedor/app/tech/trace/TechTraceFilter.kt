/*
 * Decides for each trace whether to drop it before reporting, using a map from trace key to a
 * sampling percentage. The map is loaded from KV storage when the object is first used, topped up
 * in memory by registerDefaults, and merged with a server-fetched list by updateBlacklist, which
 * then writes the whole map back, defaults included. shouldFilter only reads the map.
 */
package com.torbedor.app.tech.trace

import com.torbedor.app.tech.trace.api.CompensationLogic
import com.torbedor.app.tech.trace.api.TechTrace
import com.torbedor.mmkvstore.KVStorage
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object TechTraceFilter : KVStorage() {

    private val blacklistPrefs = obtainSP("eva_tech_trace_blacklist")
    private var blacklist = mutableMapOf<String, Int>()

    init {
        allKeys("eva_tech_trace_blacklist")?.forEach {
            // A stored key with no readable value gets a sampling percentage of 1.
            blacklist[it] = blacklistPrefs.getInt(it, 1)
        }
        SlsTechTraceReporter.logI(msg = "【黑名单】初始化 $blacklist")
    }

    @Synchronized
    private fun persist() {
        with(obtainEditor("eva_tech_trace_blacklist")) {
            blacklist.forEach { (key, value) ->
                putInt(key, value)
            }
            doCommit(this)
        }
    }

    /** 返回 true 表示该埋点被筛掉，不上报 */
    fun shouldFilter(trace: TechTrace): Boolean {
        val traceKey = trace.traceKey()
        return if (blacklist.containsKey(traceKey)) {
            val percentage = blacklist[traceKey] ?: 100
            if (percentage == 0) {
                SlsTechTraceReporter.logI(msg = "【筛选】【$traceKey】采样率为：0，直接被筛掉")
                true
            } else {
                // nextInt(100) yields 0..99, so a percentage of 30 keeps the trace for 0..29 and
                // drops it for 30..99, while 100 or more never drops it.
                val random = Random.nextInt(100)
                SlsTechTraceReporter.logI(msg = "【筛选】【$traceKey】采样率为：$percentage ,当前结果：$random")
                random >= percentage
            }
        } else {
            // Unlisted SDK-internal and compensation traces are dropped unless their key is given
            // a percentage.
            when (trace) {
                is SdkInternalTrace -> {
                    SlsTechTraceReporter.logI(msg = "【筛选】【$traceKey】sdk 内部埋点，默认不上报")
                    true
                }
                is CompensationLogic.CompensationTrace -> {
                    SlsTechTraceReporter.logI(msg = "【筛选】【$traceKey】sdk 内部埋点，默认不上报")
                    true
                }
                else -> {
                    SlsTechTraceReporter.logI(msg = "【筛选】【$traceKey】不再黑名单中，不参与筛选")
                    false
                }
            }
        }
    }

    @Synchronized
    fun registerDefaults(defBlacklist: Map<String, Int>) {
        SlsTechTraceReporter.logI(msg = "【黑名单】注册默认 $defBlacklist")
        // Keys already present, whether from storage or a fetch, keep their value over a default.
        val finalBlacklist = defBlacklist.filterNot { blacklist.containsKey(it.key) }
        SlsTechTraceReporter.logI(msg = "【黑名单】新增（指当前黑名单中不存在）默认 $finalBlacklist")
        blacklist.putAll(finalBlacklist)
    }

    @Synchronized
    fun updateBlacklist() {
        GlobalScope.launch (Dispatchers.IO){
            val obtainList = try {
                RequestProvider.fetchBlacklist()
            } catch (e: Throwable) {
                ExceptionTrace(e).report()
                null
            }
            // A failed or empty fetch leaves both the map and storage untouched.
            if (obtainList.isNullOrEmpty()) return@launch
            blacklist.putAll(obtainList)
            persist()
        }
    }

}
