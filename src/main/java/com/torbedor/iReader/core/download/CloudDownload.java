package com.torbedor.iReader.core.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;

import java.util.HashMap;

import app.reader.model.BookHolder;
import app.velvalor.BookDownloadTask;

/**
 * Downloads a book of the cloud shelf to its place on the shelf: from the address the shelf
 * has for it, or else the book download of the cloud shelf.
 */
public class CloudDownload extends BookDownloadTask {

    public CloudDownload(BookHolder book) {
        String url = TextUtils.isEmpty(book.downUrl) ? URL.URL_BOOKSHELF_DOWNLOAD_BOOK + book.bookId : book.downUrl;
        HashMap<String, Object> params = new HashMap<>();
        params.put("resourceId", book.resourceId);
        params.put("resourceName", book.resourceName);
        params.put("resourceType", book.resourceType);
        params.put("resourceVersion", book.resourceVersion);
        params.put("bookSrc", book.bookSrc);
        initTask(book.bookId, url, book.getOrCreateBookPath(), 0, params);
    }
}
