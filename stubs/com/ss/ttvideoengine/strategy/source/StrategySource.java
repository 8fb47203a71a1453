// Stand-in for the Volcengine video engine (com.ss.ttvideoengine), which no public registry serves:
// a source the preload strategy can queue.
package com.ss.ttvideoengine.strategy.source;

import com.ss.ttvideoengine.source.Source;

public interface StrategySource extends Source {
}
