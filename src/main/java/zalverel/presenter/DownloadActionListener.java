package zalverel.presenter;

import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.voice.download.AlbumLoader;
import app.voice.download.AlbumLoaderFactory;
import app.voice.download.DownloadMigrator;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoon.ChapterListLoader;
import zalverel.cartoon.ListCallback;
import zalverel.task.TaskExecutor;

/**
 * Presenter of DownloadDetailFragment: the downloaded chapters of one book, by the arguments "id"
 * (the book), "reqType" (26 and 27 audio, 28 comic) and "name" (the title). It lists what is on
 * disk, deletes the chapters the user picks and opens a tapped one.
 */
public class DownloadActionListener extends FragmentPresenter<DownloadDetailFragment>
        implements zalverel.download.DownloadActionListener {

    public static final int TYPE_CARTOON = 28;

    public String bookId = "";
    public String title = "";
    public int pageType = 26;
    public AlbumLoader loader;
    /**
     * True while the fragment animates its rows; a list that arrives meanwhile waits in
     * pendingItems and is shown when the animation ends.
     */
    public boolean animating;
    public List<DownloadData> pendingItems;

    public DownloadActionListener(DownloadDetailFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = mView.getArguments();
        if (args == null) {
            return;
        }
        Object id = args.get("id");
        bookId = id == null ? "" : String.valueOf(id);
        Object reqType = args.get("reqType");
        try {
            pageType = reqType == null ? 26 : Integer.parseInt(String.valueOf(reqType));
        } catch (NumberFormatException e) {
            pageType = 26;
        }
        String name = args.getString("name");
        title = name == null ? "" : name;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadItems();
    }

    public int getPageType() {
        return pageType;
    }

    /**
     * The id of the book whose chapters are listed.
     */
    public String getChapterId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
        if (!animating && pendingItems != null) {
            List<DownloadData> items = pendingItems;
            pendingItems = null;
            showItems(items);
        }
    }

    /**
     * Reads the chapter list of the book and keeps the chapters whose files are on disk.
     */
    public void loadItems() {
        if (pageType == TYPE_CARTOON) {
            ChapterListLoader listLoader = new ChapterListLoader(new ChapterListLoader.ListRequest(false, true, bookId));
            listLoader.setCallback(new ListCallback() {
                @Override
                public void onResult(int state, ParserPaints paints, String message) {
                    if (state != STATE_READY && state != STATE_UPDATED || paints == null) {
                        return;
                    }
                    final List<DownloadData> downloaded = new ArrayList<>();
                    for (CartoonPaint paint : paints.mList) {
                        if (paint.initPaintStatus()) {
                            downloaded.add(paint);
                        }
                    }
                    postItems(downloaded);
                }
            });
            listLoader.start();
            return;
        }
        int albumId;
        try {
            albumId = Integer.parseInt(bookId);
        } catch (NumberFormatException e) {
            return;
        }
        loader = AlbumLoaderFactory.create(pageType, albumId);
        if (loader == null) {
            return;
        }
        loader.loadChapter(0, new PluginRely.OnChapterLoadListener() {
            @Override
            public void onFinish(int bookId, int pageCount, String sortName, List list) {
                List<DownloadData> downloaded = new ArrayList<>();
                if (list != null) {
                    for (Object item : list) {
                        if (item instanceof ChapterBean && hasChapterFile((ChapterBean) item)) {
                            downloaded.add((ChapterBean) item);
                        }
                    }
                }
                postItems(downloaded);
            }

            @Override
            public void onError(Exception exception) {
                LOG.e(exception);
            }
        });
    }

    private boolean hasChapterFile(ChapterBean chapter) {
        try {
            return DownloadMigrator.getInstance().getFileManager(pageType).hasChapterFile(chapter.mBookId, chapter.mChapterId);
        } catch (Exception e) {
            return false;
        }
    }

    private void postItems(final List<DownloadData> items) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                showItems(items);
            }
        });
    }

    private void showItems(List<DownloadData> items) {
        if (!isViewAttached()) {
            return;
        }
        if (animating) {
            pendingItems = items;
            return;
        }
        if (items.isEmpty()) {
            mView.showEmptyState();
            return;
        }
        long size = 0;
        for (DownloadData item : items) {
            if (item instanceof CartoonPaint) {
                size += ((CartoonPaint) item).mPaintSize;
            } else {
                String path = DownloadMigrator.getInstance().getPathManager(pageType)
                        .getChapterFilePath(item.getBookId(), item.getChapterId());
                size += new File(path).length();
            }
        }
        mView.onDownloadListUpdated(items, items.size(), Util.fastFileSizeToM(size));
    }

    @Override
    public void onCheckedCountChanged(int count) {
        if (isViewAttached()) {
            mView.updateDeleteCount(count);
        }
    }

    @Override
    public void onAllCheckedChanged(boolean allChecked) {
        if (isViewAttached()) {
            mView.setAllSelected(allChecked);
        }
    }

    @Override
    public void onDeleteItem(DownloadData data) {
        if (isViewAttached()) {
            mView.showDeleteDialog(data);
        }
    }

    public void deleteItem(DownloadData data) {
        deleteItems(Collections.singletonList(data));
    }

    /**
     * Comic chapters go to the fragment (message 201), which deletes them in a task it can cancel.
     * Audio chapter files are deleted here off the main thread. Both end with message 202, and
     * the list is read again in onDeleteFinished.
     */
    public void deleteItems(List items) {
        final ArrayList<Integer> chapterIds = new ArrayList<>();
        for (Object item : items) {
            chapterIds.add(((DownloadData) item).getChapterId());
        }
        if (pageType == TYPE_CARTOON) {
            APP.sendMessage(201, chapterIds);
            return;
        }
        if (isViewAttached()) {
            mView.setDeleteProgressVisible(true);
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int chapterId : chapterIds) {
                    DownloadMigrator.getInstance().getFileManager(pageType).deleteChapterFiles(bookId, chapterId);
                }
                APP.sendMessage(202, chapterIds);
            }
        });
    }

    public void onDeleteFinished() {
        loadItems();
    }

    /**
     * Opens the player on the tapped chapter, with the listed chapters as its play list.
     */
    @Override
    public void onChapterBatchDelete(int chapterId, String chapterIds) {
        int albumId;
        try {
            albumId = Integer.parseInt(bookId);
        } catch (NumberFormatException e) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("reqType", pageType);
        bundle.putInt("albumId", albumId);
        bundle.putInt("chapterId", chapterId);
        bundle.putString("chapterIds", chapterIds);
        bundle.putBoolean("isPlay", true);
        if (isViewAttached()) {
            PluginRely.startActivityOrFragment(mView.getActivity(), "page://main/ClubPlayerActivity", bundle);
        }
    }

    @Override
    public void onPaintItemClick(int cartoonId, int paintId, int pageId) {
        CartoonBookHelper.openCartoonNoFlags(cartoonId, paintId, pageId);
    }
}
