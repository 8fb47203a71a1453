package com.torbedor.iReader.bookshelf.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.ui.view.PriceRemindItem;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import app.bookshelf.links.PriceRemindManager;

/**
 * The page of the shelf's books whose price dropped: each with its price now and the drop; "buy"
 * opens the book's page.
 */
public class PriceRemindFragment extends BaseFragment {

    private final List<PriceRemindBook> mBooks = new ArrayList<>();
    private RemindAdapter mAdapter;

    private final PriceRemindManager.PriceRemindCallback mCallback = new PriceRemindManager.PriceRemindCallback() {
        @Override
        public void onError() {
        }

        @Override
        public void onBooksLoaded(final List<PriceRemindBook> remindBooks, String tipMsg) {
            if (getActivity() == null) {
                return;
            }
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showBooks(remindBooks);
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setDividerHeight(0);
        mAdapter = new RemindAdapter();
        listView.setAdapter(mAdapter);
        showBooks(PriceRemindManager.getInstance().getRemindBooks());
        PriceRemindManager.getInstance().addCallback(mCallback);
        PriceRemindManager.getInstance().refreshRemindBooks();
        return listView;
    }

    @Override
    public void onDestroyView() {
        PriceRemindManager.getInstance().removeCallback(mCallback);
        super.onDestroyView();
    }

    private void showBooks(List<PriceRemindBook> books) {
        mBooks.clear();
        if (books != null) {
            mBooks.addAll(books);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private class RemindAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBooks.size();
        }

        @Override
        public Object getItem(int position) {
            return mBooks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PriceRemindItem item = convertView instanceof PriceRemindItem ? (PriceRemindItem) convertView
                    : new PriceRemindItem(parent.getContext());
            final PriceRemindBook book = mBooks.get(position);
            item.bookNameView.setText(book.bookName);
            item.curPriceView.setText("现价 " + book.price);
            item.remindPriceView.setText(book.remindPrice > 0 ? "已降 " + book.remindPrice : "");
            if (!TextUtils.isEmpty(book.pic)) {
                Util.setCover(item.coverView, book.pic);
            } else {
                item.coverView.resetCover();
            }
            item.payNowButton.setText(TextUtils.isEmpty(book.buyStr) ? "购买" : book.buyStr);
            item.payNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(book.url) && getActivity() != null) {
                        PluginRely.startActivityOrFragment(getActivity(), book.url, null);
                    }
                }
            });
            return item;
        }
    }
}
