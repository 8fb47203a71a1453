/*
 * Stand-in for the native reading core (the Java side of the layout engine, whose library cannot
 * be had here). It keeps one plain-text book: it reads the file the reader hands it (UTF-8 or
 * UTF-16 by their marks, UTF-8 when the bytes decode as such, GBK otherwise), splits the text
 * into chapters at heading lines ("第…章", "Chapter …") and each chapter into pages by the view
 * size, font size and spacing the reader sets, draws the current page's text onto the reader's
 * view, and tells the reader of the open, of the page division and of each page and chapter
 * change through its event callback and its messages. A long press selects the paragraph under
 * the finger for the reader's selection menu; the highlights made of it are underlined. What the
 * engine did beyond plain text (EPUB and its catalogs, ads, fee pages, read-along, DRM) answers
 * as for a book without it.
 * The text is drawn in the font of the family the reader sets, as the app's FontManager finds it.
 * A position is written "chapter,block,offset" (the offset counts characters in the chapter).
 * An online book (type 10; the server's real format is the native core's own) is kept in this
 * core's plain UTF-8 form: its file starts with the line "#online-book ID", then the chapter count
 * and one title a line; each chapter the reader adds is appended as its chapter file holds it, the
 * line "#chapter N" (N from 0) and the chapter's text. A chapter not yet added is missing: going
 * to it asks the reader for it (message 90009, the book id and the chapter) and the core goes
 * there once the reader has added it.
 */
package com.torbedor.iReader.JNI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Message;
import android.os.SystemClock;

import com.torbedor.iReader.JNI.controler.MainView;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.engine.JNITwsContent;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIAdItemCallback;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIChapterTWSDataCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;

import app.core.FontManager;
import zalverel.pinyin.PinyinConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class core {

    // Reader messages the core posts (the reader's handleMessage switches on them).
    public static final int MSG_PAGE_INDEX_CHANGED = 90012;
    public static final int MSG_CHAPTER_CHANGED = 90034;
    public static final int MSG_READ_END = 90035;
    public static final int MSG_PAGE_TURNED = 90037;
    public static final int MSG_NEED_DOWN_CHAP = 90009;

    // Book type of a plain text book.
    public static final int BOOK_TYPE_TXT = 1;
    public static final int BOOK_TYPE_ONLINE = 10;
    private static final String ONLINE_BOOK = "#online-book ";
    private static final String ONLINE_CHAP = "#chapter ";

    // Error codes of getOpenError.
    public static final int ERROR_FILE_NOT_FOUND = 1;
    public static final int ERROR_FILE_READ = 2;
    public static final int ERROR_POSITION = 3;

    // Motion actions and key actions as the reader passes them (Android's values).
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int KEY_ACTION_DOWN = 0;
    public static final int KEYCODE_VOLUME_UP = 24;
    public static final int KEYCODE_VOLUME_DOWN = 25;
    public static final int KEYCODE_DPAD_UP = 19;
    public static final int KEYCODE_DPAD_DOWN = 20;
    public static final int KEYCODE_DPAD_LEFT = 21;
    public static final int KEYCODE_DPAD_RIGHT = 22;

    /** A heading line that starts a chapter. */
    private static final Pattern CHAPTER_TITLE = Pattern.compile(
            "^[ \\t\\u3000]*(第[0-9０-９零〇一二三四五六七八九十百千万两]+[章回节卷集部篇].{0,30}"
                    + "|(Chapter|CHAPTER)\\s+[0-9IVXLC]+.{0,40})[ \\t\\u3000]*$",
            Pattern.MULTILINE);
    /** Text without headings is cut into chapters of about this many characters. */
    private static final int CHAPTER_CHUNK = 20000;

    // Values the reader may set before a book is open.
    private static String sInfoTime = "";
    private static float sInfoPower = 1f;
    private static String sDictPath;
    private static long sTimeBase;
    private static long sTimeSetAt;

    /** The book being read, one chapter each. */
    public static class Chapter {
        public String title;
        public String text;
        /** Offset of the chapter's first character in the whole book. */
        public int bookOffset;
        /** First character of each page, set once the chapter is divided. */
        public int[] pageStarts;
        /** A chapter of an online book not added yet. */
        public boolean missing;
    }

    /** What getBookInfo tells of the open book. */
    public static class BookInfo {
        public int mBookType;
        public int mBookID;
        public String mTitle;
    }

    public boolean mIsAutoScrolling;

    protected JNIEventCallback mEventCallback;
    protected JNITokenLoader mTokenLoader;
    protected JNIChapterGraphKeywordCallback mGraphKeywordCallback;
    protected JNIAdItemCallback mAdItemCallback;
    protected JNIChapterPatchLoadCallback mChapterPatchLoadCallback;
    protected JNIChapterTWSDataCallback mChapterTWSDataCallback;
    protected HighLighter mCoreDrawCallback;
    protected MainView mMainView;

    protected String mBookPath;
    protected BookInfo mBookInfo;
    protected Book_Property mBookProperty;
    protected final List<Chapter> mChapters = new ArrayList<Chapter>();
    protected boolean mOpened;
    protected ZLError mOpenError;
    protected ZLError mLastError;
    protected int mChapIndex;
    protected int mPageIndex;
    /** First character of the current page; kept while the pages are not divided. */
    protected int mAnchorOffset;
    protected boolean mDivideFinished;

    // Selection made by the highlight calls: characters [mSelStart, mSelEnd) of the chapter.
    protected int mSelStart = -1;
    protected int mSelEnd = -1;
    protected String mTTSMark;
    /** Stored highlights, underlined in the font colour: id to chapter, first and end character. */
    protected final java.util.Map<Long, int[]> mHighlightItems = new java.util.LinkedHashMap<Long, int[]>();

    // Layout set by the reader.
    protected int mWidth;
    protected int mHeight;
    protected int mMarginLeft;
    protected int mMarginTop;
    protected int mMarginRight;
    protected int mMarginBottom;
    protected int mPaddingLeft;
    protected int mPaddingTop;
    protected int mPaddingRight;
    protected int mPaddingBottom;
    protected int mInfobarTopHeight;
    protected int mInfobarHeight;
    protected float mFontSize = 40f;
    protected float mDefFontSize = 40f;
    protected float mInfobarFontSize = 24f;
    protected float mLineSpacePer = 0.3f;
    protected float mSectSpacePer = 0.5f;
    protected int mFontColor = Color.BLACK;
    protected int mBgColor = Color.WHITE;
    protected String mBgImgPath;
    protected String mFontFamily;
    protected int mEffectMode;
    protected int mScrollMode;
    protected int mScrollSpeed;
    protected boolean mVerticalLayout;
    protected int mLanguageMode;
    protected boolean mFineBook;
    protected boolean mUseSystemFont = true;
    protected String mInfoTime = sInfoTime;
    protected float mInfoPower = sInfoPower;
    protected boolean mCatalogCompleted;
    protected int mNetMaxChapterIndex;
    /** The missing chapter asked of the reader, to go to once it is added; -1 for none. */
    protected int mPendingChap = -1;

    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ---- static helpers ----

    public static String createPosition(int chapIndex, int offset, boolean atEnd) {
        if (chapIndex < 0) {
            return null;
        }
        return chapIndex + ",0," + (offset < 0 ? 0 : offset) + (atEnd ? ",1" : "");
    }

    public static int getPositionChapIndex(String position) {
        int[] parts = parsePosition(position);
        return parts == null ? 0 : parts[0];
    }

    /** Chapter and offset of a position, or null when it is not one. */
    public static int[] parsePosition(String position) {
        if (position == null) {
            return null;
        }
        String[] parts = position.trim().split(",");
        if (parts.length < 3) {
            return null;
        }
        try {
            return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[2].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int comparePosition(String position1, String position2) {
        int[] p1 = parsePosition(position1);
        int[] p2 = parsePosition(position2);
        if (p1 == null || p2 == null) {
            return p1 == null ? (p2 == null ? 0 : -1) : 1;
        }
        if (p1[0] != p2[0]) {
            return p1[0] < p2[0] ? -1 : 1;
        }
        return p1[1] < p2[1] ? -1 : (p1[1] == p2[1] ? 0 : 1);
    }

    /** Mode 1 turns simplified characters to traditional; this core has no table, so text stays. */
    public static String convertStrFanJian(String str, int mode) {
        return str;
    }

    /**
     * The pinyin initials of a name, upper-cased, as the shelf's search and sort read them: a
     * Chinese character gives the first letter of its pinyin (PinyinConverter), other letters and
     * digits stay.
     */
    public static String getPinYinStr(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (PinyinConverter.Token token : PinyinConverter.getInstance().toPinyinList(str)) {
            String text = token.type == PinyinConverter.PINYIN ? token.pinyin.substring(0, 1) : token.text;
            for (int i = 0; i < text.length(); i++) {
                if (Character.isLetterOrDigit(text.charAt(i))) {
                    sb.append(Character.toUpperCase(text.charAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** Milliseconds of the clock set by setMemTime or setPhoneCurtTime, 0 while none is set. */
    public static long getTimeStamp() {
        if (sTimeSetAt == 0) {
            return 0;
        }
        return sTimeBase + (SystemClock.elapsedRealtime() - sTimeSetAt);
    }

    /** Sets the clock from a time in seconds given as text; 0 when it is one. */
    public static int setMemTime(String time) {
        try {
            return setPhoneCurtTime(Long.parseLong(time.trim()));
        } catch (Exception e) {
            return -1;
        }
    }

    public static int setPhoneCurtTime(long seconds) {
        if (seconds <= 0) {
            return -1;
        }
        sTimeBase = seconds * 1000;
        sTimeSetAt = SystemClock.elapsedRealtime();
        return 0;
    }

    public static void setInformationTimeStatic(String time) {
        sInfoTime = time;
    }

    public static void setInformationPowerStatic(float power) {
        sInfoPower = power;
    }

    public static void setDictPath(String path) {
        sDictPath = path;
    }

    /** Whether a chapter file is in the online-book form (see the top of this file). */
    public static boolean checkEbk3ChapCRC(String path) {
        try {
            return readText(path).startsWith(ONLINE_CHAP);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean hasChap(String bookPath, int chapIndex) {
        try {
            return ("\n" + readText(bookPath)).contains("\n" + ONLINE_CHAP + chapIndex + "\n");
        } catch (IOException e) {
            return false;
        }
    }

    /** Appends a chapter file to the online book of that id, unless the book has it already. */
    public static boolean appendChapFile(String bookPath, String chapPath, int bookId, ZLError error) {
        try {
            String chap = readText(chapPath);
            if (!chap.startsWith(ONLINE_CHAP) || !readText(bookPath).startsWith(ONLINE_BOOK + bookId + "\n")) {
                throw new IOException("not a chapter of online book " + bookId);
            }
            if (!hasChap(bookPath, Integer.parseInt(chap.substring(ONLINE_CHAP.length(), chap.indexOf('\n')).trim()))) {
                java.io.FileOutputStream out = new java.io.FileOutputStream(bookPath, true);
                try {
                    out.write(("\n" + chap).getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (Exception e) {
            if (error != null) {
                error.code = ERROR_FILE_READ;
                error.msg = String.valueOf(e.getMessage());
            }
            return false;
        }
    }

    public static boolean appendEpubFile(String bookPath, String chapPath) {
        return false;
    }

    /** EPUB covers are not read by this core. */
    public static boolean extractCover(String bookPath, String coverPath) {
        return false;
    }

    public static int getSerialEpubPubResVersion(String path) {
        return 0;
    }

    /** MD5 of a file as lower-case hex, or null when it cannot be read. */
    public static String getFileMD5(String path) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** The property of a book file: its name, type and book id as a plain text book has them. */
    public static Book_Property getFileBookProperty(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        Book_Property property = new Book_Property();
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        property.mBookName = dot > 0 ? name.substring(0, dot) : name;
        property.mBookType = BOOK_TYPE_TXT;
        return property;
    }

    /** Reads a text file with the charset its bytes show. */
    public static String readText(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            closeQuietly(in);
        }
        byte[] data = out.toByteArray();
        if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
            return new String(data, 3, data.length - 3, "UTF-8");
        }
        if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe) {
            return new String(data, 2, data.length - 2, "UTF-16LE");
        }
        if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff) {
            return new String(data, 2, data.length - 2, "UTF-16BE");
        }
        try {
            return Charset.forName("UTF-8").newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            return new String(data, "GBK");
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    // ---- callbacks and view ----

    public void setEventCallback(JNIEventCallback callback) {
        mEventCallback = callback;
    }

    public void setTokenLoader(JNITokenLoader loader) {
        mTokenLoader = loader;
    }

    public void setChapterGraphKeywordCallback(JNIChapterGraphKeywordCallback callback) {
        mGraphKeywordCallback = callback;
    }

    public void setAdItemCallback(JNIAdItemCallback callback) {
        mAdItemCallback = callback;
    }

    public void setChapterPatchLoadCallback(JNIChapterPatchLoadCallback callback) {
        mChapterPatchLoadCallback = callback;
    }

    public void setChapterTWSDataCallback(JNIChapterTWSDataCallback callback) {
        mChapterTWSDataCallback = callback;
    }

    /** The highlighter draws its marks over each page the core draws. */
    public void setCoreDrawCallback(HighLighter highLighter) {
        mCoreDrawCallback = highLighter;
    }

    /** The view the pages are drawn in; the reader adds it to its book view. */
    public MainView createMainView(Context context) {
        mMainView = new MainView(context, this);
        return mMainView;
    }

    public void onSurfaceChange(int width, int height) {
        if (width == mWidth && height == mHeight) {
            return;
        }
        mWidth = width;
        mHeight = height;
        relayout();
    }

    // ---- opening ----

    /**
     * Opens the book file: reads it and splits it into chapters. The page division follows once
     * the view size is known. Returns 0 when the text was read, -1 otherwise; the reader then
     * learns of the open through its event callback.
     */
    public int openBook(String path, String extra) {
        mOpened = false;
        mOpenError = null;
        mChapters.clear();
        mBookPath = path;
        mChapIndex = 0;
        mPageIndex = 0;
        clearSelection();
        if (path == null || !new File(path).isFile()) {
            mOpenError = new ZLError(ERROR_FILE_NOT_FOUND, "file not found: " + path);
            mLastError = mOpenError;
            return -1;
        }
        String text;
        try {
            text = readText(path);
        } catch (IOException e) {
            mOpenError = new ZLError(ERROR_FILE_READ, String.valueOf(e.getMessage()));
            mLastError = mOpenError;
            return -1;
        }
        mBookProperty = getFileBookProperty(path);
        mBookInfo = new BookInfo();
        mBookInfo.mBookType = BOOK_TYPE_TXT;
        mBookInfo.mTitle = mBookProperty.getBookName();
        if (text.startsWith(ONLINE_BOOK)) {
            splitOnline(text);
        } else {
            splitChapters(text);
        }
        mOpened = true;
        mDivideFinished = false;
        mAnchorOffset = 0;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mEventCallback != null && mOpened) {
                    mEventCallback.handleBookOpened(0);
                }
            }
        });
        return 0;
    }

    public boolean isBookOpened() {
        return mOpened;
    }

    /** Stops an open in progress; this core opens at once, so it only forgets the book. */
    public void cancelOpen() {
        if (!mOpened) {
            mChapters.clear();
        }
    }

    public void close() {
        mOpened = false;
        mIsAutoScrolling = false;
        scheduleAutoTurn();
        mChapters.clear();
        mBookPath = null;
    }

    public ZLError getOpenError() {
        return mOpenError;
    }

    public ZLError getLastError() {
        return mLastError;
    }

    public Book_Property getBookProperty() {
        return mBookProperty;
    }

    public BookInfo getBookInfo() {
        return mBookInfo;
    }

    /** Goes to the position (the start when it is empty) and shows the page. */
    public boolean openPosition(String position, boolean pageTurn) {
        if (!mOpened || mChapters.isEmpty()) {
            mLastError = new ZLError(ERROR_POSITION, "book not open");
            return false;
        }
        int[] pos = parsePosition(position);
        if (pos == null) {
            pos = new int[]{0, 0};
        }
        gotoOffset(pos[0], pos[1], true);
        return true;
    }

    private void splitChapters(String text) {
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        Matcher m = CHAPTER_TITLE.matcher(text);
        List<int[]> heads = new ArrayList<int[]>();
        while (m.find()) {
            heads.add(new int[]{m.start(), m.end()});
        }
        if (heads.isEmpty()) {
            int start = 0;
            int n = 1;
            while (start < text.length()) {
                int end = Math.min(text.length(), start + CHAPTER_CHUNK);
                if (end < text.length()) {
                    int nl = text.indexOf('\n', end);
                    end = nl < 0 ? text.length() : nl + 1;
                }
                addChapter(n == 1 && end == text.length() ? mBookInfo.mTitle : mBookInfo.mTitle + " (" + n + ")",
                        text, start, end);
                start = end;
                n++;
            }
            if (mChapters.isEmpty()) {
                addChapter(mBookInfo.mTitle, text, 0, 0);
            }
            return;
        }
        if (text.substring(0, heads.get(0)[0]).trim().length() > 0) {
            addChapter(mBookInfo.mTitle, text, 0, heads.get(0)[0]);
        }
        for (int i = 0; i < heads.size(); i++) {
            int[] head = heads.get(i);
            int end = i + 1 < heads.size() ? heads.get(i + 1)[0] : text.length();
            Chapter c = addChapter(text.substring(head[0], head[1]).trim(), text, head[0], end);
            c.title = c.title.replace('\u3000', ' ').trim();
        }
    }

    /** Reads an online book's titles and the chapters added to it. */
    private void splitOnline(String text) {
        String[] lines = text.replace("\r\n", "\n").split("\n", -1);
        mBookInfo.mBookType = BOOK_TYPE_ONLINE;
        mBookInfo.mBookID = Integer.parseInt(lines[0].substring(ONLINE_BOOK.length()).trim());
        mBookProperty.mBookType = BOOK_TYPE_ONLINE;
        mBookProperty.mBookId = mBookInfo.mBookID;
        mChapters.clear();
        int count = Integer.parseInt(lines[1].trim());
        for (int i = 0; i < count; i++) {
            addChapter(lines[2 + i].trim(), "", 0, 0).missing = true;
        }
        Chapter chapter = null;
        for (int i = 2 + count; i < lines.length; i++) {
            if (lines[i].startsWith(ONLINE_CHAP)) {
                chapter = mChapters.get(Integer.parseInt(lines[i].substring(ONLINE_CHAP.length()).trim()));
                chapter.missing = false;
            } else if (chapter != null) {
                chapter.text += lines[i] + "\n";
            }
        }
        int offset = 0;
        for (Chapter c : mChapters) {
            c.bookOffset = offset;
            offset += c.text.length();
        }
    }

    /** Asks the reader for a missing chapter; false when the chapter is there. */
    private boolean needChap(int chapIndex) {
        if (!mChapters.get(chapIndex).missing) {
            return false;
        }
        mPendingChap = chapIndex;
        post(MSG_NEED_DOWN_CHAP, mBookInfo.mBookID, chapIndex);
        return true;
    }

    private Chapter addChapter(String title, String text, int start, int end) {
        Chapter c = new Chapter();
        c.title = title;
        c.text = text.substring(start, end);
        c.bookOffset = start;
        mChapters.add(c);
        return c;
    }

    // ---- page division and drawing ----

    private boolean hasSize() {
        return mWidth > 0 && mHeight > 0;
    }

    private int textLeft() {
        return mMarginLeft + mPaddingLeft;
    }

    private int textTop() {
        return mMarginTop + mPaddingTop + mInfobarTopHeight;
    }

    private int textWidth() {
        return Math.max(1, mWidth - mMarginLeft - mMarginRight - mPaddingLeft - mPaddingRight);
    }

    private int textHeight() {
        return Math.max(1, mHeight - textTop() - mMarginBottom - mPaddingBottom - mInfobarHeight);
    }

    private float lineHeight() {
        return mFontSize * (1f + mLineSpacePer);
    }

    /** Lines of a chapter as [start, end) pairs, each ending a paragraph or filling the width. */
    private List<int[]> layoutLines(String text, int from, int to) {
        List<int[]> lines = new ArrayList<int[]>();
        mTextPaint.setTextSize(mFontSize);
        float width = textWidth();
        int i = from;
        while (i < to) {
            int nl = text.indexOf('\n', i);
            int paraEnd = nl < 0 || nl >= to ? to : nl;
            if (paraEnd == i) {
                lines.add(new int[]{i, i});
                i = paraEnd + 1;
                continue;
            }
            int s = i;
            while (s < paraEnd) {
                int n = mTextPaint.breakText(text, s, paraEnd, true, width, null);
                if (n <= 0) {
                    n = 1;
                }
                lines.add(new int[]{s, s + n});
                s += n;
            }
            i = paraEnd + 1;
        }
        return lines;
    }

    /** Divides a chapter into pages of as many lines as the text height holds. */
    protected int[] dividePages(Chapter c) {
        if (c.pageStarts != null) {
            return c.pageStarts;
        }
        List<int[]> lines = layoutLines(c.text, 0, c.text.length());
        int perPage = Math.max(1, (int) (textHeight() / lineHeight()));
        List<Integer> starts = new ArrayList<Integer>();
        starts.add(0);
        int count = 0;
        for (int[] line : lines) {
            if (count == perPage) {
                starts.add(line[0]);
                count = 0;
            }
            count++;
        }
        int[] result = new int[starts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = starts.get(i);
        }
        c.pageStarts = result;
        return result;
    }

    /** Forgets the division and divides the book again for the current size and config. */
    protected void relayout() {
        if (!mOpened || !hasSize()) {
            return;
        }
        for (Chapter c : mChapters) {
            c.pageStarts = null;
        }
        mDivideFinished = false;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mEventCallback != null) {
                    mEventCallback.notifyDividePageStart();
                }
            }
        });
        for (int i = 0; i < mChapters.size(); i++) {
            dividePages(mChapters.get(i));
            final int percent = (i + 1) * 100 / mChapters.size();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (mEventCallback != null) {
                        mEventCallback.notifyPageChanged(percent);
                    }
                }
            });
        }
        mDivideFinished = true;
        mPageIndex = pageOfOffset(mChapIndex, mAnchorOffset);
        mAnchorOffset = pageStart();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mEventCallback != null) {
                    mEventCallback.refreshFontsAndDivide();
                }
            }
        });
        invalidate();
    }

    private int[] pagesOf(int chapIndex) {
        if (!hasSize()) {
            return new int[]{0};
        }
        return dividePages(mChapters.get(chapIndex));
    }

    private int pageOfOffset(int chapIndex, int offset) {
        int[] starts = pagesOf(chapIndex);
        int page = 0;
        for (int i = 0; i < starts.length; i++) {
            if (starts[i] <= offset) {
                page = i;
            }
        }
        return page;
    }

    private int pageStart() {
        if (mChapters.isEmpty()) {
            return 0;
        }
        if (!hasSize()) {
            return Math.min(mAnchorOffset, mChapters.get(mChapIndex).text.length());
        }
        int[] starts = pagesOf(mChapIndex);
        return starts[Math.min(mPageIndex, starts.length - 1)];
    }

    private int pageEnd() {
        if (mChapters.isEmpty()) {
            return 0;
        }
        Chapter c = mChapters.get(mChapIndex);
        if (!hasSize()) {
            return c.text.length();
        }
        int[] starts = pagesOf(mChapIndex);
        return mPageIndex + 1 < starts.length ? starts[mPageIndex + 1] : c.text.length();
    }

    protected void invalidate() {
        if (mMainView != null) {
            mMainView.refresh();
        }
    }

    /** Draws the current page: background, text lines, chapter name above, page number below. */
    public void drawPage(Canvas canvas) {
        canvas.drawColor(mBgColor);
        if (!mOpened || mChapters.isEmpty() || !hasSize()) {
            return;
        }
        drawPageText(canvas);
        mInfoPaint.setTextSize(mInfobarFontSize);
        mInfoPaint.setColor(mFontColor);
        Chapter c = mChapters.get(mChapIndex);
        float infoTop = mMarginTop + mInfobarFontSize;
        canvas.drawText(c.title, textLeft(), infoTop, mInfoPaint);
        String pageInfo = (mPageIndex + 1) + "/" + pagesOf(mChapIndex).length;
        canvas.drawText(pageInfo, textLeft(), mHeight - mMarginBottom - mInfobarFontSize / 2, mInfoPaint);
        if (mInfoTime != null && mInfoTime.length() > 0) {
            float w = mInfoPaint.measureText(mInfoTime);
            canvas.drawText(mInfoTime, mWidth - mMarginRight - mPaddingRight - w,
                    mHeight - mMarginBottom - mInfobarFontSize / 2, mInfoPaint);
        }
        if (mCoreDrawCallback != null) {
            mCoreDrawCallback.drawPicture(canvas);
        }
    }

    private void drawPageText(Canvas canvas) {
        Chapter c = mChapters.get(mChapIndex);
        mTextPaint.setTextSize(mFontSize);
        mTextPaint.setColor(mFontColor);
        float y = textTop() + mFontSize;
        for (int[] line : layoutLines(c.text, pageStart(), pageEnd())) {
            if (line[1] > line[0]) {
                canvas.drawText(c.text, line[0], line[1], textLeft(), y, mTextPaint);
            }
            for (int[] item : mHighlightItems.values()) {
                int s = Math.max(line[0], item[1]);
                int e = Math.min(line[1], item[2]);
                if (item[0] == mChapIndex && s < e) {
                    float left = textLeft() + mTextPaint.measureText(c.text, line[0], s);
                    canvas.drawRect(left, y + 3, left + mTextPaint.measureText(c.text, s, e), y + 6, mTextPaint);
                }
            }
            y += lineHeight();
        }
    }

    /** The page background alone. */
    public Bitmap getBgBitmap() {
        if (!hasSize()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(mBgColor);
        return bitmap;
    }

    /** The page text alone, on a clear bitmap. */
    public Bitmap getFontBitmap() {
        if (!hasSize() || !mOpened || mChapters.isEmpty()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        drawPageText(new Canvas(bitmap));
        return bitmap;
    }

    // ---- moving ----

    /** Goes to a character of a chapter; tells the reader of a chapter change and the page. */
    protected void gotoOffset(int chapIndex, int offset, boolean notify) {
        if (mChapters.isEmpty()) {
            return;
        }
        chapIndex = Math.max(0, Math.min(chapIndex, mChapters.size() - 1));
        if (needChap(chapIndex)) {
            return;
        }
        boolean chapterChanged = chapIndex != mChapIndex;
        mChapIndex = chapIndex;
        mAnchorOffset = Math.max(0, offset);
        mPageIndex = pageOfOffset(chapIndex, mAnchorOffset);
        if (hasSize()) {
            mAnchorOffset = pageStart();
        }
        clearSelection();
        invalidate();
        if (notify) {
            if (chapterChanged) {
                post(MSG_CHAPTER_CHANGED, mChapIndex, 0);
            }
            post(MSG_PAGE_INDEX_CHANGED, getPageIndexCur(), 0);
            pageReady(chapterChanged);
        }
    }

    private void gotoPage(int chapIndex, int page, boolean forward) {
        if (needChap(chapIndex)) {
            return;
        }
        boolean chapterChanged = chapIndex != mChapIndex;
        mChapIndex = chapIndex;
        mPageIndex = page;
        mAnchorOffset = pageStart();
        clearSelection();
        invalidate();
        if (chapterChanged) {
            post(MSG_CHAPTER_CHANGED, mChapIndex, 0);
        }
        post(MSG_PAGE_TURNED, forward ? 1 : 0, 0);
        pageReady(chapterChanged);
    }

    /** Tells the reader the page it moved to is drawn. */
    private void pageReady(final boolean chapterChanged) {
        final int chap = mChapIndex;
        final int offset = pageStart();
        final int length = mChapters.get(chap).text.length();
        final int page = mPageIndex;
        final int total = pagesOf(chap).length;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mEventCallback != null) {
                    mEventCallback.onPageEventChange(chap, offset, length, page, total);
                    mEventCallback.onChapterReady(chapterChanged);
                }
            }
        });
    }

    /** Callbacks reach the reader on the main thread after the call that caused them returns. */
    protected void runOnMain(Runnable r) {
        APP.getMainHandler().post(r);
    }

    private void post(int what, int arg1, int arg2) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        APP.sendMessage(msg);
    }

    public boolean onNextPage(int pageGroupCount, int pageIndexInGroup) {
        if (!mOpened || mChapters.isEmpty()) {
            return false;
        }
        if (mPageIndex + 1 < pagesOf(mChapIndex).length) {
            gotoPage(mChapIndex, mPageIndex + 1, true);
            return true;
        }
        if (mChapIndex + 1 < mChapters.size()) {
            gotoPage(mChapIndex + 1, 0, true);
            return true;
        }
        post(MSG_READ_END, mChapIndex, 0);
        return false;
    }

    public boolean onPrevPage(int pageGroupCount, int pageIndexInGroup) {
        if (!mOpened || mChapters.isEmpty()) {
            return false;
        }
        if (mPageIndex > 0) {
            gotoPage(mChapIndex, mPageIndex - 1, false);
            return true;
        }
        if (mChapIndex > 0) {
            gotoPage(mChapIndex - 1, pagesOf(mChapIndex - 1).length - 1, false);
            return true;
        }
        return false;
    }

    public boolean onNextChap() {
        if (!hasNextChap()) {
            return false;
        }
        gotoPage(mChapIndex + 1, 0, true);
        return true;
    }

    public boolean onPrevChap() {
        if (!hasPrevChap()) {
            return false;
        }
        gotoPage(mChapIndex - 1, 0, false);
        return true;
    }

    public boolean onGotoChap(int chapIndex) {
        if (!mOpened || chapIndex < 0 || chapIndex >= mChapters.size()) {
            return false;
        }
        gotoOffset(chapIndex, 0, true);
        return true;
    }

    /** Goes to a page counted over the whole book. */
    public boolean onGotoPage(int pageIndex) {
        if (!mOpened) {
            return false;
        }
        int left = pageIndex;
        for (int i = 0; i < mChapters.size(); i++) {
            int[] starts = pagesOf(i);
            if (left < starts.length) {
                gotoOffset(i, starts[left], true);
                return true;
            }
            left -= starts.length;
        }
        return false;
    }

    /** Goes to a share (0 to 1) of the book's characters. */
    public boolean onGotoPercent(float percent) {
        if (!mOpened || mChapters.isEmpty()) {
            return false;
        }
        int target = (int) (bookLength() * percent);
        for (int i = mChapters.size() - 1; i >= 0; i--) {
            Chapter c = mChapters.get(i);
            if (c.bookOffset <= target) {
                gotoOffset(i, Math.min(target - c.bookOffset, c.text.length()), true);
                return true;
            }
        }
        return false;
    }

    public boolean onGotoPosition(String position) {
        int[] pos = parsePosition(position);
        if (!mOpened || pos == null) {
            return false;
        }
        gotoOffset(pos[0], pos[1], true);
        return true;
    }

    public boolean hasNextChap() {
        return mOpened && mChapIndex + 1 < mChapters.size();
    }

    public boolean hasPrevChap() {
        return mOpened && mChapIndex > 0;
    }

    public boolean hasNextPageThisChap() {
        return mOpened && mPageIndex + 1 < pagesOf(mChapIndex).length;
    }

    public boolean hasPrevPageThisChap() {
        return mOpened && mPageIndex > 0;
    }

    public boolean hasPrevPage() {
        return mOpened && (mPageIndex > 0 || mChapIndex > 0);
    }

    /** Draws the current page again; a relayout first when the config changed. */
    public void onRefreshPage(boolean relayout) {
        if (relayout) {
            relayout();
        } else {
            invalidate();
        }
    }

    public void reloadPage() {
        invalidate();
    }

    public void applyConfigChange() {
        relayout();
    }

    public void reLayoutOnChapter(boolean relayout, int chapIndex, int pageIndex) {
        relayout();
    }

    public void onRefreshInfobar() {
        invalidate();
    }

    public void reloadTurnEffect() {
        invalidate();
    }

    public void reloadScrollEffect() {
        invalidate();
    }

    // ---- touch and keys ----

    public boolean onTouchEventBeforeGST(int x, int y, int offsetX, int offsetY, int action) {
        return false;
    }

    public boolean onTouchEventAfterGST(int x, int y, int offsetX, int offsetY, int action) {
        return false;
    }

    /**
     * A tap on the left third turns back, on the right third forward; one in the middle asks the
     * reader for its menu, calling the reader's onMenuAction as the engine does through JNI. During
     * auto scroll any tap opens the reader's auto scroll window (its showAutoScroll).
     */
    public boolean onSingleTap(int x, int y) {
        if (!mOpened || mWidth <= 0) {
            return false;
        }
        if (mIsAutoScrolling) {
            return callReader("showAutoScroll");
        }
        if (x < mWidth / 3) {
            onPrevPage(0, 0);
            return true;
        }
        if (x > mWidth * 2 / 3) {
            onNextPage(0, 0);
            return true;
        }
        return callReader("onMenuAction", 0);
    }

    /** Calls a method of the reader that takes nothing or an int by name, private ones too, as JNI can. */
    protected boolean callReader(String name, int... arg) {
        for (Class<?> c = mEventCallback == null ? null : mEventCallback.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Method method = arg.length == 0 ? c.getDeclaredMethod(name) : c.getDeclaredMethod(name, int.class);
                method.setAccessible(true);
                method.invoke(mEventCallback, arg.length == 0 ? new Object[0] : new Object[]{arg[0]});
                return true;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /** As callReader, on the main thread after the call that caused it returns. */
    protected void callReaderLater(final String name) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callReader(name);
            }
        });
    }

    /**
     * A long press on the text selects the paragraph under the finger and, as the engine's
     * selection layer does when the finger lifts, sends the reader message 2000 with the
     * selection's corners through the highlighter's handler: the reader shows its selection menu.
     */
    public boolean onLongPress(int x, int y) {
        HighLighter highLighter = mCoreDrawCallback;
        if (highLighter == null || highLighter.mHandler == null || !highlightSect(x, y)) {
            return false;
        }
        highLighter.setTouchPoint(x, y);
        highLighter.setSelectMode(HighLighter.SelectMode.rect);
        highLighter.mHandler.sendMessage(highLighter.mHandler.obtainMessage(2000, highLighter.getTwoPointF()));
        return true;
    }

    public boolean onTwoFingerPress(int x1, int y1, int x2, int y2) {
        return false;
    }

    public boolean onScroll(int x1, int y1, int x2, int y2, float distanceX, float distanceY) {
        return false;
    }

    /** A fling sideways turns the page. */
    public boolean onFliping(int x1, int y1, int x2, int y2, float velocityX, float velocityY) {
        if (!mOpened || Math.abs(x2 - x1) <= Math.abs(y2 - y1)) {
            return false;
        }
        if (x2 < x1) {
            onNextPage(0, 0);
        } else {
            onPrevPage(0, 0);
        }
        return true;
    }

    /** Volume and arrow keys turn pages. */
    public boolean onKey(int keyCode, int action) {
        if (!mOpened) {
            return false;
        }
        switch (keyCode) {
            case KEYCODE_VOLUME_DOWN:
            case KEYCODE_DPAD_DOWN:
            case KEYCODE_DPAD_RIGHT:
                if (action == KEY_ACTION_DOWN) {
                    onNextPage(0, 0);
                }
                return true;
            case KEYCODE_VOLUME_UP:
            case KEYCODE_DPAD_UP:
            case KEYCODE_DPAD_LEFT:
                if (action == KEY_ACTION_DOWN) {
                    onPrevPage(0, 0);
                }
                return true;
            default:
                return false;
        }
    }

    // ---- auto scroll (turns pages; the engine scrolled smoothly) ----

    /** Suspended while the reader shows its auto scroll window or is in the background. */
    protected boolean mAutoScrollSuspended;

    /** Turns to the next page each interval; at the book's end auto scroll stops. */
    private final Runnable mAutoTurn = new Runnable() {
        @Override
        public void run() {
            if (onNextPage(0, 0)) {
                scheduleAutoTurn();
            } else {
                onStopAutoScroll();
            }
        }
    };

    /** A page stays for the scroll speed times 0.2 s (speed 1 is the fastest, 100 the slowest). */
    private void scheduleAutoTurn() {
        APP.getMainHandler().removeCallbacks(mAutoTurn);
        if (mIsAutoScrolling && !mAutoScrollSuspended) {
            APP.getMainHandler().postDelayed(mAutoTurn, Math.max(1, mScrollSpeed) * 200L);
        }
    }

    /** Auto scroll starts and the reader keeps the screen on. */
    public boolean onTryStartAutoScroll() {
        mIsAutoScrolling = mOpened;
        mAutoScrollSuspended = false;
        scheduleAutoTurn();
        if (mIsAutoScrolling) {
            callReaderLater("keepScreenOn");
        }
        return mIsAutoScrolling;
    }

    /** Auto scroll ends and the reader is told (its stopAutoRead). */
    public void onStopAutoScroll() {
        boolean wasScrolling = mIsAutoScrolling;
        mIsAutoScrolling = false;
        scheduleAutoTurn();
        if (wasScrolling) {
            callReaderLater("stopAutoRead");
        }
    }

    public void onSuspendAutoScroll() {
        mAutoScrollSuspended = true;
        scheduleAutoTurn();
    }

    public void onResumeAutoScroll() {
        mAutoScrollSuspended = false;
        scheduleAutoTurn();
    }

    // ---- where the reader is ----

    public int getChapIndexCur() {
        return mChapIndex;
    }

    public int getChapSubPageIndexCur() {
        return mPageIndex;
    }

    /** The current page counted over the whole book. */
    public int getPageIndexCur() {
        int page = 0;
        for (int i = 0; i < mChapIndex && i < mChapters.size(); i++) {
            page += pagesOf(i).length;
        }
        return page + mPageIndex;
    }

    public int getBookPageCount() {
        int count = 0;
        for (int i = 0; i < mChapters.size(); i++) {
            count += pagesOf(i).length;
        }
        return count;
    }

    public boolean isDividePageFinished() {
        return mDivideFinished;
    }

    public boolean isChapTailPageCur() {
        return mOpened && !mChapters.isEmpty() && mPageIndex == pagesOf(mChapIndex).length - 1;
    }

    public boolean isTwoPage() {
        return false;
    }

    public int getcurrentEffectMode() {
        return mEffectMode;
    }

    public int getLanguageMode() {
        return mLanguageMode;
    }

    public String getPosition() {
        if (!mOpened || mChapters.isEmpty()) {
            return "";
        }
        return createPosition(mChapIndex, pageStart(), false);
    }

    public String getPageMinPosition() {
        return getPosition();
    }

    public String getPageMaxPosition() {
        if (!mOpened || mChapters.isEmpty()) {
            return "";
        }
        return createPosition(mChapIndex, Math.max(pageStart(), pageEnd() - 1), false);
    }

    public int getPageMinChapterIndex() {
        return mChapIndex;
    }

    public int getPageMaxChapterIndex() {
        return mChapIndex;
    }

    public float getPageMinPercentInChapter() {
        return percentInChapter(pageStart());
    }

    public float getPageMaxPercentInChapter() {
        return percentInChapter(pageEnd());
    }

    private float percentInChapter(int offset) {
        if (mChapters.isEmpty()) {
            return 0f;
        }
        int len = mChapters.get(mChapIndex).text.length();
        return len == 0 ? 1f : (float) offset / len;
    }

    private int bookLength() {
        if (mChapters.isEmpty()) {
            return 0;
        }
        Chapter last = mChapters.get(mChapters.size() - 1);
        return last.bookOffset + last.text.length();
    }

    /** Share (0 to 1) of the book read up to the end of the current page. */
    public float getPositionPercent() {
        int len = bookLength();
        if (len == 0) {
            return 0f;
        }
        return (float) (mChapters.get(mChapIndex).bookOffset + pageEnd()) / len;
    }

    public boolean isPositionInCurPage(String position) {
        int[] pos = parsePosition(position);
        return mOpened && pos != null && pos[0] == mChapIndex && pos[1] >= pageStart()
                && (pos[1] < pageEnd() || (pageEnd() == pageStart() && pos[1] == pageStart()));
    }

    // ---- chapters ----

    public int getCatalogCount() {
        return mChapters.size();
    }

    public int getChapterCatalogIndex(int chapIndex) {
        return chapIndex;
    }

    public boolean hasCatalogChapter(int index) {
        return index >= 0 && index < mChapters.size();
    }

    public Object getCatalogItemCur() {
        return getCatalogItemByPositon(mChapIndex);
    }

    public Object getCatalogItemByPositon(int index) {
        if (index < 0 || index >= mChapters.size()) {
            return null;
        }
        ChapterItem item = new ChapterItem(mChapters.get(index).title);
        item.mId = index;
        item.mLevel = 1;
        return item;
    }

    public String getChapterNameCur() {
        return mChapters.isEmpty() ? "" : mChapters.get(mChapIndex).title;
    }

    public String getChapterNameByPosition(String position) {
        int index = getPositionChapIndex(position);
        return index >= 0 && index < mChapters.size() ? mChapters.get(index).title : "";
    }

    public String getChapterNameByPageIndex(int pageIndex) {
        int left = pageIndex;
        for (int i = 0; i < mChapters.size(); i++) {
            int count = pagesOf(i).length;
            if (left < count) {
                return mChapters.get(i).title;
            }
            left -= count;
        }
        return "";
    }

    public String getChapterNameByPercent(float percent) {
        int target = (int) (bookLength() * percent);
        for (int i = mChapters.size() - 1; i >= 0; i--) {
            if (mChapters.get(i).bookOffset <= target) {
                return mChapters.get(i).title;
            }
        }
        return "";
    }

    public int getChapterCountByCatalogIndexThreadSafety(int catalogIndex) {
        return catalogIndex < 0 ? mChapters.size() : 1;
    }

    public int getChapterSubIndexThreadSafety(int catalogIndex, int chapIndex) {
        return 0;
    }

    public boolean isCatalogFirstThreadSafety(int catalogIndex, int chapIndex) {
        return chapIndex == 0;
    }

    public boolean isCatalogTailThreadSafety(int catalogIndex, int chapIndex) {
        return chapIndex == mChapters.size() - 1;
    }

    public boolean isMissingChap(int chapIndex) {
        return chapIndex >= 0 && chapIndex < mChapters.size() && mChapters.get(chapIndex).missing;
    }

    public void setCatalogStatus(boolean completed) {
        mCatalogCompleted = completed;
    }

    public void setCatalogUpdated() {
    }

    public void setNetMaxChapterIndex(int index) {
        mNetMaxChapterIndex = index;
    }

    // A text book's catalog comes from its headings; catalogs from the reader are not kept.
    public void clearCatalogList() {
    }

    public void addCatalogStart(int catalogId, int version) {
    }

    public void addCatalogItem(String name, int wordCount, int chapIndex, int editVersion, boolean deleted) {
    }

    public void addCatalogData(int chapIndex, int level, String[] files, int[] words, int[] sizes) {
    }

    public void addCatalogOver() {
    }

    /** Adds a chapter file to the open online book and reads the book's chapters again. */
    public boolean appendChap(String chapPath, int bookType, ZLError error) {
        if (!mOpened || mBookInfo.mBookType != BOOK_TYPE_ONLINE
                || !appendChapFile(mBookPath, chapPath, mBookInfo.mBookID, error)) {
            return false;
        }
        try {
            splitOnline(readText(mBookPath));
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /** The reader added the chapter asked for (or failed to): go there once it is in the book. */
    public void notifyDownLoadChapFinish(boolean success) {
        int chapIndex = mPendingChap;
        mPendingChap = -1;
        if (success && chapIndex >= 0 && !mChapters.get(chapIndex).missing) {
            gotoOffset(chapIndex, 0, true);
        }
        invalidate();
    }

    public void insertCover(int type, String path) {
    }

    public void insertEpubDownload(String path, String url) {
    }

    public void insertRecomend(String path, int chapIndex, int pageIndex) {
    }

    public void insertTempChapter(String path, int chapIndex, int chapId) {
    }

    public void removeTempChapter(int chapId) {
    }

    public boolean isTempChapterCur() {
        return false;
    }

    public InputStream createResStream(String path) throws IOException {
        return null;
    }

    // ---- page content ----

    public String getPageContent() {
        if (!mOpened || mChapters.isEmpty()) {
            return "";
        }
        return mChapters.get(mChapIndex).text.substring(pageStart(), pageEnd());
    }

    /** Text from the current position to the end of its paragraph. */
    public String getPositionContent() {
        if (!mOpened || mChapters.isEmpty()) {
            return "";
        }
        String text = mChapters.get(mChapIndex).text;
        int start = pageStart();
        int nl = text.indexOf('\n', start);
        return text.substring(start, nl < 0 ? text.length() : nl).trim();
    }

    /**
     * Paragraphs for speech from a position on: forward (direction 1) from the position, back
     * (direction 0) the paragraph before it; at most count of them.
     */
    public JNIPositionContent[] getTTSContent(String position, int direction, int count) {
        int[] pos = parsePosition(position);
        if (!mOpened || mChapters.isEmpty()) {
            return null;
        }
        if (pos == null) {
            pos = new int[]{mChapIndex, pageStart()};
        }
        int chap = Math.max(0, Math.min(pos[0], mChapters.size() - 1));
        String text = mChapters.get(chap).text;
        List<JNIPositionContent> list = new ArrayList<JNIPositionContent>();
        if (direction == 0) {
            int end = text.lastIndexOf('\n', Math.max(0, pos[1] - 1));
            if (end > 0) {
                int start = text.lastIndexOf('\n', end - 1) + 1;
                list.add(new JNIPositionContent(text.substring(start, end),
                        createPosition(chap, start, false), createPosition(chap, end, false)));
            }
        } else {
            int start = Math.min(pos[1], text.length());
            while (start < text.length() && list.size() < count) {
                int nl = text.indexOf('\n', start);
                int end = nl < 0 ? text.length() : nl;
                if (text.substring(start, end).trim().length() > 0) {
                    list.add(new JNIPositionContent(text.substring(start, end),
                            createPosition(chap, start, false), createPosition(chap, end, false)));
                }
                start = end + 1;
            }
        }
        return list.toArray(new JNIPositionContent[list.size()]);
    }

    /**
     * Places of a keyword in a chapter: for each, the line of text around it and the positions of
     * its first character and of the character after it.
     */
    public JNIPositionContent[] searchChapter(int chapIndex, String keyword) {
        if (!mOpened || keyword == null || keyword.length() == 0 || chapIndex < 0 || chapIndex >= mChapters.size()) {
            return new JNIPositionContent[0];
        }
        String text = mChapters.get(chapIndex).text;
        List<JNIPositionContent> list = new ArrayList<JNIPositionContent>();
        int at = text.indexOf(keyword);
        while (at >= 0) {
            int start = text.lastIndexOf('\n', at) + 1;
            int nl = text.indexOf('\n', at);
            int end = nl < 0 ? text.length() : nl;
            list.add(new JNIPositionContent(text.substring(start, end).trim(),
                    createPosition(chapIndex, at, false), createPosition(chapIndex, at + keyword.length(), false)));
            at = text.indexOf(keyword, at + keyword.length());
        }
        return list.toArray(new JNIPositionContent[list.size()]);
    }

    /** Offset in the page's last character's position (for speech that runs past the page). */
    public int getPageTailCharIndexInPosition(String voice, String language) {
        return pageEnd();
    }

    public void addTTSMark(String voice, String language, boolean fromPosition) {
        mTTSMark = voice;
        invalidate();
    }

    public void clrTTSMark() {
        mTTSMark = null;
        invalidate();
    }

    public void startTTS() {
    }

    public void stopTTS() {
        clrTTSMark();
    }

    /** Read-along data belongs to online books with audio; a text book has none. */
    public JNITwsContent[] getTWSContent(String position, int direction, int count) {
        return null;
    }

    public String getTwsParaPosition(int chapIndex, long offset, int paraIndex) {
        return null;
    }

    public String[] getUnSupportFonts() {
        return null;
    }

    public boolean isStringParticiple(String str) {
        return false;
    }

    // ---- selection and highlights ----

    private void clearSelection() {
        mSelStart = -1;
        mSelEnd = -1;
    }

    /** Character of the current page under a point, or -1. */
    protected int offsetAt(float x, float y) {
        if (!mOpened || mChapters.isEmpty() || !hasSize()) {
            return -1;
        }
        Chapter c = mChapters.get(mChapIndex);
        List<int[]> lines = layoutLines(c.text, pageStart(), pageEnd());
        if (lines.isEmpty()) {
            return -1;
        }
        int row = (int) ((y - textTop()) / lineHeight());
        row = Math.max(0, Math.min(row, lines.size() - 1));
        int[] line = lines.get(row);
        mTextPaint.setTextSize(mFontSize);
        float left = textLeft();
        for (int i = line[0]; i < line[1]; i++) {
            float w = mTextPaint.measureText(c.text, i, i + 1);
            if (x < left + w) {
                return i;
            }
            left += w;
        }
        return Math.max(line[0], line[1] - 1);
    }

    /** Rectangles of the selected text on the current page, one per line. */
    public List<RectF> getHighlightRects() {
        List<RectF> rects = new ArrayList<RectF>();
        if (mSelStart < 0 || !mOpened || mChapters.isEmpty() || !hasSize()) {
            return rects;
        }
        Chapter c = mChapters.get(mChapIndex);
        mTextPaint.setTextSize(mFontSize);
        float top = textTop();
        for (int[] line : layoutLines(c.text, pageStart(), pageEnd())) {
            int s = Math.max(line[0], mSelStart);
            int e = Math.min(line[1], mSelEnd);
            if (s < e) {
                float left = textLeft() + mTextPaint.measureText(c.text, line[0], s);
                float right = left + mTextPaint.measureText(c.text, s, e);
                rects.add(new RectF(left, top, right, top + lineHeight()));
            }
            top += lineHeight();
        }
        return rects;
    }

    /** Selects the character under the point. */
    public boolean highlightPoint(float x, float y) {
        int offset = offsetAt(x, y);
        if (offset < 0) {
            return false;
        }
        mSelStart = offset;
        mSelEnd = Math.min(offset + 1, mChapters.get(mChapIndex).text.length());
        invalidate();
        return true;
    }

    /** Selects the paragraph under the point. */
    public boolean highlightSect(float x, float y) {
        int offset = offsetAt(x, y);
        if (offset < 0) {
            return false;
        }
        String text = mChapters.get(mChapIndex).text;
        mSelStart = text.lastIndexOf('\n', Math.max(0, offset - 1)) + 1;
        int nl = text.indexOf('\n', offset);
        mSelEnd = nl < 0 ? text.length() : nl;
        invalidate();
        return true;
    }

    /** Stretches the selection to the point. */
    public boolean highlightTo(float x, float y, boolean rect) {
        int offset = offsetAt(x, y);
        if (offset < 0 || mSelStart < 0) {
            return false;
        }
        if (offset < mSelStart) {
            mSelStart = offset;
        } else {
            mSelEnd = Math.min(offset + 1, mChapters.get(mChapIndex).text.length());
        }
        invalidate();
        return true;
    }

    public boolean highlightRect(float x1, float y1, float x2, float y2, boolean adjust) {
        return highlightPoint(x1, y1) && highlightTo(x2, y2, true);
    }

    public void highlightParagraph(int paraIndex) {
        if (!mOpened || mChapters.isEmpty()) {
            return;
        }
        String text = mChapters.get(mChapIndex).text;
        int start = 0;
        for (int i = 0; i < paraIndex && start >= 0; i++) {
            int nl = text.indexOf('\n', start);
            start = nl < 0 ? -1 : nl + 1;
        }
        if (start < 0) {
            return;
        }
        int nl = text.indexOf('\n', start);
        mSelStart = start;
        mSelEnd = nl < 0 ? text.length() : nl;
        invalidate();
    }

    public boolean onHighlightNextPage() {
        return onNextPage(0, 0);
    }

    public boolean onHighlightPrevPage() {
        return onPrevPage(0, 0);
    }

    /** The selected text (at most maxLength characters when that is positive). */
    public String getHighlightContent(int maxLength, int from) {
        if (mSelStart < 0 || mChapters.isEmpty()) {
            return "";
        }
        String s = mChapters.get(mChapIndex).text.substring(mSelStart, mSelEnd);
        return maxLength > 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public String getHighlightPosition(boolean start) {
        if (mSelStart < 0) {
            return "";
        }
        return createPosition(mChapIndex, start ? mSelStart : mSelEnd, false);
    }

    public int getHighlightParagraphChapterIndex() {
        return mChapIndex;
    }

    /** Index of the paragraph the selection starts in. */
    public int getHighlightParagraphID() {
        if (mSelStart < 0 || mChapters.isEmpty()) {
            return 0;
        }
        String text = mChapters.get(mChapIndex).text;
        int count = 0;
        for (int i = 0; i < mSelStart; i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    public int getHighlightParagraphSrcOff() {
        if (mSelStart < 0 || mChapters.isEmpty()) {
            return 0;
        }
        String text = mChapters.get(mChapIndex).text;
        return mSelStart - (text.lastIndexOf('\n', Math.max(0, mSelStart - 1)) + 1);
    }

    public void exitHighlight() {
        clearSelection();
        invalidate();
    }

    public void enterSearchHighlight(String keywords) {
        invalidate();
    }

    public void exitSearchHighlight() {
        invalidate();
    }

    /** A stored highlight within one chapter is kept and drawn underlined. */
    public void addHighlightItem(long id, int type, String positionStart, String positionEnd) {
        int[] start = parsePosition(positionStart);
        int[] end = parsePosition(positionEnd);
        if (start != null && end != null && start[0] == end[0]) {
            mHighlightItems.put(id, new int[]{start[0], start[1], end[1]});
            invalidate();
        }
    }

    public void editHighlightItem(long id, int oldType, int newType) {
    }

    public void deleteHighlightItem(long id, int type) {
        mHighlightItems.remove(id);
        invalidate();
    }

    public void clearHighlightItems() {
        mHighlightItems.clear();
        invalidate();
    }

    public boolean isHighlightOverlap(int type) {
        return false;
    }

    public long[] deleteHighlightOverlap(int type) {
        return null;
    }

    /** Makes the selection a highlight; nothing overlaps here, so it is never merged. */
    public boolean createHighlight(long id, int type, int style, int[] ids, MarkResult result) {
        if (result != null) {
            result.merged = false;
            result.markPosS = getHighlightPosition(true);
            result.markPosE = getHighlightPosition(false);
        }
        if (mSelStart >= 0) {
            mHighlightItems.put(id, new int[]{mChapIndex, mSelStart, mSelEnd});
        }
        return mSelStart >= 0;
    }

    public void setOpenGraphKeywordMode(boolean open) {
    }

    public void refreshGraphKeywordHighLight() {
    }

    public String getGraphKeywordContent(int index) {
        return null;
    }

    public boolean isCurtPageSupportWriteIdea() {
        return mOpened;
    }

    // ---- pages the engine added (fee, ads, patches); a text book has none ----

    public boolean isHtmlFeePageCur() {
        return false;
    }

    public boolean isContainFeeHtmlCur() {
        return false;
    }

    public boolean isOnlyContainChapterPatchCur() {
        return false;
    }

    public boolean isPatchPageCur() {
        return false;
    }

    public void reloadChapterPatchItem(boolean all) {
    }

    public void reloadFeeHtml(int[] indexes) {
    }

    public void removePatchPage(int id) {
    }

    public void removeCurtPatchPage() {
    }

    public JNIAdItem[] getCurtPageAdList() {
        return null;
    }

    public JNIAdItem[] getPageAdList(int pageIndex) {
        return null;
    }

    public void insertAdItemInCurtPage(JNIAdItem[] items) {
    }

    public int getLashAdTypeCur() {
        return -1;
    }

    /** The text of an html page item (tags dropped); a text book lays out no html, so all of it. */
    public String extractHtmlContentAbove(JNIHtmlItem item, float height) {
        if (item == null || item.htmlData == null) {
            return "";
        }
        try {
            String html = new String(item.htmlData, "UTF-8");
            return html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", "").replaceAll("<[^>]+>", "").trim();
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    public JNIGalleryImageInfo getCurGalleryInfo(int galleryId) {
        return null;
    }

    public void setGalleryIndex(int galleryId, int index) {
    }

    /** Chapter tokens are for DRM books; a text book needs none. */
    public long getTokenExpireTime(int chapIndex) {
        return 0;
    }

    // ---- config the reader sets ----

    public void setFineBook(boolean fineBook) {
        mFineBook = fineBook;
    }

    public void setIsMainTextUseSystemFont(boolean useSystemFont) {
        mUseSystemFont = useSystemFont;
    }

    public void setTouchMinMoveDistance(int distance) {
    }

    public void setConfigEffectMode(int mode) {
        mEffectMode = mode;
    }

    public void setConfigEnableFlag(int flag) {
    }

    public void setConfigBg(int color, String imgPath, boolean useImg) {
        mBgColor = color;
        mBgImgPath = useImg ? imgPath : null;
    }

    public void setConfigFontColor(int color) {
        mFontColor = color;
    }

    public void setConfigLineSpaceInnerPer(float per) {
    }

    public void setConfigLineSpacePer(float per) {
        mLineSpacePer = per;
    }

    public void setConfigSectSpaceInnerPer(float per) {
    }

    public void setConfigSectSpacePer(float per) {
        mSectSpacePer = per;
    }

    public void setConfigScrollMode(int mode) {
        mScrollMode = mode;
    }

    public void setConfigScrollSpeed(int speed) {
        mScrollSpeed = speed;
    }

    public void setConfigFontFamily(String family) {
        mFontFamily = family;
        // the family's font as the app registered it; none (the system default) draws with the default
        mTextPaint.setTypeface(FontManager.getInstance().loadTypeface(family));
    }

    public void setConfigFontEnFamily(String family) {
    }

    public void setConfigDefFontSize(float size) {
        mDefFontSize = size;
    }

    public void setConfigFontSize(float size) {
        if (size > 0) {
            mFontSize = size;
        }
    }

    public void setConfigInfobarFontSize(float size) {
        if (size > 0) {
            mInfobarFontSize = size;
        }
    }

    public void setConfigActiveImageBorder(float border) {
    }

    public void setConfigMargin(int left, int top, int right, int bottom) {
        mMarginLeft = left;
        mMarginTop = top;
        mMarginRight = right;
        mMarginBottom = bottom;
    }

    public void setConfigPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    public void setConfigMiddleRidge(int width) {
    }

    public void setConfigLowMemory(boolean lowMemory) {
    }

    public void setConfigInfobarH(int topHeight, int bottomHeight) {
        mInfobarTopHeight = topHeight;
        mInfobarHeight = bottomHeight;
    }

    public void setConfigIsVerticalLayout(boolean vertical) {
        mVerticalLayout = vertical;
    }

    public void setConfigLanguage(int language) {
        mLanguageMode = language;
    }

    public void setConfigEnableKeyTouchEvent(boolean enable) {
    }

    public void setInformationIdeaRectParam(RectF rect) {
    }

    public void setInformationTimeParam(String time) {
        mInfoTime = time;
        invalidate();
    }

    public void setInformationPowerParam(float power) {
        mInfoPower = power;
    }

    public void setEnableSerialFullProgress(boolean enable) {
    }

    public void setEnableBgDivide(boolean enable) {
    }

    public void setEnableAdMode(boolean enable) {
    }

    public void setEnablePreload(boolean enable) {
    }

    public void setForceFullscreenBgContainLayout(boolean force) {
    }
}
