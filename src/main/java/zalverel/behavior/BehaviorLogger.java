package zalverel.behavior;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;

/**
 * Starts the collection of behaviour events (the reader's clicks and shows), if not started yet.
 */
public class BehaviorLogger {

    public static void init() {
        BEvent.init(APP.getAppContext());
    }
}
