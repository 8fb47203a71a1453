package zalverel.db;

import com.torbedor.iReader.task.ReadDuration;

/**
 * The reading times kept on the phone: saveReadTimeToMongo sends the ones waiting (kept from an
 * earlier run) to the server's store.
 */
public class IDBManager {

    private static final IDBManager INSTANCE = new IDBManager();

    public static IDBManager getInstance() {
        return INSTANCE;
    }

    public void saveReadTimeToMongo() {
        ReadDuration.trigUploadReadDuration();
    }
}
