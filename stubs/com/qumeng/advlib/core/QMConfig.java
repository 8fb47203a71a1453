// Stand-in for the Qumeng ad SDK (com.qumeng.advlib), which no public registry serves.
package com.qumeng.advlib.core;

import android.content.Context;

public class QMConfig {

    public final Context context;

    QMConfig(Context context) {
        this.context = context;
    }

    public static class Builder {
        public QMConfig build(Context context) {
            return new QMConfig(context);
        }
    }
}
