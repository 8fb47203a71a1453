package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Full-text search in the book: an input with a search button at the top, then the places found,
 * each with its chapter and the words marked. While the input is empty the recent searches are
 * listed instead; a tap on one searches it again. The searcher reports its progress through the
 * onSearch* methods.
 */
public class WindowReadSearch extends WindowBase {

    private static final String KEY_RECORD = "read_search_record";
    private static final String RECORD_SEPARATOR = "\n";
    private static final int RECORD_MAX = 10;
    private static final int COLOR_KEYWORD = Color.rgb(0xE8, 0x55, 0x4D);

    public final Searcher mSearcher;
    public SearchBaseAdapter mSearchBaseAdapter;
    public AdapterView.OnItemClickListener mOnItemClickListener;

    public LinearLayout mContentLayout;
    public EditText mInput;
    public TextView mStatusView;
    public ListView mListView;
    public LinearLayout mRecordLayout;
    public int mTextColor;

    public WindowReadSearch(Context context, Searcher searcher) {
        super(context);
        mSearcher = searcher;
    }

    @Override
    public void build(int id) {
        super.build(id);
        Context context = getContext();
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        mTextColor = night ? Color.rgb(0x88, 0x88, 0x88) : Color.rgb(0x33, 0x33, 0x33);
        int padding = Util.dipToPixel2(context, 12);

        mContentLayout = new LinearLayout(context);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        mContentLayout.setBackgroundColor(night ? Color.rgb(0x22, 0x22, 0x22) : Color.WHITE);
        mContentLayout.setClickable(true);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(padding, isImmersive && !noPaddingTop ? Util.getStatusBarHeight() : 0, 0, 0);
        mInput = new EditText(context);
        mInput.setHint("搜索书中内容");
        mInput.setSingleLine();
        mInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(mInput.getText().toString());
                    return true;
                }
                return false;
            }
        });
        bar.addView(mInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView button = newText("搜索");
        button.setTextColor(COLOR_KEYWORD);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search(mInput.getText().toString());
            }
        });
        bar.addView(button);
        mContentLayout.addView(bar);

        mStatusView = newText("");
        mStatusView.setVisibility(GONE);
        mContentLayout.addView(mStatusView);

        mRecordLayout = new LinearLayout(context);
        mRecordLayout.setOrientation(LinearLayout.VERTICAL);
        mContentLayout.addView(mRecordLayout);

        mSearchBaseAdapter = new SearchBaseAdapter();
        mListView = new ListView(context);
        mListView.setAdapter(mSearchBaseAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mContentLayout.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        addView(mContentLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mInput.requestFocus();
    }

    private TextView newText(String text) {
        TextView view = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 12);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(mTextColor);
        view.setText(text);
        return view;
    }

    private void search(String keywords) {
        keywords = keywords == null ? "" : keywords.trim();
        if (keywords.length() == 0 || mSearcher == null) {
            return;
        }
        hideInput();
        saveSearchRecord(keywords);
        mRecordLayout.setVisibility(GONE);
        mSearcher.search(keywords);
        mSearchBaseAdapter.notifyDataSetChanged();
    }

    /** Lists the recent searches under the input. */
    public void loadSearchRecord() {
        if (mRecordLayout == null) {
            return;
        }
        mRecordLayout.removeAllViews();
        for (final String record : readRecords()) {
            TextView item = newText(record);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInput.setText(record);
                    mInput.setSelection(record.length());
                    search(record);
                }
            });
            mRecordLayout.addView(item);
        }
        mRecordLayout.setVisibility(mRecordLayout.getChildCount() > 0 ? VISIBLE : GONE);
    }

    private List<String> readRecords() {
        String saved = SPHelper.getInstance().getString(KEY_RECORD, "");
        List<String> records = new ArrayList<>();
        if (!TextUtils.isEmpty(saved)) {
            records.addAll(Arrays.asList(saved.split(RECORD_SEPARATOR)));
        }
        return records;
    }

    /** The newest search first; a repeated one moves to the front. */
    private void saveSearchRecord(String keywords) {
        List<String> records = readRecords();
        records.remove(keywords);
        records.add(0, keywords.replace(RECORD_SEPARATOR, " "));
        while (records.size() > RECORD_MAX) {
            records.remove(records.size() - 1);
        }
        SPHelper.getInstance().setString(KEY_RECORD, TextUtils.join(RECORD_SEPARATOR, records));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
        if (mListView != null) {
            mListView.setOnItemClickListener(listener);
        }
    }

    /** Room kept free under the list, e.g. for the navigation bar. */
    public void setContentPadding(int bottom) {
        if (mContentLayout != null) {
            mContentLayout.setPadding(0, 0, 0, bottom);
        }
    }

    public void hideInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mInput != null) {
            imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
        }
    }

    public void onSearchStart() {
        showStatus("正在搜索…");
        mSearchBaseAdapter.notifyDataSetChanged();
    }

    public void onSearchChange() {
        showStatus("正在搜索…已找到" + mSearchBaseAdapter.getCount() + "处");
        mSearchBaseAdapter.notifyDataSetChanged();
    }

    /** A part of the book is searched and more may follow. */
    public void onSearchOK() {
        showStatus("已找到" + mSearchBaseAdapter.getCount() + "处");
        mSearchBaseAdapter.notifyDataSetChanged();
    }

    /** The whole book is searched. */
    public void onSearchEnd(boolean found) {
        showStatus(found ? "共找到" + mSearchBaseAdapter.getCount() + "处" : "没有找到相关内容");
        mSearchBaseAdapter.notifyDataSetChanged();
    }

    private void showStatus(String text) {
        if (mStatusView != null) {
            mStatusView.setText(text);
            mStatusView.setVisibility(VISIBLE);
        }
    }

    @Override
    public View getBottomView() {
        return mContentLayout;
    }

    @Override
    public boolean contains(float x, float y) {
        return true;
    }

    /**
     * The places the searcher found, shown with their chapter and the words marked.
     */
    public class SearchBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSearcher == null ? 0 : mSearcher.getSearchItems().size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= getCount()) {
                return null;
            }
            return mSearcher.getSearchItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : newText("");
            SearchItem item = (SearchItem) getItem(position);
            if (item == null) {
                view.setText("");
                return view;
            }
            String content = item.mSearchContent == null ? "" : item.mSearchContent;
            String chapter = item.mChapterName == null ? "" : item.mChapterName + "\n";
            SpannableString text = new SpannableString(chapter + content);
            String keywords = mSearcher.getSearchKeywords();
            if (!TextUtils.isEmpty(keywords)) {
                int from = content.indexOf(keywords);
                while (from >= 0) {
                    text.setSpan(new ForegroundColorSpan(COLOR_KEYWORD), chapter.length() + from,
                            chapter.length() + from + keywords.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    from = content.indexOf(keywords, from + keywords.length());
                }
            }
            view.setText(text);
            return view;
        }
    }
}
