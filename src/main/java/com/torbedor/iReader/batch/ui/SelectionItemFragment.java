/*
 * Shows one page of a chapter list as a ListView built in code, with the page's index, start
 * position and chapters read from the fragment arguments. The scroll position is saved under keys
 * that include the index, so pages with different indexes keep separate values in a shared bundle.
 * It is restored from both onViewCreated and onViewStateRestored.
 */
package com.torbedor.iReader.batch.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.batchdownload.BatchDownloadAdapter;

import java.util.List;

public class SelectionItemFragment extends BaseFragment {
    public static final String TAG = SelectionItemFragment.class
            .getSimpleName();

    public int index;
    public int selectionPosition;
    public List<DownloadData> chapterList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three arguments are read without a null check, so the fragment must be created with
        // an arguments bundle.
        index = getArguments().getInt("index");
        selectionPosition = getArguments().getInt("selectionPosition");
        chapterList = (List<DownloadData>) getArguments().getSerializable("chapterList");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // The bottom padding together with no clip to padding lets the last rows scroll up past
        // the bottom storage bar.
        listView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.download_bottom_storage));
        listView.setClipToPadding(false);
        listView.setFastScrollEnabled(true);
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setDividerHeight(0);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        BatchDownloadAdapter adapter = new BatchDownloadAdapter<>(getActivity(), chapterList);
        listView.setAdapter(adapter);
        listView.setSelection(selectionPosition);
        // The adapter is stored as the view's tag, so code holding only the view can get it back.
        listView.setTag(adapter);
        return listView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getView() == null) {
            return;
        }
        ListView listView = (ListView) getView();
        int lastViewPosition = listView.getFirstVisiblePosition();
        int scrollY = 0;
        View currItemView = listView.getChildAt(0);
        if (currItemView != null) {
            // This is the first visible row's pixel offset from the padded top; a row whose top is
            // at -30 with 0 padding saves -30.
            scrollY = currItemView.getTop() - listView.getPaddingTop();
        }
        // For index 2 the keys are "listView2scrollY" and "listView2lastPosition".
        outState.putInt("listView" + String.valueOf(index) + "scrollY", scrollY);
        outState.putInt("listView" + String.valueOf(index) + "lastPosition", lastViewPosition);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        restoreScrollPosition(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreScrollPosition(savedInstanceState);
    }

    /**
     * Without saved state the list keeps selectionPosition from onCreateView; with it, the saved
     * row and offset replace it.
     */
    private void restoreScrollPosition(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        if (getView() == null) {
            return;
        }
        ListView listView = (ListView) getView();
        // Bundle.getInt gives 0 for a missing key, so a bundle without these keys scrolls to row 0
        // at offset 0.
        listView.setSelectionFromTop(savedInstanceState.getInt("listView" + String.valueOf(index) + "lastPosition"), savedInstanceState.getInt("listView" + String.valueOf(index) + "scrollY"));
    }
}
