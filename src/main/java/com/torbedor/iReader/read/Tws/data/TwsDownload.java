package com.torbedor.iReader.read.Tws.data;

import com.torbedor.iReader.core.download.Download;

/**
 * A download of a read-along (text with audio) data file, built with its URL, the file to save it
 * to and a listener; the download queue runs them one after another.
 */
public class TwsDownload extends Download {

    public static class Builder {
        private String url;
        private String filePath;
        private Download.DownloadListener listener;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder listener(Download.DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public TwsDownload build() {
            TwsDownload download = new TwsDownload();
            download.init(url, filePath, 0, true);
            if (listener != null) {
                download.addDownloadListener(listener);
            }
            return download;
        }
    }
}
