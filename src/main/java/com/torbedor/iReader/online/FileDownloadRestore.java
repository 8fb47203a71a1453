package com.torbedor.iReader.online;

/**
 * The restore of backed-up settings, as the older backup page names it; the work is that of
 * core.download.FileDownloadRestore.
 */
public class FileDownloadRestore extends com.torbedor.iReader.core.download.FileDownloadRestore {
}
