/*
 * Builds and drives the reader's catalog window: a paged window with chapter, bookmark and (from
 * showChapterWindow) note lists, plus the long-press menus that delete, rename or clear bookmarks
 * and notes. The controller keeps shared state: the reader, the window, the list adapters and
 * pagers. showChapterWindow or showMarkWindow must run first, because the menus, deletes and
 * bottom buttons read bookReader, markAdapter, chapterPager and chapListWindow. Each delete first
 * queues cloud sync keys built from the book's fingerprint. It then removes the rows from the
 * database, updates the adapters and sends an app message. The bottom buttons start a chapter
 * download, export notes as text, or open the book's detail page.
 */
package zalverel.wonderfulnotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.window.IWindowControl;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterCatalog;
import app.chm.reader.Ebk3VelvaLor;
import app.velvalor.BookPackDownloader;
import zalverel.chm.ChmChapter;
import zalverel.cloud.CloudBookUtils;
import zalverel.cloud.CloudManager;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;
import zalverel.epub.SerializedEpubHelper;
import zalverel.idea.IdeaDialog;
import zalverel.idea.IdeaManager;
import app.idea.db.PercentIdeaDao;
import zalverel.idea2.UiItem;
import app.plugin.PageRouter;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import zalverel.c7JatnSX4O.ColorUtils2;
import zalverel.serializedepub.ChapPackDownloadTask;
import zalverel.serializedepub.DownloadManager;
import zalverel.serializedepub.OrderFeeDispatcher;
import app.util2.StringUtils;
import app.util2.TemplateRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChapterMenuController {

    /**
     * The last long-press menu shown. removeIdea, showIdeaEditor and showDeleteDialog dismiss it
     * before acting, so it does not stay over the changed list.
     */
    public ZYDialog menuDialog;
    /**
     * Created only in showChapterWindow, and stays null when the window was built by
     * showMarkWindow. Most callers check for null, but showIdeaEditor, saveNoteFile and
     * buildNoteText use it directly.
     */
    public WonderfulNotesPanel notesPanel;
    /**
     * Set through setWindowStatusListener and reapplied to the window on every show call, so a
     * listener set after the window exists still takes effect on the next show.
     */
    public ListenerWindowStatus windowStatusListener;

    public Activity activity;

    public IdeaManager ideaManager;
    public BaseBookReader bookReader;

    /**
     * Replaced by every menu this class builds (note, bookmark and export). onConfigChanged
     * dismisses the dialog of whichever helper was built last.
     */
    public ListDialogHelper listDialogHelper;
    public RenderConfig renderConfig;


    /**
     * Chapter list adapter, rebuilt on each setupChapterList: a SimpleChapterAdapter for book type
     * 3, otherwise a ChapterListAdapter. The refresh branch of showChapterWindow feeds new data
     * through this field.
     */
    public IdeaListBaseAdapter listAdapter;
    public SimpleChapterAdapter simpleChapterAdapter;
    /**
     * Bookmark list adapter built in setupMarkList. removeIdea and showDeleteDialog edit it in
     * place, so it must exist before any bookmark menu action runs.
     */
    public BookmarkListItem markAdapter;
    /**
     * Pager views, each holding a list with id list_id and an empty-state scroll view.
     * cacheProgressListener and the refresh branch of showChapterWindow look up the chapter list
     * through chapterPager.
     */
    public ViewGroup chapterPager;
    public ViewGroup markPager;
    public ViewGroup extraPager;
    /**
     * Stays false until the posted restore in setupMarkList has run. This stops scroll callbacks
     * that arrive during setup from overwriting the saved bookmark scroll position.
     */
    public boolean savingMarkPosition = false;
    /**
     * Last scroll state reported by either the chapter list or the bookmark list (0 is the idle
     * state). refreshPanelIfNeeded refreshes only while it is 0.
     */
    public int scrollState = 0;
    public ChapterItemActionListener chapItemListener;

    /**
     * Stores only the activity. The reader, window and adapters are filled in later by the show
     * methods.
     */
    public ChapterMenuController(Activity activity) {
        this.activity = activity;
    }

    /**
     * 移除点击项,并刷新列表
     * remove the selected item
     *
     * @param object
     */
    private void removeIdea(Object object, int position) {
        if (this.menuDialog != null) {
            this.menuDialog.dismiss();
        }
        // Bookmark path: queue its cloud delete key, delete the database row, drop it from the
        // adapter, then recheck whether the empty placeholder must show.
        if (object instanceof BookMark) {
            BookMark bm = (BookMark) object;
            removeBookMarkNote(bm);
            // 数据库删除
            DBAdapter.getInstance().deleteBookMark(bm.mID);
            this.markAdapter.removeItem(object);
            this.markAdapter.notifyDataSetChanged();
            updateEmptyView(this.markAdapter, this.markPager);

            // Message 309 goes out only for bookmark removal. Message 300 below follows every
            // call, including when the object is neither a bookmark nor a note.
            APP.sendEmptyMessage(309);
        } else if (object instanceof LocalIdeaBean) {
            LocalIdeaBean localBean = (LocalIdeaBean) object;

            // Note path: queue the cloud key, delete through the reader, then tell the panel which
            // row went away by its position. Callers from the bookmark menu pass 0, which this
            // branch never sees.
            syncIdeaToCloud(localBean);

            this.bookReader.deleteIdea(localBean);
            if (this.notesPanel != null) {
                this.notesPanel.onItemRemoved(object, position);
            }
        }

        APP.sendEmptyMessage(300);
    }

    /**
     * 清空书签前，把本书全部书签的同步键交给云同步。
     */
    private void syncBookmarks() {
        // Book types 3 and 4 never take part in cloud sync. The same guard and the
        // blank-fingerprint check open all four sync helpers.
        if (this.bookReader.getBookItem().mType == 3 ||
                this.bookReader.getBookItem().mType == 4) {
            return;
        }
        String fingerprint = CloudBookUtils.computeBookFingerprint(bookReader.getBookItem());
        if (StringUtils.isBlank(fingerprint)) {
            return;
        }
        ArrayList<String> ids = new ArrayList<String>();
        // Keys come from the database rows, so this must run before those rows are deleted
        // (showDeleteDialog keeps that order). A null result counts as zero marks, and an empty id
        // list is still queued.
        ArrayList<BookMark> bookMarks = DBAdapter.getInstance().queryBookMarksA(bookReader.getBookItem().mID);
        int len = bookMarks == null ? 0 : bookMarks.size();
        for (int i = 0; i < len; i++) {
            ids.add(CloudBookUtils.buildPairKey(fingerprint, bookMarks.get(i).mPositon));
        }
        // Bulk clears use queueIdsIfEnabled with the order (fingerprint, kind, ids). Single
        // deletes use queueIdsUnconditional with the order (kind, fingerprint, ids). Kind 1 is
        // used for bookmarks and kind 2 for notes throughout.
        CloudManager.getInstance().queueIdsIfEnabled(fingerprint, 1, ids);
    }

    /**
     * 把删除的单个书签交给云同步。
     */
    private void removeBookMarkNote(BookMark bookMark) {
        if (this.bookReader.getBookItem().mType == 3 ||
                this.bookReader.getBookItem().mType == 4) {
            return;
        }
        String fingerprint = CloudBookUtils.computeBookFingerprint(bookReader.getBookItem());
        if (StringUtils.isBlank(fingerprint)) {
            return;
        }
        // The key pairs the book fingerprint with the mark's stored position, the same form
        // syncBookmarks builds for each mark when clearing.
        String key = CloudBookUtils.buildPairKey(fingerprint, bookMark.mPositon);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(key);
        CloudManager.getInstance().queueIdsUnconditional(1, fingerprint, ids);
    }

    /**
     * 把删除的单条笔记交给云同步。
     */
    private void syncIdeaToCloud(LocalIdeaBean ideaBean) {
        if (this.bookReader.getBookItem().mType == 3 ||
                this.bookReader.getBookItem().mType == 4) {
            return;
        }
        String fingerprint = CloudBookUtils.computeBookFingerprint(bookReader.getBookItem());
        if (StringUtils.isBlank(fingerprint)) {
            return;
        }
        // Percent ideas already carry their own unique key. Position-based notes get a key built
        // from their start and end positions, matching what collectHighlights builds for each
        // highlight.
        String key = ideaBean.isPercent() ? ideaBean.unique
                : CloudBookUtils.buildKey(fingerprint, ideaBean.positionS, ideaBean.positionE);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(key);
        CloudManager.getInstance().queueIdsUnconditional(2, fingerprint, ids);
    }

    /**
     * Handler for bottom button 1. It records the book with AutoReadRecorder and refuses with a
     * toast if a download for this book is already running. It then finds the first chapter that
     * needs caching, from the current chapter on, and dispatches either a chapter-pack order (type
     * 24) or a BookPackDownloader job.
     */
    private void downloadChapters() {
        BookItem bookItem = bookReader.getBookItem();
        int bookId = bookItem.mBookID;
        // Recorded before the in-flight check, so it runs on every press, even when the toast is
        // shown.
        AutoReadRecorder.record(String.valueOf(bookId));

        boolean isTaskDownloading = false;
        // Type 24 books have two chapter-pack task keys, and a running task under either one
        // counts as in progress. Other types ask BookPackDownloader by file path.
        if (bookItem.mType == 24) {
            isTaskDownloading = DownloadManager.getInstance().isDownloading(
                    SerializedEpubHelper.getChapPackTaskKey1(bookId + ""));
            if (!isTaskDownloading) {
                isTaskDownloading = DownloadManager.getInstance().isDownloading(
                        SerializedEpubHelper.getChapPackTaskKey2(bookId + ""));
            }
        } else {
            // 正在下载
            isTaskDownloading = BookPackDownloader.getInstance().isPending(bookItem.mFile);
        }

        if (isTaskDownloading) {
            APP.showToast(R.string.chap_download_ing);
            return;
        }
        // Only an Ebk3VelvaLor or ChapterCatalog reader can answer the per-chapter question
        // below; the loop casts to one of them by book type.
        if ((!(bookReader instanceof Ebk3VelvaLor)) && (!(bookReader instanceof ChapterCatalog))) {
            return;
        }

        // 从当前章开始，找到第一个需要下载的章节
        int chapterId = bookReader.getCurrentChapterIndex();
        // Scans from the current chapter up to, but not including, getPageIndex(). That same value
        // is passed to BookPackDownloader as the upper bound further down.
        for (; chapterId < bookReader.getPageIndex(); chapterId++) {
            boolean isChapNeedCache = false;
            if (bookItem.mType == 24) {
                isChapNeedCache = ((ChapterCatalog) bookReader).isChapterMissing(chapterId);
            } else {
                isChapNeedCache = ((Ebk3VelvaLor) bookReader).isChapNeedCache(chapterId);
            }

            if (isChapNeedCache) {
                break;
            }
        }

        // Worked case: the current chapter is 4 and chapter 6 is the first needing cache, so the
        // loop breaks at 6 and the start index sent on is 7. If no chapter needs cache and
        // getPageIndex() is 20, the loop ends at 20 and the start is 21.
        chapterId++;

        if (bookItem.mType == 24) {
            listAdapter.notifyDataSetChanged();

            ChapPackFeeInfo feeInfo = new ChapPackFeeInfo();
            feeInfo.bookId = bookId;
            feeInfo.bookName = bookItem.mName;
            feeInfo.startIndex = chapterId;

            // The order URL is the key-download base with the book id appended, then passed
            // through URL.appendURLParam.
            String url = URL.URL_EBK3_KEY_DOWNLOAD + bookId;
            url = URL.appendURLParam(url);

            // The callback and progress listener are created once per controller and reused for
            // every order. A failed result hides the progress dialog and shows a toast, and
            // progress is forwarded to the chapter window.
            OrderFeeDispatcher.getInstance().dispatchChapPackByUrl(1, url,
                    feeInfo, getDownloadCallback(), getDownloadProgressListener());

        } else {
            BookPackDownloader.getInstance().download(bookId, chapterId,
                    bookItem.mFile, bookReader.getPageIndex());
        }
    }

    /**
     * Shows the list when the adapter has rows, otherwise shows the placeholder scroll view. The
     * icon and text are set only for bookmark and chapter-list adapters, and tinted in night mode;
     * other adapter classes keep the inflated placeholder as is. It ends by calling
     * chapListWindow, so the window must already be assigned, as both show methods ensure before
     * setting up lists.
     */
    private void updateEmptyView(IdeaListBaseAdapter listAdapter, ViewGroup pager) {
        TextView tv = (TextView) pager.findViewById(R.id.list_null_show_content_id);
        ImageView img = (ImageView) pager.findViewById(R.id.list_null_show_img_id);
        if (listAdapter.getCount() == 0) {
            pager.findViewById(R.id.list_id).setVisibility(View.GONE);
            pager.findViewById(R.id.list_scrooll).setVisibility(View.VISIBLE);
            if (listAdapter instanceof BookmarkListItem) {
                img.setImageResource(R.drawable.bookmarks_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    img.setColorFilter(Util.getNightShadowColor());
                }
                tv.setText(R.string.tip_book_no_mark);
            } else if (listAdapter instanceof ChapterListAdapter) {
                img.setImageResource(R.drawable.book_directory_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    img.setColorFilter(Util.getNightShadowColor());
                }
                tv.setText(R.string.tip_book_no_chap);
            }
        } else {
            pager.findViewById(R.id.list_id).setVisibility(View.VISIBLE);
            pager.findViewById(R.id.list_scrooll).setVisibility(View.GONE);
        }
        this.chapListWindow.notifyDataSetChanged();
    }

    public ChapterItemActionListener getChapListener() {
        return this.chapItemListener;
    }

    public void setIdeaListener(IdeaManager ideaListener) {
        ideaManager = ideaListener;
    }

    public RenderConfig getRenderConfig() {
        return renderConfig;
    }

    /**
     * Only calls the panel's onDestroy when a panel exists; nothing is rebuilt here.
     */
    public void refreshIdeaPanel() {
        if (this.notesPanel != null) {
            this.notesPanel.onDestroy();
        }
    }

    /**
     * 设置目录监控
     *
     * @param l
     */
    public void setChapListener(ChapterItemActionListener l) {
        chapItemListener = l;
    }

    /**
     * Long-press menu for a note. Rename is allowed only when the note is private or has no
     * remark. The LinkedHashMap keeps rename at row 0, which is disabled when renaming is not
     * allowed, and case 3 repeats the same check. A non-LocalIdeaBean object fails the cast below,
     * and null returns without a menu.
     */
    public void showIdeaMenu(Activity context, Object obj, int position) {

        final LocalIdeaBean ideaBean = (LocalIdeaBean) obj;
        if (ideaBean == null) {
            return;
        }
        boolean hasAddDelete = false;
        if (ideaBean.isPrivate() || TextUtils.isEmpty(ideaBean.remark)) {
            hasAddDelete = true;
        }

        Map<Integer, String> map = new LinkedHashMap<Integer, String>();

        map.put(3, APP.getString(R.string.notes_rename));
        map.put(1, APP.getString(R.string.notes_delete));
        map.put(2, APP.getString(R.string.notes_clear));

        listDialogHelper = new ListDialogHelper(context, map);

        final boolean canRename = hasAddDelete;
        // Captured because the listener's own position parameter is the menu row, which hides the
        // note position passed in.
        final int notePosition = position;

        OnZYItemClickListener popItemClick = new OnZYItemClickListener() {// pop点击事件
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view,
                                    int position, long id) {
                // Menu row ids come from the map keys: 1 deletes this note, 2 asks before clearing
                // all notes of the book, 3 opens the editor. Delete and rename also log event
                // uc0102 with set 2 or 1.
                listDialogHelper.updateView(position);
                int selectId = (int) id;
                switch (selectId) {
                    case 1:
                        removeIdea(obj, notePosition);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("set", "2");
                        BEvent.event("uc0102", map);
                        break;
                    case 2:
                        // Passing the note itself makes showDeleteDialog take its note branch and
                        // clear every note of that note's book.
                        showDeleteDialog(APP.getString(R.string.notes_clear), obj,
                                APP.getString(R.string.tanks_tip_all_delete_note));
                        break;
                    case 3:
                        if (canRename) {
                            showIdeaEditor(context, obj);
                            HashMap<String, String> map2 = new HashMap<String, String>();
                            map2.put("set", "1");
                            BEvent.event("uc0102", map2);
                        }
                        break;
                }
            }
        };


        if (!hasAddDelete) {
            listDialogHelper.setUnEnbalePosition(0);
        }
        menuDialog = listDialogHelper.buildDialogSys(context, popItemClick);
        menuDialog.show();
    }

    /**
     * 清空笔记前，把本书全部划线和想法的同步键交给云同步。
     */
    private void collectHighlights() {
        // Gathers one key for every stored highlight, from its start and end positions, and the
        // unique key of every percent idea, then queues them under kind 2. It reads the database,
        // so it must run before the rows are cleared.
        if (this.bookReader.getBookItem().mType == 3 ||
                this.bookReader.getBookItem().mType == 4) {
            return;
        }
        String fingerprint = CloudBookUtils.computeBookFingerprint(bookReader.getBookItem());
        if (StringUtils.isBlank(fingerprint)) {
            return;
        }
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<BookHighLight> highLights = DBAdapter.getInstance().queryHighLightsList(bookReader.getBookItem().mID);
        int len = highLights == null ? 0 : highLights.size();
        for (int i = 0; i < len; i++) {
            LocalIdeaBean item = highLights.get(i);
            ids.add(CloudBookUtils.buildKey(fingerprint, item.positionS, item.positionE));
        }
        ArrayList<PercentIdeaBean> percentIdeas = PercentIdeaDao.getShared().findByBookId(bookReader.getBookItem().mID);
        int percentLen = percentIdeas == null ? 0 : percentIdeas.size();
        for (int i = 0; i < percentLen; i++) {
            PercentIdeaBean item = percentIdeas.get(i);
            ids.add(item.unique);
        }
        CloudManager.getInstance().queueIdsIfEnabled(fingerprint, 2, ids);
    }

    /**
     * Opens the note editor for a note. On submit it saves the remark through the reader,
     * refreshes the panel and, through ideaManager, uploads or syncs according to how privacy and
     * remark emptiness changed.
     */
    private void showIdeaEditor(Activity activity, Object object) {

        if (this.menuDialog != null) {
            this.menuDialog.dismiss();
        }

        final LocalIdeaBean idea = (LocalIdeaBean) object;
        if (idea == null) {
            return;
        }

        String summary = idea.summary;
        // With the read config's language flag on, the summary shown in the dialog is converted
        // with convertStrFanJian mode 1. Only this local copy changes; idea.summary stays as
        // stored.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            if (!TextUtils.isEmpty(summary)) {
                summary = core.convertStrFanJian(summary, 1);
            }
        }

        // Taken before the dialog opens, because addIdea in the submit callback changes the note
        // and the upload rules below compare old against new.
        final boolean isOldPrivate = idea.isPrivate();
        final boolean isOldEmptyRemark = TextUtils.isEmpty(idea.getRemark());

        // The last flag is true only when a reader and book exist and the book id is positive.
        // Book info is attached whenever a reader and book exist, even with id 0.
        Bundle args = IdeaDialog.createArguments(summary, idea.getRemark(), isOldPrivate, (bookReader != null) && (bookReader.getBookItem() != null) && (bookReader.getBookItem().mBookID > 0));
        if ((bookReader != null) && ((bookReader.getBookItem() != null))) {
            IdeaDialog.putBookInfo(args, String.valueOf(bookReader.getBookItem().mBookID), bookReader.getBookItem().mName);
        }
        new IdeaDialog(activity, new IdeaDialog.SubmitListener() {
            @Override
            public void onSubmit(String remark, String summaryText, boolean isPrivate) {
                // Notes with chapter id above 0 get noteType 1 when private and 2 when public. A
                // BookHighLight gets it only through a non-null mIdea.
                if (idea.getChapterId() > 0) {
                    int noteType = 0;
                    if (isPrivate) {
                        noteType = 1;
                    } else {
                        noteType = 2;
                    }
                    if (idea instanceof PercentIdeaBean) {
                        ((PercentIdeaBean) idea).noteType = noteType;
                    } else if (idea instanceof BookHighLight) {
                        if (((BookHighLight) idea).mIdea != null) {
                            ((BookHighLight) idea).mIdea.noteType = noteType;
                        }
                    }
                }
                // notesPanel is used without a null check here, so the editor should only open
                // while a panel exists.
                bookReader.addIdea(idea, remark);
                notesPanel.refreshPanel();

                boolean isCurNoRemark = TextUtils.isEmpty(remark);
                // Without an idea manager the note is saved locally, but nothing is uploaded and
                // message 300 is not sent.
                if (ideaManager == null) return;

                if (idea instanceof BookHighLight) {
                    ideaManager.refreshHighlight((BookHighLight) idea);
                }

                // Private to private uploads nothing. Now public: isChanged is true when the
                // remark went from empty to non-empty, or the note was private before, and
                // uploadSave gets the inverse; for example, a public remark edited from a to b
                // gives isChanged false, so uploadSave(idea, true). Public to private calls
                // uploadSave(idea, true), calls syncRemote only when both old and new remarks are
                // non-empty, and updates percent ideas with 2; private to public percent ideas get
                // 1.
                if (!isOldPrivate || !isPrivate) {
                    if (!isPrivate) {
                        boolean isChanged = (isOldEmptyRemark && !isCurNoRemark) || isOldPrivate;
                        ideaManager.uploadSave(idea, !isChanged, null);
                        if (idea instanceof PercentIdeaBean && isOldPrivate) {
                            ideaManager.updatePercentIdea((PercentIdeaBean) idea, 1);
                        }
                    } else {
                        ideaManager.uploadSave(idea, true, null);
                        if (!isOldEmptyRemark && !isCurNoRemark) {
                            ideaManager.syncRemote(idea, false);
                        }
                        if (idea instanceof PercentIdeaBean) {
                            ideaManager.updatePercentIdea((PercentIdeaBean) idea, 2);
                        }
                    }
                }

                APP.sendEmptyMessage(300);
            }
        }, args).show();
    }

    /**
     * 展现导出笔记功能
     */
    private void showExportDialog() {
        // Does nothing once the activity is finishing. The bkmu090101 event is logged before the
        // empty check, so it is logged even when there is nothing to export.
        if ((this.activity != null) && (!this.activity.isFinishing())) {
            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("bid", String.valueOf(bookReader.getBookItem().mBookID));
            dataMap.put("name", bookReader.getBookItem().mName);
            BEvent.event("bkmu090101", dataMap);
            // The toast and early return happen only when the panel and its list exist and the
            // list is empty. Without a panel the menu still opens.
            if ((notesPanel != null) && (notesPanel.getLocalNotes() != null)
                    && (notesPanel.getLocalNotes().size() <= 0)) {
                APP.showToast(R.string.export_note_null);
                return;
            }

            // Key 5 saves the notes to a local text file and key 6 shares them as plain text. Both
            // build the same text with buildNoteText.
            ArrayMap<Integer, String> menuMap = new ArrayMap<Integer, String>();
            menuMap.put(5,
                    APP.getString(R.string.cloud_my_notebook_daochu_local));
            menuMap.put(6,
                    APP.getString(R.string.cloud_my_notebook_daochu_other));

            listDialogHelper = new ListDialogHelper(this.activity, menuMap);

            OnZYItemClickListener exportItemClick = new OnZYItemClickListener() {
                // pop点击事件
                @Override
                public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view,
                                        int position, long id) {
                    listDialogHelper.updateView(position);
                    int selectId = (int) id;
                    switch (selectId) {
                        case 5:
                            saveNoteFile(buildNoteText());
                            break;
                        case 6:
                            shareText(bookReader.getBookItem().mName + "-" + APP.getString(R.string.read_bz),
                                    buildNoteText());
                            break;
                    }
                }
            };

            // The dialog is built on the app's current activity, while the helper was created with
            // this.activity.
            listDialogHelper.buildDialogSys(APP.getCurrActivity(), exportItemClick).show();
        }
    }

    /**
     * Sends text through the system share chooser. Blank content does nothing, the subject is
     * added only when not null, and any failure to start the chooser is logged rather than thrown.
     */
    private void shareText(String subject, String content) {
        if (StringUtils.isBlank(content)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        try {
            APP.getCurrActivity().startActivity(Intent.createChooser(intent, APP.getString(R.string.choose_title)));
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Writes the export text as UTF-8 to <book file name without extension>-<notes label>.txt
     * under PATH.getNoteBook(), creating the folder when missing. No notes or blank content
     * returns with no dialog. Errors are logged, and the stream is closed in finally even when it
     * was never opened.
     */
    private void saveNoteFile(String content) {
        FileOutputStream fout = null;
        try {
            if ((notesPanel.getLocalNotes().size() == 0) || StringUtils.isBlank(content)) {
                return;
            }
            String notePath = PATH.getNoteBook();
            if (!FILE.isDirExist(notePath)) {
                FILE.createDir(notePath);
            }
            String nameNoPostfix = FILE.getNameNoPostfix(this.bookReader.getBookItem().mFile) + "-" + APP.getString(R.string.read_bz);
            String fileName = notePath + nameNoPostfix + ".txt";
            File file = new File(fileName);
            // createNewFile leaves an existing file in place, and the FileOutputStream then
            // truncates it, so an earlier export of the same book is overwritten.
            file.createNewFile();
            fout = new FileOutputStream(file);
            byte[] buff = content.getBytes("UTF-8");
            fout.write(buff);

            // The success dialog shows this display path, without the .txt ending, not the full
            // notePath.
            String uiPath = "zalverel/NoteBook/" + nameNoPostfix;
            String tips = APP.getString(R.string.cloud_my_notebook_Export_SUC);
            String msg = String.format(tips, uiPath);
            APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), msg, null, null);
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            FILE.close(fout);
        }
    }

    /**
     * Builds the plain-text export from the panel's notes, last to first. An entry is included
     * when it has a start position or is a percent idea, and becomes four CRLF-ended lines: date,
     * 原文 with the summary, 想法 with the remark, then a blank line. A remark is run through
     * fromHtmlOnlyHandleEmot, and a blank one gives an empty line. Any exception stops the loop
     * and returns the text built so far.
     */
    private String buildNoteText() {
        StringBuilder builder = new StringBuilder();
        try {
            List<UiItem> localNotes = notesPanel.getLocalNotes();
            for (int i = notesPanel.getLocalNotes().size() - 1; i >= 0; i--) {
                LocalIdeaBean bookHighLight = (LocalIdeaBean) localNotes.get(i);
                if (!StringUtils.isBlank(bookHighLight.positionS) || bookHighLight.isPercent()) {
                    // The entry's style field is what gets formatted as the yyyy-MM-dd date in the
                    // export.
                    String date = (String) DateFormat.format("yyyy-MM-dd", bookHighLight.style);

                    builder.append(date);
                    builder.append("\r\n");
                    builder.append("原文：");
                    builder.append(bookHighLight.summary);
                    builder.append("\r\n");

                    builder.append("想法：");
                    String remark = StringUtils.isBlank(bookHighLight.remark) ? "" : ZyEditorHelper
                            .fromHtmlOnlyHandleEmot(bookHighLight.remark);
                    builder.append(remark);
                    builder.append("\r\n");
                    builder.append("\r\n");
                }
            }
        } catch (Exception e) {
        }
        return builder.toString();
    }


    /**
     * HTML block for one note. $$chaptername$$, $$time$$, $$source$$ and $$note$$ are the
     * placeholders, delimited by $$, and are filled once per highlight in buildYoudaoNote.
     */
    public String noteTemplate = "<div style=\"font-size:10pt;padding:0 1em;\">"
            + "<div style=\"border-bottom:1px dotted #ebebeb; padding:0.6em 0\">"
            + "<div style=\"color:#999; font-size:9pt; margin-left:-11px; margin-bottom:5px; position:relative\">"
            + "<em style=\"color:#e8554d; font-style:normal; margin-right:3px; font-size:9pt\">●</em>$$chaptername$$<span class=\"time\" style=\"position:absolute; right:0; top:2px;font-size:9pt\">$$time$$</span>"
            + "</div>"
            + "<div>"
            + "<div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span style=\"width:3em; color:#999;\">原文：</span>$$source$$</div>"
            + "</div>"
            + "<div>"
            + "<div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span style=\"width:3em; color:#999;\">想法：</span>$$note$$</div>"
            + "</div></div></div>";

    /**
     * Renders each highlight with a start position into noteTemplate and joins them, newest last
     * in the list being emitted first. It then fills the raw youdaonote_templete resource with
     * book name, author and that content. It returns null when the activity is gone, when reading
     * or rendering throws, or when the resource stream is null.
     */
    private String buildYoudaoNote() {
        if ((this.activity != null) && (!this.activity.isFinishing())) {
            // The placeholder set is parsed once and reused for every entry. values is cleared
            // before each entry, so one note's fields never leak into the next.
            Set<String> set = TemplateRenderer.parsePlaceholders(noteTemplate, "$$");
            List<UiItem> localNotes = notesPanel.getLocalNotes();
            int range = notesPanel.getLocalNotes().size();
            HashMap<String, String> values = new HashMap<String, String>();
            StringBuilder builder = new StringBuilder();
            for (int i = range - 1; i >= 0; i--) {
                values.clear();
                // Each panel entry is cast to BookHighLight here, unlike buildNoteText, which only
                // needs LocalIdeaBean.
                BookHighLight bookHighLight = (BookHighLight) localNotes.get(i);
                if (!StringUtils.isBlank(bookHighLight.positionS)) {
                    values.put("chaptername", this.bookReader.getChapterNameAt(bookHighLight.positionS));
                    values.put("time", (String) DateFormat.format("yyyy-MM-dd", bookHighLight.style));
                    values.put("source", bookHighLight.summary);
                    values.put("note", bookHighLight.remark);
                    builder.append(TemplateRenderer.renderSegment(noteTemplate, values, set));
                }
            }
            String concat = builder.toString();

            InputStream raw = this.activity.getResources().openRawResource(
                    R.raw.youdaonote_templete);
            if (raw != null) {
                try {
                    String str = Util.readString(raw);
                    if (!TextUtils.isEmpty(str)) {
                        values.clear();
                        // The outer template's keys are bookname, author and content. The book
                        // name goes through Util.getClearBookName first.
                        values.put("bookname", Util.getClearBookName(bookReader.getBookItem().mName));
                        values.put("author", bookReader.getBookItem().mAuthor);
                        values.put("content", concat);
                    }

                    return TemplateRenderer.renderTemplate(str, values);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return null;
    }

    public DownloadCallback packDownloadCallback;

    /**
     * Created once per controller. Only a failed result does anything: it hides the progress
     * dialog and shows the pack failure toast.
     */
    public DownloadCallback getDownloadCallback() {
        if (packDownloadCallback == null) {
            packDownloadCallback = new DownloadCallback() {
                @Override
                public void onResult(ChapterTask task, boolean result, Object obj) {
                    if (!result) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.pack_accept_fail));
                    }
                }
            };
        }
        return packDownloadCallback;
    }

    public ChapPackDownloadTask.ProgressListener downloadProgressListener;

    /**
     * Created once per controller. It forwards the end, start and current-minus-one chapter
     * indexes to the chapter window, in that argument order, and is ignored while no window
     * exists.
     */
    public ChapPackDownloadTask.ProgressListener getDownloadProgressListener() {
        if (downloadProgressListener == null) {
            downloadProgressListener = new ChapPackDownloadTask.ProgressListener() {

                @Override
                public void onEventProgress(ChapPackDownloadTask.ChapProgress progress, boolean isFocusDown) {
                    if (chapListWindow != null) {
                        chapListWindow.updateChapDownloadProgress(isFocusDown, progress.endChapter,
                                progress.startChapter, progress.currentChapter - 1);
                    }
                }
            };
        }
        return downloadProgressListener;
    }

    /**
     * Refreshes the notes panel only when it has at least one note and the last reported list
     * scroll state is idle (0).
     */
    public void refreshPanelIfNeeded() {
        if ((this.notesPanel != null) && (this.notesPanel.getLocalNotes() != null)
                && (this.notesPanel.getLocalNotes().size() > 0) && (scrollState == 0)) {
            this.notesPanel.refreshPanel();
        }
    }

    /**
     * The first call builds the window with three pagers (chapters, bookmarks, notes) and shows
     * it. Later calls only refresh the chapter adapter's data, current chapter and selection.
     * bookReader and renderConfig are set first because the setup methods and adapters read them.
     * The current chapter comes from core, falling back to the first chapter in the list.
     */
    @SuppressLint("InflateParams")
    public void showChapterWindow(IWindowControl iWindowControl, BaseBookReader bookRead,
                                  core core, RenderConfig rc, int width, int height) {
        Activity dm = this.activity;

        if ((dm == null) || (dm.isFinishing())) {
            return;
        }
        bookReader = bookRead;
        renderConfig = rc;
        LayoutInflater localLayoutInflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<ChapterItem> arrayList = bookRead.getChapters(true);

        ChapterItem ci = (ChapterItem) core.getCatalogItemCur();
        if ((ci == null) && (arrayList != null) && (arrayList.size() > 0)) {
            ci = arrayList.get(0);
        }

        // The window is built once per controller. Whichever show method builds it first fixes the
        // pager layout, and the other method only reshows it.
        if (this.chapListWindow == null) {
            int bookType = bookRead.getBookItem().mType;
            this.chapListWindow = new WindowUIChapList(this.activity, bookRead, width, height);
            // The panel gets this controller, and its root view becomes the third pager.
            notesPanel = new WonderfulNotesPanel(this.activity, bookRead, this);

            ArrayList<View> list = new ArrayList<View>();
            chapterPager = (ViewGroup) localLayoutInflater.inflate(
                    R.layout.pop_read_chap_list_pager_ext, null);
            markPager = (ViewGroup) localLayoutInflater.inflate(R.layout.pop_read_chap_list_pager,
                    null);

            list.add(chapterPager);
            list.add(markPager);
            list.add(notesPanel.getRootView());
            // The bookmark list is set up before the chapter list. Both call updateEmptyView,
            // which calls chapListWindow, so the window must be assigned just above.
            setupMarkList(bookRead, bookRead.getBookMarks(), markPager);
            setupChapterList(bookRead, ci, arrayList, chapterPager);

            this.chapListWindow.setPagers(list);
            this.chapListWindow.initShowInfor(ColorUtils2.getBgColor(),
                    ColorUtils2.getFontColor(), "");
            // Tab titles follow pager order: chapters, bookmarks, then notes.
            this.chapListWindow.intTab(new int[] {R.string.read_chap, R.string.read_mark, R.string.read_bz});
            this.chapListWindow.setBookName(bookRead.getBookItem().mName);
            this.chapListWindow.noPaddingTop = true;
            this.chapListWindow.noPaddingBottom = true;

            // The new window is shown here, so the isShowing check further down returns early on a
            // first build. The bottom-button listeners are attached right after showing.
            iWindowControl.show(900000008, this.chapListWindow);
            this.chapListWindow.setOnBottomClickListener(this.bottomClickListener,
                    this.cacheProgressListener);
        } else {
            // Refresh path: only a ChapterListAdapter currently on the list gets new data, current
            // chapter and selection. The new data goes to the listAdapter field, not the adapter
            // read from the view.
            ListView listView = (ListView) chapterPager.findViewById(R.id.list_id);
            IdeaListBaseAdapter adapter = (IdeaListBaseAdapter) listView.getAdapter();
            if (adapter instanceof ChapterListAdapter) {
                listAdapter.updateData(arrayList);
                ((ChapterListAdapter) adapter).setCurrentChapter(ci);
                listView.setSelection(findSelectedIndex(ci, arrayList));

                listAdapter.notifyDataSetChanged();
            }
            updateEmptyView(this.listAdapter, chapterPager);
        }

        this.chapListWindow.setListenerWindowStatus(this.windowStatusListener);

        // Window id 900000008 is the same id every show call uses. An already showing window is
        // left as is.
        if (iWindowControl.isShowing(900000008)) {
            return;
        }
        iWindowControl.show(900000008, this.chapListWindow);
    }

    /**
     * The book's catalog has come: a chapter window that is showing lists the new chapters.
     */
    public void bind(IWindowControl iWindowControl, BaseBookReader bookRead, core core, RenderConfig rc,
                     int width, int height) {
        // Re-runs showChapterWindow only when the window exists and is already showing, so new
        // catalog data never pops up a hidden window.
        if (chapListWindow != null && iWindowControl.isShowing(900000008)) {
            showChapterWindow(iWindowControl, bookRead, core, rc, width, height);
        }
    }

    /**
     * Builds the two-pager form (bookmarks first, then chapters) without a notes panel. The
     * chapters shown are only the top-level ones from removeUnusedChapters, and bookChapter marks
     * the current one. Colors come from resources through Util.getNightColor rather than
     * ColorUtils2.
     */
    @SuppressLint("InflateParams")
    public void showMarkWindow(IWindowControl iWindowControl, BaseBookReader bookRead,
                               ChmChapter bookChapter, int width, int height) {
        Activity dm = this.activity;
        if ((dm == null) || (dm.isFinishing())) {
            return;
        }
        bookReader = bookRead;
        LayoutInflater localLayoutInflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (this.chapListWindow == null) {
            this.chapListWindow = new WindowUIChapList(this.activity, bookRead, width, height);

            chapterPager = (ViewGroup) localLayoutInflater.inflate(
                    R.layout.pop_read_chap_list_pager, null);
            markPager = (ViewGroup) localLayoutInflater.inflate(R.layout.pop_read_chap_list_pager,
                    null);

            ArrayList<View> list = new ArrayList<View>();

            list.add(markPager);
            list.add(chapterPager);
            ArrayList<ChapterItem> chapters = bookRead.getChapters(true);
            chapters = removeUnusedChapters(chapters);
            setupChapterList(bookRead, bookChapter, chapters, chapterPager);
            setupMarkList(bookRead, bookRead.getBookMarks(), markPager);

            this.chapListWindow.setPagers(list);

            int bg = Util.getNightColor(APP.getResources()
                    .getColor(R.color.menu_color_list_bg));
            int font = Util.getNightColor(APP.getResources().getColor(
                    R.color.color_common_text_secondary));
            this.chapListWindow.initShowInfor(bg, font, "");
            this.chapListWindow.intTab(new int[] {R.string.read_mark, R.string.read_chap});
            this.chapListWindow.setBookName(bookRead.getBookItem().mName);
        }
        this.chapListWindow.setListenerWindowStatus(this.windowStatusListener);
        // The padding flags are set on every call here, whereas showChapterWindow sets them only
        // when it builds the window.
        this.chapListWindow.noPaddingTop = true;
        this.chapListWindow.noPaddingBottom = true;

        if (iWindowControl.isShowing(900000008)) {
            return;
        }
        iWindowControl.show(900000008, this.chapListWindow);
    }

    /**
     * Keeps non-null chapters with level 0 and drops the rest. A null input gives an empty list,
     * so callers never get null.
     */
    private ArrayList<ChapterItem> removeUnusedChapters(ArrayList<ChapterItem> arrayList) {
        ArrayList<ChapterItem> outList = new ArrayList<ChapterItem>();
        if (arrayList == null) {
            return outList;
        }
        for (ChapterItem chapterItem : arrayList) {
            if ((chapterItem != null) && (chapterItem.mLevel == 0)) {
                outList.add(chapterItem);
            }
        }
        return outList;
    }

    /**
     * Shared by every show method, listener and updateEmptyView call; null until the first show
     * call builds it.
     */
    public WindowUIChapList chapListWindow;

    public void setWindowStatusListener(ListenerWindowStatus listenerWindowStatus) {
        windowStatusListener = listenerWindowStatus;
    }

    public WindowUIChapList getChapList() {
        return this.chapListWindow;
    }

    /**
     * For type 10 the adapter gets a separate list copied from the input, with null becoming
     * empty. Other types use the input list as given. The ChapterListAdapter takes the bookReader
     * field, not the bookRead argument, so callers set that field first.
     */
    private void setupChapterList(BaseBookReader bookRead, ChapterItem ci,
                                  ArrayList<ChapterItem> chapArrayList, ViewGroup pager) {
        ArrayList<ChapterItem> list = chapArrayList;
        if (bookRead.getBookItem().mType == 10) {
            ArrayList<ChapterItem> list2 = new ArrayList<ChapterItem>();
            if (chapArrayList != null) {
                list2.addAll(chapArrayList);
            }
            list = list2;
        }
        if (bookRead.getBookItem().mType == 3) {
            this.listAdapter = new SimpleChapterAdapter(list, ci);
        } else {
            // 设置目录字体颜色
            int chapColor = 0;

            // The chapter text color is ColorUtils2's font color, except for types 4 and 12, which
            // get 0. Type 3 never reaches this branch.
            if ((bookRead.getBookItem().mType != 3)
                    && (bookRead.getBookItem().mType != 4)
                    && (bookRead.getBookItem().mType != 12)) {
                chapColor = ColorUtils2.getFontColor();
            }

            this.listAdapter = new ChapterListAdapter(list, ci, chapColor, bookReader);
        }

        final ListView listView = (ListView) pager.findViewById(R.id.list_id);
        listView.setAdapter(this.listAdapter);
        this.listAdapter.notifyDataSetChanged();

        // The pager's tag holds its adapter, so the adapter can be recovered from the pager view.
        pager.setTag(this.listAdapter);

        AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 目录项不关闭窗口
                if (listAdapter instanceof SimpleChapterAdapter) {
                    ChmChapter chapItem = (ChmChapter) listAdapter.getItem(position);
                    if (chapItem.isDirectory() == false) {
                        chapListWindow.close();
                    }
                } else {
                    chapListWindow.close();
                }

                if (chapItemListener != null) {
                    chapItemListener.onItemClick(
                            listAdapter.getItem(position), listAdapter, position);
                }
            }
        };

        listView.setOnItemClickListener(itemClick);

        AdapterView.OnItemLongClickListener longClick = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (chapItemListener != null) {
                    chapItemListener.onItemLongClick(listAdapter.getItem(position), listAdapter, position);
                }
                // Returning true consumes the long press, so it does not also count as a plain
                // click.
                return true;
            }
        };
        listView.setOnItemLongClickListener(longClick);

        AbsListView.OnScrollListener listListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Writes the shared scrollState that refreshPanelIfNeeded checks. The bookmark
                // list writes the same field.
                ChapterMenuController.this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        };
        listView.setOnScrollListener(listListener);


        // Selection is posted so it applies after the list has its adapter and layout. It searches
        // the list passed in, which for type 10 holds the same items as the adapter's copy.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(findSelectedIndex(ci, chapArrayList));
            }
        });

        updateEmptyView(this.listAdapter, pager);
    }

    /**
     * Bookmark text uses the secondary text color for types 3, 4 and 12 and ColorUtils2's font
     * color otherwise. The restore from the static last index and offset is posted, and only after
     * it runs does scrolling start saving new values.
     */
    private void setupMarkList(BaseBookReader bookRead, ArrayList<BookMark> bookMarks, ViewGroup pager) {
        // 设置书签字体颜色
        int chapColor = 0;

        if ((bookRead.getBookItem().mType != 3)
                && (bookRead.getBookItem().mType != 4)
                && (bookRead.getBookItem().mType != 12)) {
            chapColor = ColorUtils2.getFontColor();
        } else {
            chapColor = APP.getResources().getColor(R.color.color_common_text_secondary);
        }
        markAdapter = new BookmarkListItem(bookMarks, chapColor);
        final ListView markList = (ListView) pager.findViewById(R.id.list_id);
        markList.setAdapter(markAdapter);
        markAdapter.notifyDataSetChanged();

        pager.setTag(markAdapter);
        savingMarkPosition = false;


        AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                chapListWindow.close();

                if (chapItemListener != null) {
                    chapItemListener.onItemClick(markAdapter.getItem(position), markAdapter, position);
                }

            }
        };
        markList.setOnItemClickListener(itemClick);

        AdapterView.OnItemLongClickListener longClick = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (chapItemListener != null) {
                    chapItemListener.onItemLongClick(markAdapter.getItem(position), markAdapter, position);
                }
                return true;
            }
        };
        markList.setOnItemLongClickListener(longClick);

        // 记住书签列表的滚动位置，下次打开时恢复
        AbsListView.OnScrollListener listListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ChapterMenuController.this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view != null && view.getChildCount() != 0 && savingMarkPosition) {
                    // The static fields are shared by every window. The offset is the first
                    // visible row's top, which is negative when that row is partly scrolled off.
                    WindowUIChapList.gMarkLastIndex = firstVisibleItem;
                    WindowUIChapList.gMarkLastOffset = view.getChildAt(0).getTop();
                }
            }
        };
        markList.setOnScrollListener(listListener);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                markList.setSelectionFromTop(WindowUIChapList.gMarkLastIndex, WindowUIChapList.gMarkLastOffset);
                savingMarkPosition = true;
            }
        });

        updateEmptyView(this.markAdapter, pager);
    }

    /*
     * Find selected index.
     */
    private int findSelectedIndex(ChapterItem current, ArrayList<ChapterItem> list) {
        int position = 0;
        if ((current != null) && (list != null)) {
            int dirIndex = position;
            int count = list.size();
            for (int i = 0; i < count; i++) {
                // When the current item is a ChmChapter, every list item is cast to ChmChapter
                // too.
                if (current instanceof ChmChapter) {
                    ChmChapter curt = (ChmChapter) current;
                    ChmChapter chapter = (ChmChapter) list.get(i);
                    if (chapter.isDirectory()) {
                        dirIndex = i;
                    }
                    if ((chapter.getPath() != null) && (chapter.getPath().equals(curt.getPath()))) {
                        position = dirIndex;
                        break;
                    }
                } else {
                    if (list.get(i).getId() == current.getId()) {
                        position = i;
                        break;
                    }
                }
            }
        }

        return position;
    }

    /**
     * Confirm dialog for clearing everything. Only the right button acts. A bookmark clears all
     * marks of its book, and a note clears all highlights and percent ideas of its book. In both
     * branches the cloud keys are gathered from the database before the rows are deleted.
     */
    private void showDeleteDialog(String title, final Object obj, String message) {
        if (this.menuDialog != null) {
            this.menuDialog.dismiss();
        }
        IDefaultFooterListener listener = new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                switch (what) {
                    case AlertDialogController.EVENT_RIGHT:
                        if (obj instanceof BookMark) {
                            BookMark bm = (BookMark) obj;
                            syncBookmarks();
                            DBAdapter.getInstance().deleteBookMarkByBookId(bm.mBookID);

                            markAdapter.clear();
                            markAdapter.notifyDataSetChanged();
                            updateEmptyView(markAdapter, markPager);

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("set", "3");
                            BEvent.event("uc0102", map);
                            APP.sendEmptyMessage(309);
                        } else if (obj instanceof LocalIdeaBean) {
                            LocalIdeaBean ideaBean = (LocalIdeaBean) obj;
                            long bookId = ideaBean.bookId;
                            if (ideaManager != null) {
                                // The idea manager gets a new list of the reader's highlights
                                // taken before the delete.
                                ideaManager.loadIdeas(new ArrayList<LocalIdeaBean>(bookReader.getHighLights()));
                            }
                            collectHighlights();
                            // 清空数据
                            PercentIdeaDao.getShared().deleteByBookId(bookId);
                            DBAdapter.getInstance().deleteHighLightByBookId(bookId);

                            // Called after both tables are cleared, and before the panel is told
                            // its notes were refreshed.
                            bookReader.onBookOpened();

                            if (notesPanel != null) {
                                notesPanel.onLocalNotesRefreshed();
                            }
                        }
                        APP.sendEmptyMessage(300);
                        break;
                    default:
                        break;
                }
            }
        };
        // Buttons come from R.array.alert_btn_d, and the listener above reacts only to
        // EVENT_RIGHT.
        APP.showDialog_custom(title, message, R.array.alert_btn_d, listener, false, null);
    }

    /**
     * Bookmark long-press menu: id 1 removes this mark through removeIdea with position 0, and id
     * 2 asks before clearing every mark of the book.
     */
    public void showMarkMenu(Activity context, final Object obj) {
        final Map<Integer, String> map = new ArrayMap<Integer, String>();
        map.put(1, APP.getString(R.string.mark_delete));
        map.put(2, APP.getString(R.string.mark_clear));

        listDialogHelper = new ListDialogHelper(context, map);

        OnZYItemClickListener popItemClick = new OnZYItemClickListener() {
            // pop点击事件
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view,
                                    int position, long id) {
                listDialogHelper.updateView(position);
                int selectId = (int) id;
                switch (selectId) {
                    case 1:
                        removeIdea(obj, 0);
                        break;
                    case 2:
                        showDeleteDialog(APP.getString(R.string.mark_clear), obj,
                                APP.getString(R.string.tanks_tip_all_delete_mark));
                        break;
                }
            }
        };

        menuDialog = listDialogHelper.buildDialogSys(context, popItemClick);
        menuDialog.show();
    }


    /**
     * Bottom bar buttons: 1 starts a chapter download and 2 opens the export menu. 3 opens the
     * book detail page through PageRouter, only for a positive book id with a current activity.
     * Other values do nothing.
     */
    public BottomClickListener bottomClickListener = new BottomClickListener() {
        @Override
        public void onBottomClick(int btn) {
            if (btn == 1) {
                downloadChapters();
            } else if (btn == 2) {
                showExportDialog();
            } else if (btn == 3) {
                if ((ChapterMenuController.this.bookReader.getBookItem().mBookID > 0)
                        && (APP.getCurrActivity() != null)) {
                    Bundle bnd = new Bundle();
                    bnd.putString("bookid", String.valueOf(ChapterMenuController.this.bookReader.getBookItem().mBookID));
                    PageRouter.openUrlWebOption(APP.getCurrActivity(), "plugin://pluginwebdiff_bookdetail/BookDetailFragment", bnd, -1, true);
                }
                return;
            }
        }
    };

    /**
     * Recolors visible chapter rows as caching progresses. The row type is taken from the first
     * visible row that holds a chapter. For SerialEpubChapterItem rows, only the row whose id plus
     * one equals chapIndex is recolored, so chapIndex 5 recolors the row with id 4; otherwise
     * every visible row is recolored.
     */
    public WindowUIChapList.InvalidateVelvaLorProgress cacheProgressListener = new
            WindowUIChapList.InvalidateVelvaLorProgress() {
        @Override
        public void onProgress(int chapIndex) {
            ListView lv = (ListView) chapterPager.findViewById(R.id.list_id);

            int childCount = lv.getChildCount();
            int adapterType = -1;
            for (int i = 0; i < childCount; i++) {
                // Each visible row's tag is cast to ChapterListAdapter.ChapterViewHolder, so this
                // assumes the chapter list is showing that adapter's rows.
                ChapterListAdapter.ChapterViewHolder vh = (ChapterListAdapter.ChapterViewHolder) lv.getChildAt(i).getTag();
                if (vh.chapter != null) {
                    if (adapterType == -1) {
                        if (vh.chapter instanceof SerialEpubChapterItem) {
                            adapterType = 1;
                        } else {
                            adapterType = 0;
                        }
                    }

                    if (adapterType == 1) {
                        if ((vh.chapter.getId() + 1) == chapIndex) {
                            vh.applyColorTheme();
                        }
                    } else {
                        vh.applyColorTheme();
                    }

                }
            }
        }

    };

    /**
     * On a configuration change, only the alert dialog of the most recent list helper is
     * dismissed.
     */
    public void onConfigChanged(Configuration newConfig) {
        if (listDialogHelper != null) {
            listDialogHelper.tryDimissAlertDialog();
        }
    }
}
