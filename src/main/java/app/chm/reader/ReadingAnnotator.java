/*
 * Reader base class that keeps a book's highlights, percent ideas, bookmarks and reading progress
 * in step between the native layout core, the local database and a listener held in callbackRef.
 * isLocked drives opening: it copies book properties into bookItem, applies read settings, inserts
 * covers, starts the recommender, loads highlights and then opens the saved position. Highlight
 * changes go to DBAdapter first, then to layoutCore, and, while callbackRef yields a listener, to
 * that listener with a cloud key built from the book fingerprint and the start and end positions.
 * Many methods do nothing or return a default when layoutCore is null. onTouch saves the position,
 * percent and read history and can move the book to the front of the shelf.
 */
package app.chm.reader;

import android.database.Cursor;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import zalverel.bookrecommend.BookRecommendManager;
import zalverel.cloud.CloudBookUtils;
import zalverel.cloud.CloudManager;
import zalverel.server.HighlightStore;
import app.idea.db.PercentIdeaDao;
import app.idea.db.ReadStatTableSchema;
import zalverel.readhistory.ReadHistoryDao;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

public abstract class ReadingAnnotator extends BaseBookReader {
    /**
     * Created by initRecommender on its first successful run and reused afterwards; its position
     * callback writes recommendations into layoutCore.
     */
    public BookRecommendManager recommender;

    public ReadingAnnotator(String url) {
        super(url);
    }

    /**
     * Passes the list to DBAdapter.deleteBookMarks, so the given bookmarks are removed, and
     * returns that call's result.
     */
    @Override
    public boolean addBookMarks(ArrayList<BookMark> endNoteBookMarks) {
        return DBAdapter.getInstance().deleteBookMarks(endNoteBookMarks);
    }

    /**
     * With no bookProperty loaded yet the answer is true; otherwise canTextToSpeach decides.
     */
    @Override
    public boolean canShowDictionary() {
        return bookProperty == null || bookProperty.canTextToSpeach();
    }

    /**
     * Stores a bookmark at the layout's current position with its percent, the book id, a summary
     * capped at 50 by Util.getMaxLenStr and the current time. Returns false with no layout or no
     * position, or when the insert returns -1. The category and coordinates are not read.
     */
    @Override
    public boolean isTouchOnLink(String category, float x, float y) {
        if(this.layoutCore == null) {
            return false;
        }

        String position = this.layoutCore.getPosition();
        if(position == null) {
            return false;
        }

        BookMark mark = new BookMark();
        mark.mPositon = position;
        mark.mPercent = this.layoutCore.getPositionPercent();
        mark.mBookID = this.bookItem.mID;
        mark.mSummary = Util.getMaxLenStr(this.layoutCore.getPositionContent(), 50);
        long now = System.currentTimeMillis();
        mark.mDate = now;
        return DBAdapter.getInstance().insertBookMark(mark) == -1 ? false : true;
    }

    /**
     * A null bookProperty counts as ready; otherwise the book's canCopy flag decides.
     */
    @Override
    public boolean isLayoutReady() {
        return bookProperty == null || bookProperty.canCopy();
    }

    public ArrayList<String> getRecommendWords() {
        return null;
    }

    @Override
    public Positon findPosition(String keyContent) {
        return null;
    }

    /**
     * A null bookProperty allows it; otherwise canFanjianConversion decides, and applyReadConfig
     * uses this result to gate the language setting.
     */
    @Override
    public boolean canCopy() {
        return bookProperty == null || bookProperty.canFanjianConversion();
    }

    @Override
    public boolean hasPendingDownload() {
        return false;
    }

    @Override
    public String getChapterTitle(String url) {
        return null;
    }

    /**
     * Does nothing unless both bean and layoutCore are set. A BookHighLight is removed from the
     * database and from the layout by its id and type; any other bean is cast to PercentIdeaBean
     * and deleted through PercentIdeaDao.
     */
    @Override
    public void deleteIdea(LocalIdeaBean bean) {
        if(bean != null && this.layoutCore != null) {
            boolean isHighlight = bean instanceof BookHighLight;
            if(isHighlight) {
                DBAdapter.getInstance().deleteHighLight(bean.id);
                this.layoutCore.deleteHighlightItem(bean.id, ((BookHighLight)bean).getType());
            }
            else {
                PercentIdeaDao.getShared().delete(((PercentIdeaBean)bean));
            }

            // Listener steps run only while callbackRef is set and its get() returns a listener.
            // For a highlight, the cloud key is rebuilt from the book fingerprint and its start
            // and end positions before the bean is passed to addHighlight.
            if(this.callbackRef != null && this.callbackRef.get() != null) {
                if(isHighlight) {
                    ((BookHighLight)bean).unique = CloudBookUtils.buildKey(CloudBookUtils.computeBookFingerprint(this.getBookItem()), ((BookHighLight)bean).positionS, ((BookHighLight)bean).positionE);
                    (this.callbackRef.get()).addHighlight(((BookHighLight)bean));
                }
                else if((bean instanceof PercentIdeaBean)) {
                    (this.callbackRef.get()).removePercentIdea(((PercentIdeaBean)bean));
                }

                // Private ideas are removed only locally; all others are also sent to
                // uploadDelete.
                if(!bean.isPrivate()) {
                    (this.callbackRef.get()).uploadDelete(bean, false, null);
                }

                // The info bar is refreshed only after a percent idea is removed.
                if((bean instanceof PercentIdeaBean)) {
                    this.layoutCore.onRefreshInfobar();
                }
            }
        }
    }

    @Override
    public HighlightStore getHighlightStore() {
        return null;
    }

    @Override
    public boolean isSelecting() {
        return true;
    }

    @Override
    public String getSelectedText() {
        return null;
    }

    // Traditional/simplified conversion only stays on when the book allows it
    public void applyReadConfig() {
        boolean enabled = true;
        Config_Read readConfig = ConfigMgr.getInstance().getReadConfig();
        // Language is 1 only when canCopy allows it and the saved flag is on. For example, canCopy
        // false with mLanguage true gives 0, and the saved flag is then switched off.
        int language = !this.canCopy() || !readConfig.mLanguage ? 0 : 1;
        if(language == 0) {
            enabled = false;
        }

        readConfig.mLanguage = enabled;
        this.layoutCore.setConfigLanguage(language);
        // Vertical layout and the turn effect are reset only when useVerticalLayout differs from
        // the saved vertical-layout flag.
        if(this.useVerticalLayout() != ConfigMgr.getInstance().getReadConfig().mIsVLayout) {
            this.layoutCore.setConfigIsVerticalLayout(this.useVerticalLayout());
            this.layoutCore.reloadTurnEffect();
        }

        // Called after both setters, so a single apply covers the language change and any layout
        // change.
        this.layoutCore.applyConfigChange();
    }

    /**
     * Returns whether a bookmark already exists at the current position. No layout gives false; a
     * null position gives true. The category and coordinates are not read.
     */
    @Override
    public boolean onLongPress(String category, float x, float y) {
        if(this.layoutCore == null) {
            return false;
        }
        String position = this.layoutCore.getPosition();
        if(position == null) {
            return true;
        }

        BookMark mark = new BookMark();
        mark.mPositon = position;
        mark.mBookID = this.bookItem.mID;
        return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(mark.mBookID, mark.mPositon);
    }

    @Override
    public boolean canSelectText() {
        return false;
    }

    @Override
    public void onSelectionChanged(Object object, float x, float y) {
    }

    /**
     * A highlight is edited only when layoutCore is set. Its old type is captured before the
     * remark is replaced, and both the old and the new type are passed to editHighlightItem.
     */
    @Override
    public void addIdea(LocalIdeaBean bean, String content) {
        if(bean != null) {
            String result = "";
            if((bean instanceof BookHighLight) && this.layoutCore != null) {
                int oldType = ((BookHighLight)bean).getType();
                bean.remark = content;
                // Null or empty content leaves remarkSimpleFormat as the empty string.
                if (!StringUtils.isNullString(content)) {
                    result = ZyEditorHelper.fromHtmlOnlyHandleEmot(bean.remark);
                }
                bean.remarkSimpleFormat = result;
                DBAdapter.getInstance().updateHighLight((BookHighLight)bean);
                this.layoutCore.editHighlightItem(bean.id, oldType, ((BookHighLight)bean).getType());
            }
            else if (!(bean instanceof BookHighLight)) {
                // Any other bean gets style set to the current time and is stored through
                // PercentIdeaDao. Empty content again gives an empty simple format.
                bean.style = System.currentTimeMillis();
                bean.remark = content;
                content = StringUtils.isNullString(content) ? result : ZyEditorHelper.fromHtmlOnlyHandleEmot(bean.remark);
                bean.remarkSimpleFormat = content;
                PercentIdeaDao.getShared().update((PercentIdeaBean)bean);
            }
        }
    }

    @Override
    public ArrayList<LocalIdeaBean> getLocalIdeas() {
        // Combines this book's database highlights with its percent ideas. A null result from
        // either query is skipped, and the merged list is sorted with the style comparator.
        ArrayList arr = new ArrayList();
        ArrayList arr2 = DBAdapter.getInstance().queryHighLightsList(this.bookItem.mID);
        if(arr2 != null) {
            arr.addAll(arr2);
        }

        arr2 = PercentIdeaDao.getShared().findByBookId(this.bookItem.mID);
        if(arr2 != null) {
            arr.addAll(arr2);
        }
        Collections.sort(arr, CloudBookUtils.createLocalIdeaStyleComparator());

        // Rebuilds each entry's remarkSimpleFormat from its HTML remark. The size check keeps the
        // do-while from running on an empty list.
        int arr2Size = arr.size();
        if (arr2Size > 0) {
            int i = 0;
            do {
                LocalIdeaBean local = (LocalIdeaBean) arr.get(i);
                local.remarkSimpleFormat = ZyEditorHelper.fromHtmlOnlyHandleEmot(local.remark);
                i ++;
            } while (i < arr2Size);
        }

        return arr;
    }

    @Override
    public ArrayList<BookMark> getBookMarks() {
        return DBAdapter.getInstance().queryBookMarksA(this.bookItem.mID);
    }

    @Override
    public boolean canExportNotes() {
        return false;
    }

    @Override
    public void onBookOpened() {
        // Clears the highlight items held by the layout; does nothing without layoutCore.
        if(this.layoutCore == null) {
            return;
        }

        this.layoutCore.clearHighlightItems();
    }

    @Override
    public void updateHighlight(BookHighLight bookHighLight, int direction) {
        // The direction argument is stored as the highlight's color and saved.
        bookHighLight.color = direction;
        DBAdapter.getInstance().updateHighLight(bookHighLight);
    }

    @Override
    public long getPositionOffset(String remark,int direction) {
        // Creates the highlight through addHighlight with detail on and returns its id. Returns -1
        // when addHighlight returns null, which happens when there is no layoutCore.
        BookHighLight bookHighLight = this.addHighlight(remark,direction,true);
        long l = -1;
        if(bookHighLight != null) {
            l = bookHighLight.id;
        }
        return l;
    }

    @Override
    public void refreshLayout() {
        // Removes overlapping highlights in two passes of deleteHighlightOverlap, first with
        // argument 0 and then with 1.
        long[] delItems = this.layoutCore.deleteHighlightOverlap(0);
        if(delItems != null && delItems.length > 0) {
            // Start and end positions are read from the rows before they are deleted, because the
            // cloud keys are built from them. If the fingerprint is blank, this pass deletes
            // nothing from the database.
            String bookKey = CloudBookUtils.computeBookFingerprint(this.getBookItem());
            if(!StringUtils.isBlank(bookKey)) {
                ArrayList<String> uniqueIdList = new ArrayList<>();
                Cursor cursor = DBAdapter.getInstance().queryHighLightByKeyIds(delItems);
                while(cursor.moveToNext()) {
                    String sStart = cursor.getString(cursor.getColumnIndex("positionstart"));
                    String sEnd = cursor.getString(cursor.getColumnIndex("positionend"));
                    String key = CloudBookUtils.buildKey(bookKey, sStart, sEnd);
                    uniqueIdList.add(key);
                }
                cursor.close();

                for(int i = 0; i < delItems.length; i++) {
                    DBAdapter.getInstance().deleteHighLight(delItems[i]);
                }

                // All collected keys for this book are queued with CloudManager in a single call.
                CloudManager.getInstance().queueIdsUnconditional(2, bookKey, uniqueIdList);
            }
        }

        // The second pass deletes each row. When the listener knows the highlight, it sends a
        // delete flagged by whether the remark is empty and then passes the highlight to
        // addHighlight.
        delItems = this.layoutCore.deleteHighlightOverlap(1);
        if(delItems != null && delItems.length > 0) {
            for(int i = 0; i < delItems.length; i++) {
                DBAdapter.getInstance().deleteHighLight(delItems[i]);
                if(this.callbackRef != null && this.callbackRef.get() != null) {
                    BookHighLight bookHighLight = (this.callbackRef.get()).getHighlightById(delItems[i]);
                    if(bookHighLight != null) {
                        bookHighLight.unique = CloudBookUtils.buildKey(CloudBookUtils.computeBookFingerprint(this.getBookItem()), bookHighLight.positionS, bookHighLight.positionE);
                        (this.callbackRef.get()).uploadDelete(bookHighLight, TextUtils.isEmpty(bookHighLight.remark), null);
                        (this.callbackRef.get()).addHighlight(bookHighLight);
                    }
                }
            }
        }
    }

    // Creates a highlight at the current selection; merges overlapping ones and their remarks
    public BookHighLight addHighlight(String comment, int color, boolean detail) {
        // Without layoutCore nothing is created and null is returned.
        if (this.layoutCore == null) {
            return null;
        }

        BookHighLight highlight = new BookHighLight();
        highlight.bookId = this.bookItem.mID;
        highlight.positionS = this.layoutCore.getHighlightPosition(true);
        highlight.positionE = this.layoutCore.getHighlightPosition(false);
        int max_length = -1;
        highlight.summary = this.layoutCore.getHighlightContent(max_length, 0);
        highlight.remark = comment;
        highlight.color = color;
        // The row is inserted first so its id can serve as notesId and as the layout's key for the
        // mark.
        highlight.id = DBAdapter.getInstance().insertHighLight(highlight);
        highlight.unique = CloudBookUtils.buildKey(CloudBookUtils.computeBookFingerprint(this.bookItem), highlight.positionS, highlight.positionE);
        highlight.mIdea = new ParagraphIdeaBean();
        // chapterId is one-based: layout chapter index 0 is stored as 1.
        highlight.mIdea.chapterId = this.layoutCore.getHighlightParagraphChapterIndex() + 1;
        highlight.mIdea.paragraphId = (this.layoutCore.getHighlightParagraphID());
        highlight.mIdea.paragraphOffset = (this.layoutCore.getHighlightParagraphSrcOff());
        highlight.mIdea.notesId = (highlight.id);
        String chapterNameCur = this.layoutCore.getChapterNameCur();
        // An empty chapter name falls back to idea_from_chapter formatted with the one-based
        // current chapter index; for example, index 4 gives 5.
        if (TextUtils.isEmpty(chapterNameCur)) {
            chapterNameCur = String.format(APP.getString(R.string.idea_from_chapter), (getCurrentChapterIndex() + 1));
        } else {
            chapterNameCur = this.layoutCore.getChapterNameCur();
        }
        highlight.mIdea.chapterName = chapterNameCur;
        highlight.mIdea.noteType = (2);
        // The listener hears only about rows whose insert succeeded (id not -1).
        if (this.callbackRef != null && this.callbackRef.get() != null && highlight.id != -1) {
            this.callbackRef.get().updateHighlight(highlight);
        }
        int[] iArr = new int[]{0, 1};
        // Layout marking and merging happen only for positive ids, but the idea row at the end is
        // inserted either way.
        if (highlight.id > 0) {
            StringBuilder paraSummary;
            MarkResult result = new MarkResult();
            this.layoutCore.createHighlight(highlight.id, highlight.getType(), 1, iArr, result);
            // When the new mark absorbs existing marks, their ids come back from getDelItems and
            // their remarks are collected from the database.
            if (result.isMerged()) {
                long delItems[] = result.getDelItems();
                paraSummary = new StringBuilder();
                int storeFromOld = 0;
                Cursor cursor = DBAdapter.getInstance().queryHighLightByKeyIds(delItems);
                while (cursor.moveToNext()) {
                    String tempRemark = cursor.getString(cursor.getColumnIndex("remark"));
                    // storeFromOld is reset for every row, so after the loop it reflects only the
                    // last row read. hasRemark stays true if any row's remark type was 1.
                    if (BookHighLight.getType(tempRemark) == 1) {
                        storeFromOld = 1;
                    } else {
                        storeFromOld = 0;
                    }
                    if (storeFromOld != 0) {
                        highlight.hasRemark = true;
                        // Remarks are joined only when detail is set, each followed by a newline;
                        // the trailing newline is removed after the loop.
                        if (detail) {
                            paraSummary.append(tempRemark);
                            paraSummary.append("\n");
                        }
                    }
                }
                cursor.close();
                if (paraSummary.length() > 0) {
                    paraSummary.deleteCharAt(paraSummary.length() - 1);
                }
                // A paragraph mark replaces the new idea bean with the stored one, whose chapterId
                // is recomputed.
                if (result.getParagraphMarkType() != -1) {
                    ParagraphIdeaBean tempPara = ReadStatTableSchema.getInstance().findByParagraphMarkId(result.getParagraphMarkID());
                    if (tempPara != null) {
                        tempPara.chapterId = this.layoutCore.getHighlightParagraphChapterIndex() + 1 ;
                        highlight.mIdea = tempPara;
                    }
                }
                highlight.mIdea.noteType = 1;
                int mt = 0;
                // Every merged row is deleted. If any merged highlight known to the listener is
                // private, mt becomes 1 and the note type ends as 1; otherwise it ends as 2.
                for (int i = 0; i < delItems.length; i++) {
                    DBAdapter.getInstance().deleteHighLight(delItems[i]);
                    if (this.callbackRef != null && this.callbackRef.get() != null) {
                        BookHighLight temphighLightMerge = this.callbackRef.get().getHighlightById(delItems[i]);
                        if (temphighLightMerge != null) {
                            temphighLightMerge.unique = CloudBookUtils.buildKey(CloudBookUtils.computeBookFingerprint(this.getBookItem()), temphighLightMerge.positionS, temphighLightMerge.positionE);
                            if (temphighLightMerge.isPrivate()) {
                                mt = 1;
                            }
                            this.callbackRef.get().uploadDelete(temphighLightMerge, TextUtils.isEmpty(temphighLightMerge.remark), null);
                            this.callbackRef.get().addHighlight(temphighLightMerge);
                        }
                    }
                }
                boolean marked = true;
                highlight.mIdea.noteType = mt == 0 ? 2 : 1;
                // The new comment is appended directly after the old remarks. For example, old
                // remarks "a" and "b" with detail on and comment "c" give "a\nbc".
                if (comment != null) {
                    paraSummary.append(comment);
                }
                // Non-empty collected text becomes the remark. Otherwise the remark is "" when
                // storeFromOld is set and null when it is not.
                String remark = storeFromOld != 0 ? "" : null;
                // The highlight takes the merged range from the result, so its summary and cloud
                // key cover that range.
                highlight.positionS = result.getMarkPosS();
                highlight.positionE = result.getMarkPosE();
                highlight.summary = this.layoutCore.getHighlightContent((int) highlight.id, storeFromOld);
                if (paraSummary.length() <= 0) {
                    marked = false;
                }
                if (marked) {
                    remark = paraSummary.toString();
                }
                highlight.remark = remark;
                highlight.style = (System.currentTimeMillis());
                DBAdapter.getInstance().updateHighLight(highlight);
                // A merged highlight that is not private is uploaded as a save with its rebuilt
                // key.
                if (this.callbackRef != null && this.callbackRef.get() != null && !highlight.isPrivate()) {
                    highlight.unique = (CloudBookUtils.buildKey(CloudBookUtils.computeBookFingerprint(this.getBookItem()), highlight.positionS, highlight.positionE));
                    this.callbackRef.get().uploadSave(highlight, TextUtils.isEmpty(highlight.remark), null);
                }
            }
        }
        // Runs on every path past the null check, including one where the insert failed.
        ReadStatTableSchema.getInstance().insert(highlight.mIdea);
        return highlight;
    }

    @Override
    public boolean isZyEpub() {
        return false;
    }

    @Override
    public boolean isMobi() {
        // Always true here, which lets initRecommender proceed.
        return true;
    }

    @Override
    public boolean removeBookMark(BookMark reflowBookMark) {
        // Deletes the bookmark by its mID only.
        return DBAdapter.getInstance().deleteBookMark(reflowBookMark.mID);
    }

    @Override
    public ArrayList<BookHighLight> getHighLights() {
        return DBAdapter.getInstance().queryHighLightsList(this.bookItem.mID);
    }

    @Override
    public boolean isLocked() {
        // Opens the book. It first loads bookProperty and copies the author, name, type and id
        // into bookItem before saving it. This must come before applyReadConfig, whose canCopy
        // call reads bookProperty. Returns the result of openPosition for readPosition.
        if(this.layoutCore == null) {
            return false;
        }

        this.bookProperty = this.layoutCore.getBookProperty();
        if(this.bookProperty != null) {
            this.bookItem.mAuthor = this.bookProperty.getBookAuthor();
            this.bookItem.mName = this.bookProperty.getBookName();
            // A file whose head has no store id (plain text) keeps the id the shelf knows it by.
            if (this.bookProperty.getBookId() != 0) {
                this.bookItem.mBookID = this.bookProperty.getBookId();
            }
            this.bookItem.mType = this.bookProperty.getBookType();
            DBAdapter.getInstance().updateBook(this.bookItem);
        }

        this.applyReadConfig();
        this.layoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
        this.layoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
        this.initRecommender();
        // The recommender and the highlights are set up before openPosition runs.
        this.loadHighlights();
        return this.layoutCore.openPosition(this.readPosition, this.pageTurnEnabled);
    }

    @Override
    public void onTouch(float x, float y) {
        // Saves reading progress. Without an opened layout, only the read time is refreshed. With
        // one, the position, the percent and a read history entry are saved first. A book whose
        // mID is -1 is inserted; any other is updated and, under time sort, moved to the front.
        BookItem bookItem;
        String position;
        String summary;
        if (this.layoutCore == null || !this.layoutCore.isBookOpened()) {
            bookItem = this.bookItem;
            bookItem.mReadTime = (System.currentTimeMillis());
            if (this.bookItem.mID == -1) {
                DBAdapter.getInstance().insertBook(this.bookItem);
            } else {
                DBAdapter.getInstance().updateBook(this.bookItem);
                if (BookSHUtil.isTimeSort()) {
                    DBAdapter.getInstance().pushBookToFirstOrder(this.bookItem.mID);
                }
            }
        } else {
            position = this.layoutCore.getPosition();
            // A null position returns before anything is saved.
            if (position == null) {
                return;
            }
            bookItem = this.bookItem;
            bookItem.mReadPosition = (position);
            bookItem = this.bookItem;
            bookItem.mReadPercent = (this.layoutCore.getPositionPercent());
            summary = this.layoutCore.getChapterNameCur();
            // The status joins hasNextChapter and isEnd with '#', giving for example "true#false".
            String status = this.hasNextChapter() + "#" + this.bookItem.isEnd();
            ReadHistoryDao.getInstance().saveReadHistoryWithStatus(this.bookItem, toValidCatalogIndex(this.layoutCore.getChapIndexCur()), -1, summary, status);
            this.bookItem.mReadTime = (System.currentTimeMillis());
            if (this.bookItem.mID == -1) {
                DBAdapter.getInstance().insertBook(this.bookItem);
            } else {
                DBAdapter.getInstance().updateBook(this.bookItem);
                if (BookSHUtil.isTimeSort()) {
                    DBAdapter.getInstance().pushBookToFirstOrder(this.bookItem.mID);
                }
            }
        }
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public int getPageIndex() {
        // Returns the catalog count, or 0 with no layout; initRecommender passes this value as the
        // page index.
        if (this.layoutCore == null) {
            return 0;
        }
        return this.layoutCore.getCatalogCount();
    }

    @Override
    public ArrayList<ChapterItem> getChapters(boolean reload) {
        // Builds the chapter list from the catalog once and caches it; later calls return the
        // cache whatever reload is. If layoutCore is null on the first call, an empty list is
        // cached.
        int chapterCount = 0;
        if (this.chapters == null) {
            this.chapters = new ArrayList();
            if (this.layoutCore != null) {
                chapterCount = this.layoutCore.getCatalogCount();
                int i = 0;
                while (i < chapterCount) {
                    this.chapters.add((ChapterItem) this.layoutCore.getCatalogItemByPositon(i));
                    i++;
                }
            }
        }
        return (ArrayList) this.chapters;
    }

    public void initRecommender() {
        // Runs only when isMobi is true. The manager and its listener are created once, and each
        // call then updates it with the book, getRecommendWords (null here) and getPageIndex. Any
        // exception is printed and ignored.
        if(!this.isMobi()) {
            return;
        }

        try {
            if(this.recommender == null) {
                this.recommender = new BookRecommendManager();
                this.recommender.setPositionListener(new BookRecommendManager.PositionListener() {
                    @Override
                    public void onPosition(String content, int start, int end) {
                        // A recommendation is dropped if the layout is gone by the time it
                        // arrives.
                        if(ReadingAnnotator.this.layoutCore != null) {
                            ReadingAnnotator.this.layoutCore.insertRecomend(content, start, end);
                        }
                    }
                });
            }

            this.recommender.update(this.bookItem, this.getRecommendWords(), this.getPageIndex());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
