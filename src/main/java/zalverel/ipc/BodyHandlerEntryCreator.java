/*
 * Parcelable creator that rebuilds a BodyHandlerEntry from a parcel by reading a single strong
 * binder and wrapping it as a BinderHelper interface.
 */
package zalverel.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import anetwork.channel.entity.BodyHandlerEntry;

public final class BodyHandlerEntryCreator implements Parcelable.Creator<BodyHandlerEntry> {
    @Override
    public BodyHandlerEntry createFromParcel(Parcel parcel) {
        BodyHandlerEntry bodyHandlerEntry = new BodyHandlerEntry((BodyHandlerEntryCreator) null);
        // Only the binder is read, so the writing side must have put exactly one strong binder in
        // this position.
        bodyHandlerEntry.AZk0AUnmXV = zalverel.aidl.BinderHelper.Stub.asInterface(parcel.readStrongBinder());
        return bodyHandlerEntry;
    }

    @Override
    public BodyHandlerEntry[] newArray(int i) {
        return new BodyHandlerEntry[i];
    }
}
