package util;

import app.util2.StorageUtil;

/**
 * Whether the shared storage (SD card) can be used.
 */
public class SDCardUtil {

    public static boolean hasSdcard() {
        return StorageUtil.isSdCardMounted();
    }
}
