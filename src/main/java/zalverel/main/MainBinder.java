package zalverel.main;

import android.os.Bundle;

import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.IBinder;

/**
 * Binder of the main module (ModuleManager.MODULE_MAIN). The main module offers plugins no
 * commands of its own, so neither call handles a request.
 */
public class MainBinder implements IBinder {

    @Override
    public Bundle transact(Bundle data, Callback callback) {
        return null;
    }

    @Override
    public Object transactObject(int what, Object data, Callback callback) {
        return null;
    }
}
