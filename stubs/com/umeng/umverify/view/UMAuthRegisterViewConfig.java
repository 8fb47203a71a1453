// Stand-in for the Umeng one-key login SDK (com.umeng.umverify), which no public registry serves:
// a custom view to place on the login page.
package com.umeng.umverify.view;

import android.view.View;

public class UMAuthRegisterViewConfig {

    public View view;
    public int rootViewId;

    public static class Builder {
        private final UMAuthRegisterViewConfig config = new UMAuthRegisterViewConfig();

        public Builder setView(View view) {
            config.view = view;
            return this;
        }

        public Builder setRootViewId(int rootViewId) {
            config.rootViewId = rootViewId;
            return this;
        }

        public UMAuthRegisterViewConfig build() {
            return config;
        }
    }
}
