// Stand-in for the iQiyi ad SDK (com.mcto.sspsdk), which no public registry serves.
package com.mcto.sspsdk;

public class QySdkConfig {

    public String appId;
    public QyCustomMade customMade;
    public boolean debug;

    public static Builder newAdConfig() {
        return new Builder();
    }

    public static class Builder {
        private final QySdkConfig config = new QySdkConfig();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder qyCustomMade(QyCustomMade customMade) {
            config.customMade = customMade;
            return this;
        }

        public Builder debug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public QySdkConfig build() {
            return config;
        }
    }
}
