/*
 * Decides which videos to preload around the current play position of a DsStrategyManager and
 * hands them to a DsPreloadSync. startPreload takes up to preloadCount sources after the current
 * index, plus the one just before it. A vid already in preloadedVids is reported straight to the
 * listener with result 2; otherwise it is queued if it has a usable URL. Results of 2 from the
 * sync add the vid to preloadedVids and are forwarded. stopPreload stops the sync and cancels
 * engine preload tasks, and onCacheEnd starts again once that has happened.
 */
package sudu.preload

import android.text.TextUtils
import android.util.Log
import com.bytedance.playerkit.player.volcengine.daishu.preload.DsPreloadListener
import com.bytedance.playerkit.player.volcengine.daishu.preload.DsPreloadSync
import com.bytedance.playerkit.player.volcengine.daishu.preload.DsStrategyManager
import com.ss.ttvideoengine.TTVideoEngine
import com.ss.ttvideoengine.source.DirectUrlSource
import com.ss.ttvideoengine.source.Source
import com.ss.ttvideoengine.strategy.StrategySettings
import com.ss.ttvideoengine.strategy.source.StrategySource
import com.ss.ttvideoengine.utils.TTVideoEngineLog
import org.json.JSONObject

/**
 * 调用start()启动预加载，cancelPreload()停止预加载
 */
class PreloadStrategy(
    pageName: String,
    private var manager: DsStrategyManager,
    private var scene: Int,
    private var listener: DsPreloadListener?
) {
    /**
     * Holds the most recently created sync, from startPreload or preload(). stopPreload stops and
     * clears it.
     */
    private var preloadSync: DsPreloadSync? = null
    private val logTag = "Strategy Preload"
    private val countKey = "count"
    private val sizeKey = "size"
    private val startBufferLimitKey = "start_buffer_limit"
    private val stopBufferLimitKey = "stop_buffer_limit"

    /**
     * These are defaults; updateConfig sets the count to 3 and the interval to 800 whenever a
     * config exists.
     */
    private var preloadCount = 3
    private var preloadIntervalMs = 3000
    private var startBufferLimit = 14
    private var stopBufferLimit = 5

    private var isRunning = true

    /**
     * This starts true, so stop() works before any start. onCacheEnd restarts only when it is
     * false.
     */
    private var isPreloading = true
    /**
     * Passed to each DsPreloadSync and echoed in listener results. The constructor value
     * overwrites the "" in init.
     */
    var pageName:String = ""

    private fun getPlayEngine(): TTVideoEngine {
        return manager.getPlayEngine()
    }

    init {
        updateConfig()
        this.pageName = pageName
    }

    /**
     * Non-direct sources and sources without a first item return false. Otherwise the first URL of
     * the first item is compared against the "place_holder_url" marker.
     */
    private fun hasValidUrl(source: StrategySource): Boolean {
        if (source is DirectUrlSource) {
            if (source.firstItem() != null) {
                val firstMedia = source.firstItem()
                val url =
                    if (firstMedia != null && firstMedia.getUrls() != null) firstMedia.getUrls()[0] else null
                return !TextUtils.equals(url, "place_holder_url")
            }
        }
        return false
    }

    private fun isCurrentEngine(engine: TTVideoEngine): Boolean {
        // This is a reference comparison, so a different engine instance never matches.
        return engine === manager.getPlayEngine()
    }

    private fun startPreload(engine: TTVideoEngine) {
        isRunning = true
        isPreloading = true
        val curIndex = manager.getPlayIndex()
        val sources: List<StrategySource>? = manager.getSource()
        if (sources == null) {
            return
        }
        TTVideoEngineLog.d(logTag, "startPreload play index $curIndex")
        // With 5 sources, index 4 has no next item, so this returns before the previous item is
        // handled too.
        if (curIndex < 0 || curIndex >= sources.size - 1) {
            return
        }
        val startIndex = curIndex + 1
        // With 10 sources, curIndex 2 and count 3, the range is 3..5. With curIndex 7 it is
        // clamped to 8..9.
        val endIndex = Math.min(sources.size - 1, startIndex + preloadCount - 1)
        val preloadList: ArrayList<StrategySource> =
            ArrayList()
        for (i in startIndex..endIndex) {
            val source = sources[i]
            // A vid enters this set only after a result of 2, so a source still in flight can be
            // queued again.
            var hasPreload: Boolean = preloadedVids.contains(source.vid())
            if (hasPreload) {
                Log.e("preload_items" , "已经预加载好了，直接去预渲染: "+source.vid())
                // 结果 2 表示已预加载完成
                listener?.onResult(
                    2,
                    source.vid(),
                    source,
                    pageName
                )
            }
            if (!hasPreload && hasValidUrl(source) ) {
                Log.e("preload_items" , "想要预备下载: "+source.vid())
                preloadList.add(source)
            }

        }
        /**
         * 同时预加载前一项
         */
        val previousIndex = curIndex - 1
        // This adds index curIndex-1 whenever curIndex is at least 1, using the same rules as the
        // forward items.
        if (previousIndex >= 0 && previousIndex < sources.size) {
            val source = sources[previousIndex]
            var hasPreload: Boolean = preloadedVids.contains(source.vid())
            if (hasPreload) {
                Log.e("preload_items" , "已经预加载好了，直接去预渲染: "+source.vid())
                listener?.onResult(
                    2,
                    source.vid(),
                    source,
                    pageName
                )
            }
            if (!hasPreload && hasValidUrl(source) ) {
                Log.e("preload_items" , "想要预备下载: "+source.vid())
                preloadList.add(source)
            }

        }

        // A new sync is created even when the list is empty. It uses preloadIntervalMs as its
        // interval.
        preloadSync = DsPreloadSync(ArrayList(preloadList), preloadIntervalMs, pageName).apply {
            setListener(object : DsPreloadListener {
                override fun onResult(
                    result: Int,
                    vid: String,
                    source: Source?,
                    pageName: String
                ) {
                    // Results other than 2 are dropped here and never reach the outer listener.
                    if (result == 2) {
                        preloadedVids.add(vid)
                        this@PreloadStrategy.listener?.onResult(result, vid, source, pageName)
                    }
                }

            })
            start()
        }
    }

    /**
     * Entries are only ever added, on result 2, so the set grows for the life of this instance.
     */
    private val preloadedVids = HashSet<String>()
    private fun stopPreload() {
        // Once isPreloading is false, further calls do nothing until a start sets it again.
        if (isPreloading) {
            TTVideoEngineLog.d(logTag, "stopPreload")
            isPreloading = false
            preloadSync?.apply {
                stop()
                preloadSync = null
            }
            // This is a static TTVideoEngine call, so it is not limited to tasks from this
            // instance's sync.
            TTVideoEngine.cancelAllPreloadTasks()
        }
    }

    fun onCacheEnd(engine: TTVideoEngine) {
        // A cache end on the current play engine restarts preloading only after a stop. While
        // preloading it is ignored.
        if (isCurrentEngine(engine) && !isPreloading) {
            TTVideoEngineLog.d(logTag, "onCacheEnd start preload")
            isPreloading = true
            startPreload(engine)
        }
    }

    /**
     * Preloads one source with the given delay and replaces the preloadSync reference. It does not
     * touch isPreloading.
     */
    fun preload(strategySources: StrategySource, delay: Int) {
        Log.e("preload_items" , "preload：vid="+strategySources.vid())
        val preloadList: ArrayList<StrategySource> = ArrayList()
        preloadList.add(strategySources)
        preloadSync = DsPreloadSync(ArrayList(preloadList), delay, pageName).apply {
            setListener(object : DsPreloadListener {
                override fun onResult(
                    result: Int,
                    vid: String,
                    source: Source?,
                    pageName: String
                ) {
                    Log.e("preload_items" , "preloadonResult: "+vid+",result="+result)
                    if (result == 2) {
                        preloadedVids.add(vid)
                        this@PreloadStrategy.listener?.onResult(result, vid, source, pageName)
                    }
                }

            })
            start()
        }
    }

    fun start() {
        TTVideoEngineLog.d(logTag, "start")
        isRunning = true
        startPreload(getPlayEngine())
    }

    fun stop() {
        TTVideoEngineLog.d(logTag, "stop")
        isRunning = false
        stopPreload()
    }

    fun updateConfig() {
        // A null config leaves the current values unchanged.
        val configJson: JSONObject? = StrategySettings.getInstance().getPreload(scene)
        TTVideoEngineLog.d(logTag, "updateConfig $configJson")
        configJson?.apply {
            // Count and interval are fixed here rather than read from the config. The buffer
            // limits are read with defaults 14 and 5.
            preloadCount = 3
            preloadIntervalMs = 800
            startBufferLimit = optInt(startBufferLimitKey, 14)
            stopBufferLimit = optInt(stopBufferLimitKey, 5)
        }

    }

    fun cancelPreload() {
        stopPreload()
    }

    /**
     * 重启预加载
     */
    fun restartPreload(){
        // The stop is guarded, but startPreload always sets both flags to true and rebuilds the
        // list from the current index.
        stopPreload()
        startPreload(getPlayEngine())
    }

}
