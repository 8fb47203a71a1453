// Stand-in for the Qumeng ad SDK (com.qumeng.advlib), which no public registry serves.
// Version fields that the caller fills in before the SDK starts.
package com.qumeng.advlib.common;

public class d {

    public static String c;
    public static String d_5;
}
