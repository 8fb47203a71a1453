/*
 * Declares callbacks that accept or reject an item by its headers, report progress and open each
 * item's output stream.
 */
package zalverel.upload2;

import com.torbedor.iReader.wifi.http.FileItemHeaders;

import java.io.OutputStream;

public interface MultipartUploadListener {
    boolean acceptItem(FileItemHeaders headers);

    void onProgress(long curSize, long totalSize, int offset);

    OutputStream openOutputStream(UploadItem item) throws Exception;
}
