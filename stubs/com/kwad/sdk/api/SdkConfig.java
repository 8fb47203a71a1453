// Stand-in for the Kuaishou ad SDK (com.kwad.sdk), which no public registry serves.
// The stand-in shows no ads, so only the app id and the privacy controller are kept.
package com.kwad.sdk.api;

public class SdkConfig {

    public String appId;
    public KsCustomController customController;

    public static class Builder {
        private final SdkConfig config = new SdkConfig();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder showNotification(boolean show) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder canReadMacAddress(boolean can) {
            return this;
        }

        public Builder canReadICCID(boolean can) {
            return this;
        }

        public Builder customController(KsCustomController controller) {
            config.customController = controller;
            return this;
        }

        public SdkConfig build() {
            return config;
        }
    }
}
