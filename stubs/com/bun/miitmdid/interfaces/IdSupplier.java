// Stand-in for the MSA device-id SDK (com.bun.miitmdid), which no public registry serves:
// what the SDK answers about the device ids.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
