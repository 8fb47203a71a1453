// Stand-in for the Volcengine playerkit (com.bytedance.playerkit), which no public registry serves:
// the listener that gets the result of preloading one source.
package com.bytedance.playerkit.player.volcengine.daishu.preload;

import com.ss.ttvideoengine.source.Source;

public interface DsPreloadListener {
    void onResult(int result, String vid, Source source, String pageName);
}
