package readersetting;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * Events of the reader's settings screen.
 */
public class ReaderSettingManager {

    public static final String EVENT_SETTING_OPENED = "reader_setting";

    /** Records that the reader's settings screen was opened. */
    public static void onSettingOpened() {
        BEvent.event(EVENT_SETTING_OPENED);
    }
}
