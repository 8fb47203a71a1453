// Stand-in for the Volcengine playerkit (com.bytedance.playerkit), which no public registry serves:
// what the preload strategy asks about the list being played.
package com.bytedance.playerkit.player.volcengine.daishu.preload;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.strategy.source.StrategySource;

import java.util.List;

public interface DsStrategyManager {

    TTVideoEngine getPlayEngine();

    int getPlayIndex();

    List<StrategySource> getSource();
}
