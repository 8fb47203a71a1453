package com.torbedor.iReader.cloud3.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.cloud.model.BookNoteCollector;
import app.cloud.model.IdeaActionListener;
import app.torvenor.BookNoteListPresenter;
import app.torvenor.LocalIdeaAdapter;
import zalverel.cloud.CloudBookUtils;
import zalverel.cloud.CloudManager;

import java.util.HashMap;
import java.util.Locale;

/**
 * The cloud notes of one book (highlights with their remarks, bookmarks, ideas), opened from "my
 * notebooks" with the book's NoteBook or its "BookUuid". The presenter loads the notes from the
 * cloud and deletes them; this page shows the book's summary and the note cards, lets a remark be
 * edited (and backed up again) or a note be shared, and returns the deletions as result 5.
 */
public class BookNoteListFragment extends BaseFragment<BookNoteListPresenter> {

    public ListView mListView;
    public TextView mEmptyView;
    public TextView mInfoView;
    public LocalIdeaAdapter mAdapter;
    public BookNoteCollector mBookInfo;

    public BookNoteListFragment() {
        setPresenter(new BookNoteListPresenter(this));
    }

    /**
     * Reports a tap on a note card: the page, the book (its md5 key and author), what was tapped
     * ("open" the remark, "bk" the original text, or an action) and the note's id.
     */
    public static void reportNoteEvent(String page, String bookKey, String author, String key, String noteId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page_type", page);
        params.put("page_name", "笔记列表");
        params.put("page_key", bookKey == null ? "" : bookKey);
        params.put("cli_res_type", key == null ? "" : key);
        params.put("cli_res_id", noteId == null ? "" : noteId);
        params.put("cli_res_name", author == null ? "" : author);
        BEvent.clickEvent(params, true, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = Util.dipToPixel2(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(0xF6, 0xF6, 0xF6));

        ZYToolbar toolbar = new ZYToolbar(context);
        toolbar.setId(R.id.toolbar_layout_id);
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        String title = mPresenter != null ? mPresenter.bookName : null;
        toolbar.setTitle(TextUtils.isEmpty(title) ? "读书笔记" : title);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mInfoView = new TextView(context);
        mInfoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mInfoView.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        mInfoView.setPadding(padding, padding / 2, padding, padding / 2);
        mInfoView.setVisibility(View.GONE);
        root.addView(mInfoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mEmptyView = new TextView(context);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        mEmptyView.setText("暂无笔记");
        mEmptyView.setVisibility(View.GONE);
        root.addView(mEmptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mListView = new ListView(context);
        mListView.setDivider(null);
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    /** Called by the presenter once the book's notes are loaded. */
    public void showBookInfo(BookNoteCollector bookInfo) {
        mBookInfo = bookInfo;
        if (getActivity() == null || mListView == null || bookInfo == null) {
            return;
        }
        if (mToolbar != null && !TextUtils.isEmpty(bookInfo.md5) && TextUtils.isEmpty(mPresenter.bookName)) {
            mToolbar.setTitle(bookInfo.md5);
        }
        int highlights = bookInfo.highlights == null ? 0 : bookInfo.highlights.size();
        int marks = bookInfo.bookmarks == null ? 0 : bookInfo.bookmarks.size();
        int ideas = bookInfo.ideas == null ? 0 : bookInfo.ideas.size();
        StringBuilder info = new StringBuilder();
        if (!TextUtils.isEmpty(bookInfo.author)) {
            info.append(bookInfo.author).append("    ");
        }
        info.append(String.format(Locale.US, "已读 %.1f%%", bookInfo.progress * (bookInfo.progress <= 1f ? 100f : 1f)));
        info.append("    划线 ").append(highlights).append("  书签 ").append(marks).append("  想法 ").append(ideas);
        mInfoView.setText(info);
        mInfoView.setVisibility(View.VISIBLE);

        if (mAdapter == null) {
            mAdapter = new LocalIdeaAdapter(getActivity(), bookInfo);
            mAdapter.setActionListener(new IdeaActionListener() {
                @Override
                public void onIdeaAction(LocalIdeaBean bean, int action) {
                    onNoteAction(bean, action);
                }
            });
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setDataSource(bookInfo);
            mAdapter.notifyDataSetChanged();
        }
        refreshEmpty();
    }

    /** Called by the presenter after the note was deleted in the cloud. */
    public void removeNote(LocalIdeaBean note) {
        if (mAdapter == null) {
            return;
        }
        mAdapter.removeItem(note);
        mAdapter.notifyDataSetChanged();
        refreshEmpty();
    }

    private void refreshEmpty() {
        boolean empty = mAdapter == null || mAdapter.getCount() == 0;
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void onNoteAction(LocalIdeaBean bean, int action) {
        if (bean == null) {
            return;
        }
        switch (action) {
            case LocalIdeaAdapter.ACTION_DELETE:
                reportNoteEvent("note_list", keyOf(), authorOf(), "delete", bean.getUnique());
                mPresenter.deleteNote(bean);
                break;
            case LocalIdeaAdapter.ACTION_EDIT:
                reportNoteEvent("note_list", keyOf(), authorOf(), "edit", bean.getUnique());
                editRemark(bean);
                break;
            case LocalIdeaAdapter.ACTION_SHARE:
                reportNoteEvent("note_list", keyOf(), authorOf(), "share", bean.getUnique());
                shareNote(bean);
                break;
            default:
                break;
        }
    }

    private String keyOf() {
        return mBookInfo == null ? "" : mBookInfo.md5;
    }

    private String authorOf() {
        return mBookInfo == null ? "" : mBookInfo.author;
    }

    /** Edits the remark of a note and backs the changed note up to the cloud. */
    private void editRemark(final LocalIdeaBean bean) {
        if (getActivity() == null) {
            return;
        }
        final EditText input = new EditText(getActivity());
        input.setText(bean.remark == null ? "" : bean.remark);
        input.setSelection(input.getText().length());
        input.setMinLines(3);
        new AlertDialog.Builder(getActivity())
                .setTitle("编辑笔记")
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bean.remark = input.getText().toString();
                        int position = mAdapter == null ? -1 : mAdapter.indexOfItem(bean);
                        if (position >= 0) {
                            mAdapter.updateRemark(position, bean);
                            mAdapter.notifyDataSetChanged();
                        }
                        if (mPresenter.noteBook != null) {
                            String unique = bean instanceof BookHighLight && mBookInfo != null
                                    ? CloudBookUtils.buildKey(mBookInfo.md5, bean.positionS, bean.positionE)
                                    : bean.getUnique();
                            CloudManager.getInstance().backupNote(mPresenter.noteBook, bean, unique);
                        }
                    }
                })
                .show();
    }

    private void shareNote(LocalIdeaBean bean) {
        if (getActivity() == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(bean.summary)) {
            text.append("“").append(bean.summary).append("”");
        }
        if (!TextUtils.isEmpty(bean.remark)) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(bean.remark);
        }
        String book = mPresenter.bookName != null ? mPresenter.bookName : keyOf();
        if (!TextUtils.isEmpty(book)) {
            text.append("\n——《").append(book).append("》");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            startActivity(Intent.createChooser(intent, "分享笔记"));
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onBackPress() {
        mPresenter.sendResult();
        return super.onBackPress();
    }

    @Override
    public void onNavigationClick(View view) {
        mPresenter.sendResult();
        super.onNavigationClick(view);
    }

    @Override
    public void onDestroy() {
        if (mPresenter != null) {
            mPresenter.removeDialogListener();
        }
        super.onDestroy();
    }
}
