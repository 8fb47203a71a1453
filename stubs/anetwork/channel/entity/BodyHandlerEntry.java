// Stand-in for the Alibaba network SDK (anet/anetwork, bundled with the accs push channel), which no
// public registry serves: a parcelable that carries the body handler across processes as a binder.
// The callers' creator reads it back and sets AZk0AUnmXV.
package anetwork.channel.entity;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public class BodyHandlerEntry implements Parcelable {

    public IInterface AZk0AUnmXV;

    public BodyHandlerEntry(Parcelable.Creator<BodyHandlerEntry> creator) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongInterface(AZk0AUnmXV);
    }
}
