/*
 * Shows the user's cloud notebooks in a list, fetched through CloudManager shortly after creation
 * behind a cancellable progress dialog. onCreate finds the views and calls loadNotes. loadNotes
 * installs the adapter and posts loadNotesRunnable, whose callback hands the result to updateList
 * to switch between the list and the empty view. Tapping a notebook saves the scroll position and
 * opens that notebook's page. A returned result code of 5 carrying that notebook removes it and
 * restores the position.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import app.cloud.model.NotesCallback;
import app.torvenor.NoteBookAdapter;
import app.plugin.PageRouter;
import zalverel.cloud.BaseCloudTask;
import zalverel.cloud.CloudManager;

import java.util.ArrayList;

/**
 * 云端笔记列表
 */
public class ActivityMyCloudNoteList extends ActivityBase {
    /**
     * First visible position captured when a notebook is opened, and restored after one is removed
     * on return.
     */
    public int savedPosition;
    public LinearLayout emptyView;
    public ListView listView;
    public NoteBookAdapter noteAdapter;
    public View rootView;
    public View topShadowView;
    /**
     * Task returned by fetchNotebooks; the progress dialog's cancel handler cancels it and clears
     * the field.
     */
    public BaseCloudTask currentTask;

    private void openNoteBook(NoteBook book) {
        // Saved before leaving so onActivityResult can put the list back where it was. The
        // notebook travels under the "NoteBook" key, the same key read back on return.
        savedPosition = listView.getFirstVisiblePosition();
        Bundle bundle = new Bundle();
        bundle.putSerializable("NoteBook", book);
        PageRouter.openUrlWebOption(this, PageRouter.buildPageUrl("BookNoteListFragment"),
                bundle, 5, false);
        Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
    }

    private void updateList(final ArrayList<NoteBook> notes) {
        // View changes are posted through the activity's handler rather than made directly in the
        // caller.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A null list counts as empty, and the adapter is left untouched in that case.
                // This lets onActivityResult pass null to show the empty view once the last
                // notebook is gone.
                int size = notes == null ? 0 : notes.size();
                if (size == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    noteAdapter.addItems(notes);
                    noteAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    public Runnable loadNotesRunnable = new Runnable() {

        @Override
        public void run() {
            currentTask = CloudManager.getInstance().fetchNotebooks(new NotesCallback() {

                @Override
                public void onSuccess(ArrayList notes) {
                    updateList(notes);

                    // Message 4 is sent on both success and error, so whatever the handler does
                    // with it happens however the fetch ends.
                    getHandler().sendEmptyMessage(4);
                }

                @Override
                public void onError(int errorCode) {
                    APP.showToast(R.string.tip_net_error);
                    getHandler().sendEmptyMessage(4);
                }
            });
        }
    };

    private void loadNotes() {
        String msg = getString(R.string.cloud_load_my_notebook);
        APP.showProgressDialog(msg, new APP.OnDialogCancelListener() {
            @Override
            public void onCancel(Object msg) {
                // After the field is cleared, a second cancel does nothing.
                if (currentTask != null) {
                    currentTask.cancel();
                    currentTask = null;
                }
            }
        }, null);
        // The adapter is set before the fetch is posted, so updateList has one to fill when the
        // result arrives.
        noteAdapter = new NoteBookAdapter(getApplicationContext());
        listView.setAdapter(noteAdapter);
        // The callback registered here opens the tapped notebook.
        noteAdapter.setDeleteListener(new NoteBookAdapter.DeleteListener() {
            @Override
            public void onNoteBookClick(NoteBook book) {
                openNoteBook(book);
            }
        });
        // The fetch starts 800 ms later, after the dialog is already showing.
        getHandler().postDelayed(loadNotesRunnable, 800);
        onThemeChanged(true);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.high_line_note);
    }

    @Override
    public void finish() {
        super.finish();
        // Slides out with the right-push animations, the reverse of the left-push used when a
        // notebook is opened.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 5 with data is handled. The returned notebook is removed and the old
        // scroll position restored, and a list left empty switches to the empty view.
        if (resultCode == 5 && data != null) {
            NoteBook noteBook = (NoteBook) data.getSerializableExtra("NoteBook");
            noteAdapter.removeItem(noteBook);
            noteAdapter.notifyDataSetChanged();
            listView.setSelection(savedPosition);
            if (noteAdapter.getCount() == 0) {
                updateList(null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = View.inflate(this, R.layout.cloud_my_note_book, null);
        setContentView(rootView);
        listView = (ListView) rootView.findViewById(R.id.cloudNoteBookList);
        emptyView = (LinearLayout) rootView.findViewById(R.id.mynoteNull);
        topShadowView = rootView.findViewById(R.id.top_shadow_view);
        topShadowView.setBackgroundDrawable(
                ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
        topShadowView.getLayoutParams().height = ThemeManager.getInstance()
                .getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        APP.setPauseOnScrollListener(listView);
        // Must come after the view lookups because it sets the adapter on listView.
        loadNotes();
        BEvent.event("uc01");
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
