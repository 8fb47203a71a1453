package com.torbedor.analytics;

import org.json.JSONObject;

/**
 * Properties computed again for every event (e.g. the current user state).
 */
public interface SensorsDataDynamicSuperProperties {

    JSONObject getDynamicSuperProperties();
}
