package zalverel.download;

import com.torbedor.iReader.batch.model.DownloadData;

/**
 * Told by a row of the downloading list (DownloadingViewHolder): onDownloadFinish when the row or
 * its status tail is tapped, onDownloadStart when its clear button is.
 */
public interface DownloadListener {

    void onDownloadFinish(DownloadData data);

    void onDownloadStart(DownloadData data);
}
