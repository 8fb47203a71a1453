// Stand-in for the Honor push SDK (com.hihonor.push.sdk), which no public registry serves:
// a data message. The stand-in delivers none, and the callers read nothing from it.
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
}
