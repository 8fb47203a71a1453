// Stand-in for the MSA device-id SDK (com.bun.miitmdid), which no public registry serves:
// an answer with no id: not supported, and an empty OAID.
package com.bun.miitmdid.pojo;

import com.bun.miitmdid.interfaces.IdSupplier;

public class IdSupplierImpl implements IdSupplier {

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public String getOAID() {
        return "";
    }
}
