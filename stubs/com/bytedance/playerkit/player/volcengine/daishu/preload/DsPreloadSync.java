// Stand-in for the Volcengine playerkit (com.bytedance.playerkit), which no public registry serves:
// preloads a list of sources one after another. The stand-in downloads nothing, so it reports no
// result; it only keeps whether it runs.
package com.bytedance.playerkit.player.volcengine.daishu.preload;

import com.ss.ttvideoengine.strategy.source.StrategySource;

import java.util.List;

public class DsPreloadSync {

    private final List<StrategySource> sources;
    private final int intervalMs;
    private final String pageName;
    private DsPreloadListener listener;
    private boolean running;

    public DsPreloadSync(List<StrategySource> sources, int intervalMs, String pageName) {
        this.sources = sources;
        this.intervalMs = intervalMs;
        this.pageName = pageName;
    }

    public void setListener(DsPreloadListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
