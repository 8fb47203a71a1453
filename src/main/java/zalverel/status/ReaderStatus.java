package zalverel.status;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;

/**
 * Whether the reader can fetch what it shows from the network right now (a connection is up).
 */
public class ReaderStatus {

    public static boolean isAvailable() {
        return Device.getNetType() != DeviceInfor.NET_TYPE_NONE;
    }
}
