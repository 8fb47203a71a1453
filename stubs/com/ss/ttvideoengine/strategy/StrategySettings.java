// Stand-in for the Volcengine video engine (com.ss.ttvideoengine), which no public registry serves:
// the strategy settings the server would send. None arrive here, so no scene has a preload config.
package com.ss.ttvideoengine.strategy;

import org.json.JSONObject;

public class StrategySettings {

    private static final StrategySettings INSTANCE = new StrategySettings();

    public static StrategySettings getInstance() {
        return INSTANCE;
    }

    public JSONObject getPreload(int scene) {
        return null;
    }
}
