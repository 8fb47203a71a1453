/*
 * Builds a chapter-based reader on top of ChapterFooterProvider. Book metadata from layoutCore is
 * copied into bookItem and saved to the database, and the chapter list is then built lazily from
 * that item. isLocked opens the book: it loads metadata, the chapter list, the read position and
 * highlights, then calls layoutCore.openPosition. After a layout change, cacheChapters walks a
 * window of following chapters. It sends a message for each chapter already stored locally and
 * requests a fee or download for each missing one, with callbacks carrying the walk forward.
 * getHighlightStore serves book resources, writing either the whole stream or a byte range.
 */
package app.chm.reader;

import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.chap.SerializedEpubChapterListXML;
import com.torbedor.iReader.tools.FILE;

import zalverel.serializedepub.DownloadManager;
import zalverel.serializedepub.OrderFeeDispatcher;
import app.payment2.AutoOrderManager;
import zalverel.server.HighlightStore;
import zalverel.server.ResourceStreamUtils;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ChapterCatalog extends ChapterFooterProvider
{
    public SerializedEpubChapterListXML chapterList;

    public ChapterCatalog(String bookPath)
    {
        super(bookPath);
    }

    @Override
    public int getBookType()
    {
        return 24;
    }

    @Override
    public boolean isMobi()
    {
        return false;
    }

    private void loadBookInfo()
    {
        // This runs only once: it is skipped when there is no layout core or when bookProperty is
        // already set, so later calls keep what the first read got.
        if (this.layoutCore == null || this.bookProperty != null)
        {
            return;
        }

        this.bookProperty = this.layoutCore.getBookProperty();
        if (this.bookProperty != null)
        {
            this.bookItem.mAuthor = this.bookProperty.getBookAuthor();
            this.bookItem.mName = this.bookProperty.getBookName();
            this.bookItem.mBookID = this.bookProperty.getBookId();
            this.bookItem.mType = this.bookProperty.getBookType();
            // The auto-order flag is copied only for the book that AutoOrderManager has marked
            // pending, and only when the flag differs. The pending id is then cleared so the copy
            // happens once. A book id of 0 never matches.
            if (this.bookItem.mBookID != 0 && this.bookItem.mBookID == AutoOrderManager.getInstance().getPendingBookId() && this.bookItem.mAutoOrder != (AutoOrderManager.getInstance().isAutoOrder() ? 1 : 0))
            {
                this.bookItem.mAutoOrder = AutoOrderManager.getInstance().isAutoOrder() ? 1 : 0;
                AutoOrderManager.getInstance().clearPendingBookId();
            }
            this.fineBook = this.bookProperty.isFineBookNotFromEbk;
            this.layoutCore.setFineBook(this.fineBook);
            // The book is saved after every field is copied, so the database holds the values just
            // read from the layout core.
            DBAdapter.getInstance().updateBook(this.bookItem);
        }
    }

    @Override
    public ArrayList<ChapterItem> getChapters(boolean isSecondaryCatalog)
    {
        // The first call loads book info and returns init(), ignoring isSecondaryCatalog. Later
        // calls ask the existing list for the requested catalog at the current page index.
        if (chapterList == null)
        {
            loadBookInfo();
            chapterList = new SerializedEpubChapterListXML(bookItem);
            return chapterList.init();
        }
        else
        {
            return chapterList.getChapters(isSecondaryCatalog, getPageIndex());
        }
    }

    @Override
    public int getChapterListVersion()
    {
        if (chapterList == null)
        {
            return 0;
        }
        // A positive server version takes priority over the local one. For example, server 0 with
        // local 3 gives 3, and server 5 gives 5. With no list yet, the result is 0.
        if (chapterList.mServerChapListVersion > 0)
        {
            return chapterList.mServerChapListVersion;
        }
        return chapterList.mLocalChapListVersion;
    }

    @Override
    public int getErrorCode()
    {
        return chapterList == null ? 0 : chapterList.mChapListPvs;
    }

    public boolean isChapterMissing(int index)
    {
        if (layoutCore == null)
            return false;
        // Without a layout core, no chapter counts as missing.
        return !layoutCore.hasCatalogChapter(index);
    }

    public boolean isCompleted()
    {
        // getChapters must have run first, because chapterList stays null until then.
        return chapterList.getIsCompleted();
    }

    @Override
    public boolean isLocked()
    {
        if ((layoutCore == null))
            return false;
        // The order matters. bookItem must be filled before the chapter list is built from it, and
        // readPosition must be set before openPosition reads it.
        loadBookInfo();
        openChapterListPvs();
        loadBookmarksAndPosition();
        loadHighlights();

        return layoutCore.openPosition(readPosition, pageTurnEnabled);
    }

    @Override
    public void onLayoutChanged(int pageIndex)
    {
        if (bookProperty == null)
            return;
        // The window starts at the chapter after pageIndex and runs preload count + 1 chapters,
        // inclusive. For example, pageIndex 4 with a preload count of 3 covers chapters 5 through
        // 8.
        int fromIndex = pageIndex + 1;
        int endIndex = DownloadManager.getInstance().getPreloadCount() + fromIndex;
        cacheChapters(bookProperty.getBookId(), fromIndex, endIndex);
    }

    public void cacheChapter(int pageIndex)
    {
        if (bookProperty == null)
            return;
        // This uses the same +1 offset as onLayoutChanged, but start and end are equal, so only
        // one chapter is requested.
        int index = pageIndex + 1;
        cacheChapters(bookProperty.getBookId(), index, index);
    }

    // Chapters already stored locally are skipped; the first missing one is requested
    // and the prefetch listener continues with the next index.
    public static void cacheChapters(int bookId, int bookIndex, int endIndex)
    {
        // A start past the end finishes the chain, and nothing more is requested.
        if (bookIndex > endIndex)
            return;

        // A stored chapter is still announced with its index before the walk moves on
        // synchronously to the next one.
        if (FILE.isExist(PATH.getSerializedEpubChapPathName(bookId, bookIndex)))
        {
            APP.sendMessage(920036, Integer.valueOf(bookIndex));
            cacheChapters(bookId, bookIndex + 1, endIndex);
            return;
        }

        // Both listeners get the same range. The prefetch listener is the one that advances the
        // walk to the next index.
        final DownloadCallback completionListener = new CompletionListener(bookId, bookIndex, endIndex);
        final DownloadCallback prefetchListener = new PrefetchListener(bookId, bookIndex, endIndex);
        OrderFeeDispatcher.getInstance().requestChapFeeWithPreCallback(bookId, bookIndex, prefetchListener, completionListener, true);
    }

    public static void requestChapterCache(int bookId, int bookIndex, int endIndex)
    {
        cacheChapters(bookId, bookIndex, endIndex);
    }

    public static class PrefetchListener implements DownloadCallback
    {
        public int bookId;
        public int chapterIndex;
        public int endChapter;

        public PrefetchListener(int bookId, int chapterIndex, int endChapter)
        {
            this.bookId = bookId;
            this.chapterIndex = chapterIndex;
            this.endChapter = endChapter;
        }

        @Override
        public void onResult(ChapterTask task, boolean success, Object param)
        {
            // The pre-increment advances this listener's own field, so the next request starts one
            // past the chapter just requested. cacheChapters ends the chain once the index passes
            // endChapter.
            requestChapterCache(bookId, ++chapterIndex, endChapter);
        }
    }

    public static class CompletionListener implements DownloadCallback
    {
        public int bookId;
        public int chapterIndex;

        public CompletionListener(int bookId, int chapterIndex, int endChapter)
        {
            this.bookId = bookId;
            this.chapterIndex = chapterIndex;
        }

        @Override
        public void onResult(ChapterTask task, boolean success, Object param)
        {
            // On success only the chapter index is sent; on failure the book id is sent as well.
            if (success == true)
            {
                APP.sendMessage(91073, Integer.valueOf(chapterIndex));
            }
            else
            {
                APP.sendMessage(90072, bookId, chapterIndex);
            }
        }
    }

    @Override
    public void onTouch(float x, float y)
    {
        // The new-chapter count is reset before the parent handles the touch.
        bookItem.mNewChapCount = 0;
        super.onTouch(x, y);
    }

    /**
     * This holds the stream most recently opened by writeResource and is replaced on every call.
     */
    public InputStream resStream;

    @Override
    public HighlightStore getHighlightStore()
    {
        // The store is created once and reused, and its methods read layoutCore at call time.
        if (null == highlightStore)
        {
            highlightStore = new HighlightStore()
            {
                @Override
                public boolean writeResource(OutputStream out, String url, int start, int end) throws IOException
                {
                    String path = null;
                    Uri uri = Uri.parse(url);
                    // The resource comes from the url's "path" query parameter. If it is missing
                    // or empty, an empty response is written and false is returned.
                    path = uri.getQueryParameter("path");

                    if (path == null || path.equals(""))
                    {
                        ResourceStreamUtils.writeEmptyResponse(out, url);
                        return false;
                    }
                    String fileName = ResourceStreamUtils.resolveFileName(path);
                    byte buff[] = new byte[1024 * 10];
                    // The finally block closes the local reference, so a later call that replaces
                    // the field does not change which stream gets closed.
                    final InputStream stream = resStream = layoutCore.createResStream(path);
                    try
                    {
                    int wholeSize = resStream.available();
                    if (start < 0)
                    {
                        // 非range下载模式，直接请求整个文件流
                        ResourceStreamUtils.writeHeader(out, resStream.available(), fileName);
                        int len;
                        while ((len = resStream.read(buff)) > 0)
                        {
                            out.write(buff, 0, len);
                        }
                        out.flush();
                        out.close();
                        return false;
                    }
                    // range下载模式
                    resStream.skip(start);
                    // The end is capped at the size measured before the skip. For example, start
                    // 100, end 5000 and size 4000 send 3900 bytes. The header, by contrast, gets
                    // the count available after the skip.
                    end = end > wholeSize ? wholeSize : end;

                    int remainLength = end - start;
                    ResourceStreamUtils.writeRangeHeader(out, remainLength, fileName, start, end, resStream.available());

                    while (remainLength > 0)
                    {
                        // Each read takes at most the buffer size or the bytes left, and the loop
                        // stops early if the stream ends.
                        int len = resStream.read(buff, 0, Math.min(buff.length, remainLength));
                        if (len <= 0)
                        {
                            break;
                        }
                        out.write(buff, 0, len);
                        remainLength -= len;
                    }
                    out.flush();
                    out.close();
                    return false;
                    }
                    finally
                    {
                        stream.close();
                    }
                }

                @Override
                public boolean isOpen()
                {
                    return layoutCore.isBookOpened();
                }

                @Override
                public boolean isRangeSupported()
                {
                    // Ranges are reported as supported, which matches the start and end handling
                    // in writeResource.
                    return true;
                }
            };
        }
        return highlightStore;
    }

    /** Reads the chapter list with the read settings applied. */
    private void openChapterListPvs()
    {
        // Read settings must be applied before the chapter list loads; the first getChapters call
        // builds the list.
        applyReadConfig();
        getChapters(false);
    }

    /** The position to open is the one the book item keeps when none was given. */
    private void loadBookmarksAndPosition()
    {
        // An empty string counts as no position, just like null.
        if (readPosition == null || readPosition.length() == 0)
        {
            readPosition = bookItem.mReadPosition;
        }
    }
}
