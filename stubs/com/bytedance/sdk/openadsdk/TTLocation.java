// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which no public registry serves.
// The callers never hand out a location, so this type carries nothing.
package com.bytedance.sdk.openadsdk;

public class TTLocation {
}
