// Stand-in for the iQiyi ad SDK (com.mcto.sspsdk), which no public registry serves.
// The client that would create ad objects; the callers ask it for nothing yet.
package com.mcto.sspsdk;

public interface QyClient {
}
