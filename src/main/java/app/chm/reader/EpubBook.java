/*
 * EpubBook opens an epub in the layout core and serves its resources to a stream. openBook
 * registers this object as the chapter load callback, looks up an optional DRM file path and opens
 * the book, then records a cached cover image when none is set. isLocked must follow a successful
 * open: it refreshes bookProperty, copies its fields into bookItem and saves them, inserts the
 * cover and trial pages, loads highlights and opens the saved reading position. canSelectText and
 * isEpubTrail read the bookProperty that isLocked assigns, so they return false while it is null.
 */
package app.chm.reader;

import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import zalverel.drm.DrmPathHelper;
import app.util2.BitmapUtils;
import zalverel.server.HighlightStore;
import zalverel.server.ResourceStreamUtils;

public class EpubBook extends ChapterFooterProvider {
    /**
     * Holds the stream most recently created by writeResource; each call replaces it, and that
     * call closes its own stream through a local copy.
     */
    public InputStream resourceStream;
    public String tempPath;

    public EpubBook(String file){
        super(file);
    }
    /**
     * When mBookID is 0 the id is read from the file's properties and written back into bookItem.
     * Returns null if no nonzero id is found or if no DRM file exists at the path derived from the
     * id.
     */
    private String resolveBookFilePath() {
        if(bookItem.mBookID == 0) {
            Book_Property property = LayoutCore.getFileBookProperty(bookItem.mFile);
            if(property == null || property.getBookId() == 0)
                return null;
            if(property.getBookId() != 0) {
                bookItem.mBookID = property.getBookId();
            }
        }
        String fileName = DrmPathHelper.getBookDrmPath(bookItem.mBookID);
        if(FILE.isExist(fileName)) {
            return fileName;
        }else
            return null;
    }


    @Override
    public int getBookType() {
        return 5;
    }

    /**
     * True when the epub carries font files of its own (.ttf, .otf or .woff entries).
     */
    public boolean hasEmbeddedFont() {
        ZipFile zip = null;
        try {
            zip = new ZipFile(bookItem.mFile);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName().toLowerCase(Locale.US);
                if (name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".woff")) {
                    return true;
                }
            }
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignore) {
                }
            }
        }
        return false;
    }


    @Override
    public int openBook() {
        try {
            // Any failure to register the callback is logged and the book is still opened.
            layoutCore.setChapterPatchLoadCallback(this);
        }catch (Throwable t){
            LOG.e(t);
        }
        // The second argument is null for books without a DRM file.
        int layoutMode = layoutCore.openBook(bookItem.mFile, resolveBookFilePath());

        // A cover is looked for only when bookItem has no cover path; an existing file at the
        // cover path is reused without extracting again.
        if (bookItem.mCoverPath == null || "".equals(bookItem.mCoverPath)) {
            String coverPath = PATH.getCoverPathName(bookItem.mFile);
            if (!new File(coverPath).exists()) {
                // The cover is extracted to a temporary file and compressed into the final path.
                // If extraction or compression fails, mCoverPath stays empty and nothing exists at
                // coverPath, so the next openBook tries again.
                String tempCoverPath = coverPath + ".tmp";
                if (core.extractCover(bookItem.mFile, tempCoverPath)) {
                    try {
                        BitmapUtils.compressAndSaveCover(tempCoverPath, coverPath);
                        FILE.delete(tempCoverPath);
                        bookItem.mCoverPath = coverPath;
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            } else {
                bookItem.mCoverPath = coverPath;
            }
        }
        this.layoutMode = layoutMode;
        return layoutMode;
    }

    @Override
    public boolean canSelectText() {
        return bookProperty != null && bookProperty.isZYEpub();
    }

    @Override
    public boolean isMobi() {
        return bookItem.isMagazine();
    }

    @Override
    public HighlightStore getHighlightStore() {
        if(highlightStore == null){
            highlightStore = new HighlightStore() {
                @Override
                public boolean writeResource(OutputStream outputStream, String path, int start, int end) throws IOException {
                    Uri uri = Uri.parse(path);
                    String srcPath = uri.getQueryParameter("path");
                    // With no "path" query parameter an empty response is written, and the layout
                    // resource stream is not opened.
                    if(srcPath== null || srcPath.equals("")){
                        // 读取 Content
                       ResourceStreamUtils.writeEmptyResponse(outputStream, path);
                    }else{
                        // 读取数据
                        String resourcePath = ResourceStreamUtils.resolveFileName(srcPath);
                        int bufferLen = 10240;
                        byte[] buffer = new byte[bufferLen];
                        // The resource is read from the open book through layoutCore, using the
                        // raw query value rather than the resolved name.
                        resourceStream = layoutCore.createResStream(srcPath);
                        InputStream openedStream = resourceStream;
                        try {
                        int allSize = resourceStream.available();
                        // Range request example: start=100, end=5000 and allSize=3000 give
                        // end=3000 and fileSize=2900, so 100 bytes are skipped and 2900 are
                        // copied.
                        if(start >= 0){
                            long toSkip = start;
                            resourceStream.skip(toSkip);
                            end = Math.min(end, allSize);
                            int fileSize = end-start;
                            ResourceStreamUtils.writeRangeHeader(outputStream, fileSize, resourcePath, start, end, resourceStream.available());

                            while (fileSize > 0) {
                                // read no more than the requested range
                                int ret = resourceStream.read(buffer, 0, Math.min(buffer.length, fileSize));
                                // A read of zero or fewer bytes ends the copy early, even when
                                // fileSize has not reached zero.
                                if (ret <= 0) {
                                    break;
                                }
                                outputStream.write(buffer, 0, ret);
                                fileSize -= ret;
                            }
                            outputStream.flush();
                            outputStream.close();
                        }else {
                            ResourceStreamUtils.writeHeader(outputStream, resourceStream.available(), resourcePath);
                            int len = 0;
                            while ((len = resourceStream.read(buffer))>0){
                                outputStream.write(buffer,0,len);
                            }
                            outputStream.flush();
                            outputStream.close();
                        }
                        } finally {
                            // Closing openedStream rather than the field closes the stream this
                            // call opened, even if another call has replaced resourceStream in the
                            // meantime.
                            openedStream.close();
                        }
                    }
                    // Both branches return false once the response has been written.
                    return false;
                }

                @Override
                public boolean isOpen() {
                    return layoutCore.isBookOpened();
                }

                @Override
                public boolean isRangeSupported() {
                    // Reporting range support lets callers pass a start of zero or more, which
                    // selects the partial branch of writeResource.
                    return true;
                }
            };
        }
        return highlightStore;
    }

    @Override
    public boolean isEpubTrail() {
        return bookProperty != null && bookProperty.isZYEpubTrail();
    }

    @Override
    public boolean isLocked() {
        // With no layoutCore the book properties are not refreshed and nothing is inserted or
        // opened.
        if (layoutCore == null)
            return false;

        // Refreshes bookProperty from the open book and overwrites the stored metadata. It also
        // resets mNewChapCount to 0 and mBookOverStatus to 1 before saving the item through
        // DBAdapter.
        bookProperty = layoutCore.getBookProperty();
        if (bookProperty != null) {
            bookItem.mAuthor = bookProperty.getBookAuthor();
            bookItem.mName = bookProperty.getBookName();
            bookItem.mBookID = bookProperty.getBookId();
            bookItem.mType = bookProperty.getBookType();
            bookItem.mResourceId = bookProperty.getBookMagazineId();
            bookItem.mResourceType = bookProperty.getZYBookType();
            bookItem.mResourceName = bookProperty.getBookMagazineName();

            bookItem.mNewChapCount = 0;
            bookItem.mBookOverStatus = 1;
            DBAdapter.getInstance().updateBook(bookItem);
        }

        applyReadConfig();
        layoutCore.insertCover(1, PATH.getCoverDir() + "cover.xhtml");
        layoutCore.insertCover(2, PATH.getCoverDir() + "cover_vertical.xhtml");

        initRecommender();

        // bookProperty is non-null at this point because isEpubTrail returns false when it is
        // null; the download page link carries the book id.
        if (isEpubTrail())
            layoutCore.insertEpubDownload(PATH.getCoverDir() + "totalbookdown.xhtml", "iReaderEpub://book?bookid=" + bookProperty.getBookId());

        loadHighlights();
        // The open result depends on the inherited readPosition and pageTurnEnabled values, so
        // these must be set before isLocked is called.
        return layoutCore.openPosition(readPosition, pageTurnEnabled);
    }

}
