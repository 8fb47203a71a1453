/*
 * Contract for handing over live data as a flag plus a Bundle.
 */
package zalverel.bookshelf;

import android.os.Bundle;

public interface PolyEyesDataCallback {

    void updatePolyEyesData(boolean hasLiveData, Bundle liveData);
}
