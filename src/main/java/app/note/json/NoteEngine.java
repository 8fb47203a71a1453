/*
 * Loads a handwritten-note book described by JSON files and renders its pages into bitmaps, doing
 * the slow work on a low-priority background HandlerThread. The public request methods post
 * messages to NoteHandler, which handles each one while holding the engine's monitor, so handled
 * messages never overlap with the synchronized loadPage and internalOpenBook. The opened book
 * lives in the volatile mBook field: internalOpenBook sets it, and the accessors read it from any
 * thread. Open results go to the bound callback, while load-all and render results go to the
 * handler passed with each request. Static helpers parse a book file and render a page without
 * needing an engine.
 */
package app.note.json;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalverel.notebitmap.NotePageBitmapUtil;

/**
 * Owns one worker thread for its whole lifetime. requestQuit ends that thread, and after that,
 * posted requests are no longer delivered.
 */
public class NoteEngine {

    /**
     * Volatile so that accessor calls on other threads see the document assigned on the worker
     * thread. It is null until an open runs, and it can be null again after an open whose load
     * failed.
     */
    public volatile NoteDocument mBook;
    public NoteHandler handler;
    /**
     * Receives the outcome of each MSG_OPEN_BOOK. MSG_QUIT clears it.
     */
    public NoteCommandHandler callback;

    /**
     * Codes of the requests that NoteHandler handles.
     */
    public static final int MSG_LOAD_ALL_PAGES = 0x1500;
    public static final int MSG_RENDER_PAGE = 0x1501;

    public static final int MSG_QUIT = 0x1000;
    public static final int MSG_OPEN_BOOK = 0x1007;

    /**
     * Values returned by internalOpenBook, also passed as the argument of the open callback.
     */
    public static final int RESULT_OK = 0x1001;
    public static final int RESULT_NO_BOOK = 0x1002;
    public static final int RESULT_UNSUPPORTED_VERSION = 0x1003;

    /**
     * Bundle keys a render request uses to carry the page and the integer scale divisor.
     */
    public static final String PARAM_NOTE_PAGE = "param_note_page";
    public static final String PARAM_SCALE = "param_scale";

    /**
     * Starts the worker at priority NORM_PRIORITY - 4 (5 - 4 = 1, Java's lowest), so it is
     * scheduled below normal threads. The handler is bound to that thread's looper, so every
     * handleMessage runs on it.
     */
    public NoteEngine()
    {
        HandlerThread thread = new HandlerThread(THREAD_NAME);
        thread.setPriority(Thread.NORM_PRIORITY - 4);
        thread.start();
        handler = new NoteHandler(thread.getLooper());
    }

    /**
     * Keeps at most one quit queued: a second call while MSG_QUIT is still pending does nothing.
     */
    public void requestQuit()
    {
        if (handler != null && !handler.hasMessages(MSG_QUIT))
        {
            handler.sendEmptyMessage(MSG_QUIT);
        }
    }

    public String getBookName()
    {
        // Returns the header id, not the file name, and yields null before a book is open.
        return mBook == null ? null : mBook.getHeader().id;
    }

    public String getCurrentPagePath()
    {
        // Resolves the document's file name against the book's base path.
        return mBook == null ? null : mBook.resolvePath(mBook.getFileName());
    }

    public int pageIndexOf(String pageName)
    {
        // Returns -1 when no book is open.
        return mBook == null ? -1 : mBook.indexOfPage(pageName);
    }

    public int getPageCount()
    {
        // Returns 0 when no book is open. MSG_LOAD_ALL_PAGES uses this value as the upper bound of
        // its 1-based loop.
        return mBook == null ? 0 : mBook.getPageCount();
    }

    /**
     * 异步方法
     *
     * @param cmdCallback 按次序返回
     */
    public void requestAllPages(NoteCommandHandler cmdCallback)
    {
        // The callback travels in msg.obj and gets a single dispatch with the list of pages that
        // parsed, in index order. Pages that fail are left out rather than stored as null.
        handler.sendMessage(handler.obtainMessage(MSG_LOAD_ALL_PAGES, cmdCallback));
    }

    public NoteBookInfo getNoteInfo()
    {
        // Returns null before a book is open, or when the header lists no pages.
        return mBook == null ? null : toNoteInfo(mBook.getHeader());
    }

    /**
     * Reads the JSON file for pageIndex, parses it, and stamps the page with its relative path and
     * index. An index with no path yields null, and any failure such as a missing file or bad JSON
     * is logged and also yields null. It is synchronized on the engine, the monitor NoteHandler
     * already holds, so calling it from there reenters without blocking.
     */
    private synchronized NotePage loadPage(int pageIndex)
    {
        NotePage page = null;
        try
        {
            if (mBook != null)
            {
                String path = mBook.getPage(pageIndex);
                if (!TextUtils.isEmpty(path))
                {
                    String pageString = FILE.read(mBook.resolvePath(path));
                    JSONObject summary = new JSONObject(pageString);
                    page = NoteJsonConverter.pageFromJson(summary);
                    // mPageName keeps the unresolved relative path and mPageNum the requested
                    // index. MSG_RENDER_PAGE later uses mPageNum to find the page again.
                    page.mPageName = path;
                    page.mPageNum = pageIndex;
                }
            }
        }
        catch (Exception e)
        {
            LOG.e(e);
            page = null;
        }
        return page;
    }

    /**
     * These static wrappers expose the engine's private routines and fields. NoteHandler reaches
     * the renderer, the book and the callback setter through them.
     */
    public static int openBook(NoteEngine engine, String filePath)
    {
        return engine.internalOpenBook(filePath);
    }

    public static Bitmap renderPageBitmap(NoteEngine engine, int pageIndex, float scale)
    {
        return engine.internal_renderPage(pageIndex, scale);
    }

    public static NoteCommandHandler getCallback(NoteEngine engine)
    {
        return engine.callback;
    }

    /**
     * Returns the value just set, so it can be used inline.
     */
    public static NoteCommandHandler setCallback(NoteEngine engine, NoteCommandHandler callback)
    {
        engine.callback = callback;
        return callback;
    }

    public static NotePage loadPageOf(NoteEngine engine, int pageIndex)
    {
        return engine.loadPage(pageIndex);
    }

    public static NoteDocument getBook(NoteEngine engine)
    {
        return engine.mBook;
    }

    /**
     * scale here is an integer divisor, not a factor: 2 renders at half size.
     */
    public void requestRender(NotePage page, int scale, NoteCommandHandler commandHandler)
    {
        requestRenderDelayed(page, scale, commandHandler, 0L);
    }

    public void requestRenderDelayed(NotePage page, int scale, NoteCommandHandler commandHandler, long delay)
    {
        // The result handler goes in msg.obj, and the page and divisor go in the data Bundle. The
        // page must therefore be Parcelable.
        Message message = handler.obtainMessage(MSG_RENDER_PAGE, commandHandler);
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_NOTE_PAGE, page);
        bundle.putInt(PARAM_SCALE, scale);
        message.setData(bundle);
        // delay is in milliseconds. Each call queues a new message and does not replace an earlier
        // pending render.
        handler.sendMessageDelayed(message, delay);
    }

    /**
     * Draws one page into a pooled RGB_565 bitmap whose size is the page size times scale. The
     * layers are the background image or color, then each positioned picture, then the content
     * image. Any exception is logged and returns null.
     */
    private Bitmap internal_renderPage(int pageIndex, float scale)
    {
        if (mBook == null)
            return null;

        try
        {
            String path = mBook.getPage(pageIndex);
            if (TextUtils.isEmpty(path))
                return null;

            String pageString = FILE.read(mBook.resolvePath(path));
            JSONObject summary = new JSONObject(pageString);
            NotePage page = NoteJsonConverter.pageFromJson(summary);
            // The color and background image come from the book's per-page entries, looked up by
            // the page's relative path.
            page.setBGColor(mBook.getBgColor(path));
            String bgPath = mBook.getBgImage(path);
            // A missing or undecodable image leaves no background, so the color fill is used
            // instead.
            Bitmap bg = TextUtils.isEmpty(bgPath) ? null : BitmapFactory.decodeFile(mBook.resolvePath(bgPath));
            if (bg != null)
            {
                NotePage.PicInfo bgInfo = new NotePage.PicInfo();
                bgInfo.resName = bgPath;
                bgInfo.bitmap = bg;
                page.setBackground(bgInfo);
            }

            // Truncated toward zero. For example, a 1404 x 1872 page at scale 0.5 gives a 702 x
            // 936 output.
            int width = (int) ((page.getWidth()) * scale);
            int height = (int) ((page.getHeight()) * scale);
            Bitmap bitmap = BitmapPool.obtain(width, height, Bitmap.Config.RGB_565, false);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Canvas recycleBufferCanvas = new Canvas(bitmap);
            // Wipes every pixel of the obtained bitmap before any layer is drawn.
            recycleBufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Both are created only when a layer needs them, then reused by the picture and
            // content steps.
            RectF rect = null;
            Matrix matrix = null;

            NotePage.PicInfo backgroundBitmap = page.getBackground();
            // Without a decoded background image, the whole output is filled with the page color.
            if (backgroundBitmap == null || backgroundBitmap.bitmap == null)
            {
                recycleBufferCanvas.drawColor(page.getBGColor());
            }
            else
            {
                rect = new RectF();
                rect.set(0, 0, width, height);
                // A null source rect stretches the whole image over the full output, ignoring its
                // aspect ratio.
                recycleBufferCanvas.drawBitmap(backgroundBitmap.bitmap, null, rect, paint);
                // The image is needed only for this one draw, so it is recycled at once and its
                // reference cleared.
                backgroundBitmap.bitmap.recycle();
                backgroundBitmap.bitmap = null;
            }

            List<NotePage.PicInfo> pics = page.getPics();

            if (pics != null && pics.size() > 0)
            {
                matrix = new Matrix();
                if (rect == null)
                {
                    rect = new RectF();
                }

                // An explicit Iterator is used because entries are removed during the walk.
                // Removing from a list such as ArrayList inside a for-each would throw
                // ConcurrentModificationException.
                for (Iterator<NotePage.PicInfo> itr = pics.iterator(); itr.hasNext(); )
                {
                    NotePage.PicInfo pic = itr.next();
                    String picPath = mBook.resolvePath(pic.resName);
                    if (!FILE.isExist(picPath))
                    {
                        // drop pictures whose file is gone, together with their resource entry
                        itr.remove();
                        // The entry is removed by the picture's md5. resources can be null, for
                        // example when the book had no resource file.
                        if  (mBook.resources != null)
                        {
                            mBook.resources.remove(pic.md5);
                        }
                        continue;
                    }
                    pic.bitmap = BitmapFactory.decodeFile(picPath);
                    // A file that exists but fails to decode is skipped, yet it stays in the list.
                    if (pic.bitmap == null)
                    {
                        continue;
                    }
                    // Only 90 and -90 get special handling below; any other result is drawn
                    // unrotated.
                    int degree = NotePageBitmapUtil.computeRotation(pic.picOri, 0);
                    // Called before the picture's bounds are read, so the bounds used next reflect
                    // whatever it does for this page size.
                    NotePage.convertPicCoord(page.getWidth(), page.getHeight(), pic, 0);
                    rect.set(pic.left * scale, pic.top * scale, pic.right * scale, pic.bottom * scale);
                    // One uniform factor is taken from the bitmap's height. Unrotated, it is the
                    // slot height over the bitmap height. Rotated, it is the slot width over the
                    // bitmap height, because a quarter turn lays the bitmap's height along x.
                    // Example: a 400 px tall bitmap in a 200 px tall slot at 0 degrees gives 0.5.
                    float rawScale = 0 == degree ? rect.height() / pic.bitmap.getHeight() : rect.width() / pic.bitmap.getHeight();
                    if (90 == degree)
                    {
                        // Rotating 90 degrees about the origin maps x to -y, which puts the image
                        // at x from -height to 0. Shifting right by the height brings it back to
                        // start at x = 0.
                        matrix.setRotate(degree);
                        matrix.postTranslate(pic.bitmap.getHeight(), 0);
                    }
                    else if (-90 == degree)
                    {
                        // Rotating -90 degrees maps y to -x, which puts the image at y from -width
                        // to 0. Shifting down by the width brings it back to y = 0.
                        matrix.setRotate(degree);
                        matrix.postTranslate(0, pic.bitmap.getWidth());
                    }
                    else
                    {
                        // The matrix is shared across iterations, so reset also clears a rotation
                        // left by an earlier picture.
                        matrix.reset();
                    }
                    // Scaling comes after the rotation, so the turned image is sized in its final
                    // orientation; it is then moved to the slot's top-left corner.
                    matrix.postScale(rawScale, rawScale);
                    matrix.postTranslate(rect.left, rect.top);
                    recycleBufferCanvas.drawBitmap(pic.bitmap, matrix, paint);
                    // Each picture is recycled before the next one is decoded, so only one decoded
                    // picture is held at a time.
                    pic.bitmap.recycle();
                    pic.bitmap = null;
                }
            }

            // The content layer is drawn last, over the background and the pictures.
            NotePage.PicInfo content = page.getContent();
            if (content != null)
            {
                String contentPicPath = mBook.resolvePath(content.resName);
                if (FILE.isExist(contentPicPath))
                {
                    content.bitmap = NotePageBitmapUtil.decodeBitmap(contentPicPath);
                }

                if (content.bitmap != null)
                {
                    if (matrix == null)
                    {
                        matrix = new Matrix();
                    }

                    // Computes into the shared matrix the transform that places content in the
                    // width x height output.
                    NotePageBitmapUtil.fitBitmapToMatrix(content, width, height, 0, matrix);

                    recycleBufferCanvas.drawBitmap(content.bitmap, matrix, paint);
                    // Returned to BitmapPool instead of being recycled directly, unlike the
                    // picture bitmaps.
                    BitmapPool.recycle(content.bitmap);
                }
            }
            return bitmap;
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        return null;
    }

    /**
     * Replaces mBook with whatever loadNoteBook returns, whatever the outcome. After
     * RESULT_NO_BOOK, mBook is null or has no header. After RESULT_UNSUPPORTED_VERSION, the book
     * stays assigned. Versions up to 2 give RESULT_OK, and 3 or more give
     * RESULT_UNSUPPORTED_VERSION.
     */
    private synchronized int internalOpenBook(String filePath)
    {
        int result = RESULT_OK;
        mBook = loadNoteBook(filePath);
        if (mBook == null || mBook.getHeader() == null)
        {
            result = RESULT_NO_BOOK;
        }
        else if (mBook.getHeader().version > 2)
        {
            result = RESULT_UNSUPPORTED_VERSION;
        }
        return result;
    }

    /**
     * 异步方法，需要通过callback对象通知调用者结果
     */
    public void requestOpen(String filePath)
    {
        // filePath travels in msg.obj. The outcome goes to the bound callback, not to a
        // per-request handler, so the callback must be bound before this message is handled for
        // the result to be delivered.
        handler.sendMessage(handler.obtainMessage(MSG_OPEN_BOOK, filePath));
    }

    /**
     * Reads only the header of a book file and does not open it in any engine. noteName is set
     * from the file name. A null path, an empty file or any read or parse failure returns null,
     * and so does a header with no pages, through toNoteInfo.
     */
    public static NoteBookInfo loadNoteInfo(String pathName)
    {
        if (pathName == null)
        {
            return null;
        }

        NoteBookInfo noteInfo = null;
        try
        {
            String noteString = FILE.read(pathName);
            if (!TextUtils.isEmpty(noteString))
            {
                JSONObject summary = new JSONObject(noteString);
                NoteDocument.NoteHeader header = NoteJsonConverter.headerFromJson(summary);
                header.noteName = FILE.getNameFix(pathName);
                noteInfo = toNoteInfo(header);
            }
        }
        catch (Exception e)
        {
            LOG.e(e);
        }

        return noteInfo;
    }

    /**
     * Builds a NoteDocument from the book file, resolving relative paths against that file's
     * directory. The header must list at least one page, or null is returned. The resource,
     * background and theme files are optional: each is read only when its path is set and the file
     * exists; otherwise the header field is nulled. A JSON error in the resource or background
     * file, or any exception from readNoteInfo, is logged without failing the load.
     */
    public static NoteDocument loadNoteBook(String pathName)
    {
        NoteDocument noteBook = null;
        if (TextUtils.isEmpty(pathName))
        {
            return noteBook;
        }

        try
        {
            noteBook = new NoteDocument();
            // Set before any resolvePath call, because every optional file below is resolved
            // relative to it.
            noteBook.basePath = FILE.getDirName(pathName);

            String noteString = FILE.read(pathName);
            if (!TextUtils.isEmpty(noteString))
            {
                JSONObject summary = new JSONObject(noteString);
                NoteDocument.NoteHeader header = NoteJsonConverter.headerFromJson(summary);
                if (header != null && header.pages != null && header.pages.size() >= 1)
                {
                    header.noteName = FILE.getNameFix(pathName);
                    noteBook.setHeader(header);
                }
                else
                {
                    return null;
                }

                if (!TextUtils.isEmpty(header.resPath) && FILE.isExist(noteBook.resolvePath(header.resPath)))
                {
                    String resString = FILE.read(noteBook.resolvePath(header.resPath));
                    if (!TextUtils.isEmpty(resString))
                    {
                        try
                        {
                            JSONArray resArray = new JSONArray(resString);
                            noteBook.resources = NoteJsonConverter.resourcesFromJson(resArray);
                        }
                        catch (JSONException e)
                        {
                            LOG.e(e);
                        }
                    }
                }
                else
                {
                    // Nulled so that the header keeps only optional paths whose files exist.
                    header.resPath = null;
                }

                if (!TextUtils.isEmpty(header.bgPath) && FILE.isExist(noteBook.resolvePath(header.bgPath)))
                {
                    String bgString = FILE.read(noteBook.resolvePath(header.bgPath));
                    if (!TextUtils.isEmpty(bgString))
                    {
                        try
                        {
                            JSONObject bgObject = new JSONObject(bgString);
                            noteBook.background = NoteJsonConverter.backgroundFromJson(bgObject);
                        }
                        catch (JSONException e)
                        {
                            LOG.e(e);
                        }
                    }
                }
                else
                {
                    header.bgPath = null;
                }

                if (!TextUtils.isEmpty(header.theme) && FILE.isExist(noteBook.resolvePath(header.theme)))
                {
                    String threadPath = noteBook.resolvePath(header.theme);
                    if (!TextUtils.isEmpty(threadPath))
                    {
                        try
                        {
                            noteBook.info = NoteJsonConverter.readNoteInfo(threadPath);
                        }
                        catch (Exception e)
                        {
                            LOG.e(e);
                        }
                    }
                }
                else
                {
                    header.theme = null;
                }
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            LOG.e(e);
            return null;
        }
        return noteBook;
    }

    /**
     * Copies the header fields and counts the pages. A header with no pages yields null, the same
     * rule loadNoteBook applies.
     */
    public static NoteBookInfo toNoteInfo(NoteDocument.NoteHeader header)
    {
        if (header == null || header.pages == null || header.pages.size() < 1)
            return null;

        NoteBookInfo info = new NoteBookInfo();
        info.author = header.author;
        info.id = header.id;
        info.creTime = header.creTime;
        info.creator = header.creator;
        info.lmTime = header.lmTime;
        info.version = header.version;
        info.noteName = header.noteName;
        info.pageCount = header.pages.size();
        return info;
    }

    /**
     * Performs the same layered render as the engine's private renderer, for a NoteDocument that
     * need not be opened in an engine. Here every listed picture is decoded without an existence
     * check, and nothing is removed from the list or from the book's resources. Any exception is
     * logged and returns null.
     */
    public static Bitmap renderBookPage(NoteDocument noteBook, int pageIndex, float scale)
    {
        if (noteBook == null)
            return null;

        try
        {
            String path = noteBook.getPage(pageIndex);
            if (TextUtils.isEmpty(path))
                return null;

            String pageString = FILE.read(noteBook.resolvePath(path));
            JSONObject summary = new JSONObject(pageString);
            NotePage page = NoteJsonConverter.pageFromJson(summary);
            page.setBGColor(noteBook.getBgColor(path));
            String bgPath = noteBook.getBgImage(path);
            Bitmap bg = TextUtils.isEmpty(bgPath) ? null : BitmapFactory.decodeFile(noteBook.resolvePath(bgPath));
            if (bg != null)
            {
                NotePage.PicInfo bgInfo = new NotePage.PicInfo();
                bgInfo.resName = bgPath;
                bgInfo.bitmap = bg;
                page.setBackground(bgInfo);
            }

            int width = (int) ((page.getWidth()) * scale);
            int height = (int) ((page.getHeight()) * scale);
            Bitmap bitmap = BitmapPool.obtain(width, height, Bitmap.Config.RGB_565, false);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Canvas recycleBufferCanvas = new Canvas(bitmap);
            recycleBufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            RectF rect = null;
            Matrix matrix = null;

            NotePage.PicInfo backgroundBitmap = page.getBackground();
            if (backgroundBitmap == null || backgroundBitmap.bitmap == null)
            {
                recycleBufferCanvas.drawColor(page.getBGColor());
            }
            else
            {
                rect = new RectF();
                rect.set(0, 0, width, height);
                recycleBufferCanvas.drawBitmap(backgroundBitmap.bitmap, null, rect, paint);
                backgroundBitmap.bitmap.recycle();
                backgroundBitmap.bitmap = null;
            }

            List<NotePage.PicInfo> pics = page.getPics();

            if (pics != null && pics.size() > 0)
            {
                matrix = new Matrix();
                if (rect == null)
                {
                    rect = new RectF();
                }

                for (NotePage.PicInfo pic : pics)
                {
                    pic.bitmap = BitmapFactory.decodeFile(noteBook.resolvePath(pic.resName));
                    if (pic.bitmap == null)
                    {
                        continue;
                    }
                    int degree = NotePageBitmapUtil.computeRotation(pic.picOri, 0);
                    NotePage.convertPicCoord(page.getWidth(), page.getHeight(), pic, 0);
                    rect.set(pic.left * scale, pic.top * scale, pic.right * scale, pic.bottom * scale);
                    float rawScale = 0 == degree ? rect.height() / pic.bitmap.getHeight() : rect.width() / pic.bitmap.getHeight();
                    if (90 == degree)
                    {
                        matrix.setRotate(degree);
                        matrix.postTranslate(pic.bitmap.getHeight(), 0);
                    }
                    else if (-90 == degree)
                    {
                        matrix.setRotate(degree);
                        matrix.postTranslate(0, pic.bitmap.getWidth());
                    }
                    else
                    {
                        matrix.reset();
                    }
                    matrix.postScale(rawScale, rawScale);
                    matrix.postTranslate(rect.left, rect.top);
                    recycleBufferCanvas.drawBitmap(pic.bitmap, matrix, paint);
                    pic.bitmap.recycle();
                    pic.bitmap = null;
                }
            }

            NotePage.PicInfo content = page.getContent();
            if (content != null)
            {
                // Decoded without first checking that the file exists.
                content.bitmap = NotePageBitmapUtil.decodeBitmap(noteBook.resolvePath(content.resName));

                if (content.bitmap != null)
                {
                    if (matrix == null)
                    {
                        matrix = new Matrix();
                    }

                    NotePageBitmapUtil.fitBitmapToMatrix(content, width, height, 0, matrix);

                    recycleBufferCanvas.drawBitmap(content.bitmap, matrix, paint);
                    BitmapPool.recycle(content.bitmap);
                }
            }
            return bitmap;
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        return null;
    }

    /**
     * Has the same effect as setCallback. The callback receives open results and is cleared when
     * the engine quits.
     */
    public void bindCallback(NoteCommandHandler callback)
    {
        this.callback = callback;
    }


    public static final String THREAD_NAME = "NoteEngineThread";

    /**
     * NoteHandler has no case for these codes, so sending one does nothing.
     */
    public static final int MSG_RESERVED_4100 = 0x1004;
    public static final int MSG_RESERVED_4101 = 0x1005;
    public static final int MSG_RESERVED_4102 = 0x1006;
    public static final int MSG_RESERVED_4104 = 0x1008;
    public static final int MSG_RESERVED_4105 = 0x1009;
    public static final int MSG_RESERVED_4112 = 0x1010;
    public static final int MSG_RESERVED_4113 = 0x1011;


    /**
     * Runs on the worker thread and holds the engine's monitor while handling each message. This
     * excludes concurrent calls to the synchronized loadPage and internalOpenBook from other
     * threads.
     */
    public class NoteHandler extends Handler
    {
        public NoteHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            synchronized (NoteEngine.this)
            {
                switch (msg.what)
                {
                    case MSG_OPEN_BOOK:
                    {
                        String filePath = (String) msg.obj;
                        int result = internalOpenBook(filePath);
                        if (callback != null)
                        {
                            // 1048579: open succeeded, 1048580: open failed
                            callback.dispatch((result == RESULT_OK) ? 1048579 : 1048580, result);
                        }
                    }
                    break;

                    case MSG_LOAD_ALL_PAGES:
                    {
                        List<NotePage> pages = new ArrayList<>();
                        // getPageCount is re-read on every pass. The loop covers indices 1 through
                        // the page count, so with no book open it does not run at all.
                        for (int i = 1; i <= getPageCount(); ++i)
                        {
                            NotePage page = loadPage(i);
                            if (page != null)
                            {
                                pages.add(page);
                            }
                        }

                        // This local shadows the engine's handler field. It is the per-request
                        // callback taken from msg.obj.
                        NoteCommandHandler handler = (NoteCommandHandler) msg.obj;
                        if (handler != null)
                        {
                            // Dispatched even when the list is empty, for example when no book is
                            // open.
                            handler.dispatch(1048832, pages);
                        }
                    }
                    break;

                    case MSG_RENDER_PAGE:
                    {
                        Bundle bundle = msg.getData();

                        NoteCommandHandler handler = (NoteCommandHandler) msg.obj;
                        // 1048834: render failed, 1048833: render succeeded
                        int result = 1048834;
                        NotePage page = null;
                        if (bundle != null)
                        {
                            page = bundle.getParcelable(PARAM_NOTE_PAGE);
                            // The divisor defaults to 1 when it is missing, and scale is its
                            // reciprocal, so a divisor of 2 gives 0.5.
                            int divisor = bundle.getInt(PARAM_SCALE, 1);
                            float scale = (float) 1 / divisor;
                            // Only page numbers from 1 through getPageCount() are rendered. Any
                            // other page is passed back unchanged with the failure result.
                            if (page != null && page.mPageNum > 0 && page.mPageNum <= getPageCount())
                            {
                                // A PNG cached under the book's base path, keyed by page number
                                // (with "_" and the divisor when it is not 1), is used first. The
                                // page is rendered and saved only when that cache misses.
                                String cacheKey = divisor == 1 ? String.valueOf(page.mPageNum) : page.mPageNum + "_" + divisor;
                                // For example, page 3 with divisor 2 uses the key "3_2", and with
                                // divisor 1 simply "3".
                                Bitmap bitmap = NotePageBitmapUtil.loadPageBitmap(NoteEngine.getBook(NoteEngine.this).basePath, cacheKey);
                                if (bitmap == null)
                                {
                                    bitmap = NoteEngine.renderPageBitmap(NoteEngine.this, page.mPageNum, scale);
                                    if (bitmap != null)
                                    {
                                        // Only a freshly rendered bitmap is written, so the next
                                        // request with the same key reads it from disk.
                                        NotePageBitmapUtil.savePng(bitmap, NotePageBitmapUtil.getPageBitmapPath(NoteEngine.getBook(NoteEngine.this).basePath, cacheKey));
                                    }
                                }
                                if (bitmap != null)
                                {
                                    NotePage.PicInfo bg = new NotePage.PicInfo();
                                    bg.bitmap = bitmap;
                                    // The bitmap is handed back as the page's background PicInfo,
                                    // with no resource name.
                                    page.setBackground(bg);
                                    result = 1048833;
                                }
                            }
                        }
                        if (handler != null)
                        {
                            // Always dispatched when a handler was given, with page null if the
                            // bundle was missing.
                            handler.dispatch(result, page);
                        }
                    }
                    break;

                    case MSG_QUIT:
                    {
                        // Clears the pool, drops this handler's pending messages and callbacks,
                        // and unbinds the open callback before the looper stops.
                        BitmapPool.clear();
                        removeCallbacksAndMessages(null);
                        NoteEngine.setCallback(NoteEngine.this, null);
                        // quitSafely exists only from API 18 (JELLY_BEAN_MR2). It lets messages
                        // already due finish, whereas quit drops every one still queued.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        {
                            getLooper().quitSafely();
                        }
                        else
                        {
                            getLooper().quit();
                        }
                    }
                    break;
                }
            }
        }
    }
}
