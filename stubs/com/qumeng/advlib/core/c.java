// Stand-in for the Qumeng ad SDK (com.qumeng.advlib), which no public registry serves.
// The caller only names this interface as a key of its service map.
package com.qumeng.advlib.core;

public interface c {
}
