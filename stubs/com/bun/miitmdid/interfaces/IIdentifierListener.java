// Stand-in for the MSA device-id SDK (com.bun.miitmdid), which no public registry serves:
// the listener that gets the ids.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier idSupplier);
}
