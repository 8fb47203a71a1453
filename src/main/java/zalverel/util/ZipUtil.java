package zalverel.util;

import app.util2.CryptoUtil;

/**
 * Unpacks downloaded zip packs (e.g. emoticons) into a dir.
 */
public class ZipUtil {

    /** Unpacks zipPath into dir; with clean, what was in dir goes first. */
    public boolean unzip(String zipPath, String dir, boolean clean) {
        return new CryptoUtil().unzip(zipPath, dir, clean);
    }
}
