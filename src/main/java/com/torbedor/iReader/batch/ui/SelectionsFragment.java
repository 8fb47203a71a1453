package com.torbedor.iReader.batch.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

import app.batchdownload.BatchDownloadAdapter;
import app.quavinix.CartoonDownloadManager;
import app.quavinix.CartoonPaintTask;
import app.voice.download.AlbumLoader;
import app.voice.download.AlbumLoaderFactory;
import zalverel.cartoon.ChapterListLoader;
import zalverel.cartoon.ListCallback;

/**
 * The page where the user picks chapters of a book to download: the chapters of an audio book
 * (reqType 26, 27) or of a comic (28), by the book in the argument "id". Chapters already
 * downloaded or queued can't be picked; "下载" downloads the picked ones (an audio book's through
 * its fee check first).
 */
public class SelectionsFragment extends BaseFragment {

    public static final int TYPE_CARTOON = 28;

    private int mReqType;
    private String mBookId;
    private final List<DownloadData> mChapters = new ArrayList<>();
    private ListView mListView;
    private TextView mSelectAllButton;
    private TextView mDownloadButton;
    private AlbumLoader mLoader;
    private boolean mAllSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        Object id = args.get("id");
        mBookId = id == null ? "" : String.valueOf(id);
        Object reqType = args.get("reqType");
        try {
            mReqType = reqType == null ? 26 : Integer.parseInt(String.valueOf(reqType));
        } catch (NumberFormatException e) {
            mReqType = 26;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        mListView = new ListView(getActivity());
        mListView.setDividerHeight(0);
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(getActivity());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        int height = Util.dipToPixel(getActivity(), 50);
        mSelectAllButton = newButton("全选");
        mDownloadButton = newButton("下载");
        mDownloadButton.setTextColor(Color.WHITE);
        mDownloadButton.setBackgroundColor(Color.parseColor("#ff4a90e2"));
        bar.addView(mSelectAllButton, new LinearLayout.LayoutParams(0, height, 1));
        bar.addView(mDownloadButton, new LinearLayout.LayoutParams(0, height, 2));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        mSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll(!mAllSelected);
            }
        });
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadChecked();
            }
        });
        loadChapters();
        return root;
    }

    private TextView newButton(String text) {
        TextView button = new TextView(getActivity());
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setText(text);
        return button;
    }

    private void loadChapters() {
        if (mReqType == TYPE_CARTOON) {
            ChapterListLoader loader = new ChapterListLoader(new ChapterListLoader.ListRequest(false, true, mBookId));
            loader.setCallback(new ListCallback() {
                @Override
                public void onResult(final int state, final ParserPaints paints, String message) {
                    if (state != STATE_READY && state != STATE_UPDATED || paints == null) {
                        return;
                    }
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showChapters(new ArrayList<DownloadData>(paints.mList));
                        }
                    });
                }
            });
            loader.start();
            return;
        }
        int bookId;
        try {
            bookId = Integer.parseInt(mBookId);
        } catch (NumberFormatException e) {
            return;
        }
        mLoader = AlbumLoaderFactory.create(mReqType, bookId);
        mLoader.loadChapter(0, new PluginRely.OnChapterLoadListener() {
            @Override
            public void onFinish(int bookId, int pageCount, String sortName, List list) {
                List<DownloadData> chapters = new ArrayList<>();
                if (list != null) {
                    for (Object item : list) {
                        if (item instanceof ChapterBean) {
                            chapters.add((ChapterBean) item);
                        }
                    }
                }
                showChapters(chapters);
            }

            @Override
            public void onError(Exception exception) {
                APP.showToast("章节加载失败");
            }
        });
    }

    private void showChapters(List<DownloadData> chapters) {
        if (getActivity() == null || mListView == null) {
            return;
        }
        mChapters.clear();
        mChapters.addAll(chapters);
        mListView.setAdapter(new BatchDownloadAdapter<>(getActivity(), mChapters));
    }

    private void selectAll(boolean selected) {
        mAllSelected = selected;
        for (DownloadData data : mChapters) {
            if (data.mCheckStatus != DownloadData.CHECK_DISABLED) {
                data.setCheckStatus(selected ? DownloadData.CHECK_CHECKED : DownloadData.CHECK_NONE);
            }
        }
        mSelectAllButton.setText(selected ? "取消全选" : "全选");
        if (mListView.getAdapter() instanceof BatchDownloadAdapter) {
            ((BatchDownloadAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void downloadChecked() {
        List<DownloadData> checked = new ArrayList<>();
        for (DownloadData data : mChapters) {
            if (data.mCheckStatus == DownloadData.CHECK_CHECKED) {
                checked.add(data);
            }
        }
        if (checked.isEmpty()) {
            APP.showToast("请选择要下载的章节");
            return;
        }
        if (mReqType == TYPE_CARTOON) {
            ArrayList<CartoonPaintTask> tasks = new ArrayList<>();
            for (DownloadData data : checked) {
                CartoonPaint paint = (CartoonPaint) data;
                tasks.add(CartoonDownloadManager.getInstance().createPage(mBookId, paint.mPaintId,
                        PATH.getPaintPath(mBookId, String.valueOf(paint.mPaintId))));
            }
            CartoonDownloadManager.getInstance().addDownloadPages(mBookId, tasks, 1);
            CartoonDownloadManager.getInstance().startTask(mBookId);
        } else if (mLoader != null) {
            ArrayList<Integer> ids = new ArrayList<>();
            List<ChapterBean> chapters = new ArrayList<>();
            for (DownloadData data : checked) {
                ids.add(data.getChapterId());
                chapters.add((ChapterBean) data);
            }
            BatchDownloaderManager.instance().multiFeeWithCheckNetwork(mLoader, ids, chapters);
        }
        for (DownloadData data : checked) {
            data.setCheckStatus(DownloadData.CHECK_DISABLED);
        }
        if (mListView.getAdapter() instanceof BatchDownloadAdapter) {
            ((BatchDownloadAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
        APP.showToast("已加入下载");
    }
}
