// Stand-in for the Qumeng ad SDK (com.qumeng.advlib), which no public registry serves.
// The caller only names this type as a key of its service map.
package com.qumeng.advlib.ui.banner;

public interface Banner {
}
