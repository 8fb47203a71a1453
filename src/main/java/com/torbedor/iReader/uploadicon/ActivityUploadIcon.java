package com.torbedor.iReader.uploadicon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;

import app.avatar.AlbumClickListener;
import app.avatar.AlbumGridAdapter;
import app.avatar.AlbumListAdapter;
import app.avatar.UploadIconUtil;

import java.util.ArrayList;

/**
 * Picks the picture for the user's avatar (or another upload a web page asked for): first the
 * device's photo albums, then the photos of the album tapped. A photo goes to
 * ActivityUploadIconEdit (crop and upload); what that page returns is returned to the caller.
 */
public class ActivityUploadIcon extends ActivityBase {

    /** Request code of the edit page. */
    public static final int REQUEST_EDIT = 189;

    /** An album was opened: obj is the list of its photos (see AlbumClickListener). */
    public static final int MSG_ALBUM_PHOTOS = 10010;
    /** A photo was tapped: obj is its Album entry (see AlbumClickListener). */
    public static final int MSG_PHOTO_PICKED = 8102;

    private ListView mAlbumList;
    private GridView mPhotoGrid;
    private TextView mEmptyView;
    private ArrayList<Album> mAlbums = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildContent());
        loadAlbums();
    }

    private View buildContent() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        ZYToolbar toolbar = new ZYToolbar(this);
        toolbar.setId(R.id.toolbar_layout_id);
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mEmptyView = new TextView(this);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        mEmptyView.setText("没有找到图片");
        mEmptyView.setVisibility(View.GONE);
        root.addView(mEmptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mAlbumList = new ListView(this);
        root.addView(mAlbumList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mPhotoGrid = new GridView(this);
        mPhotoGrid.setNumColumns(3);
        int spacing = Util.dipToPixel(this, 2);
        mPhotoGrid.setHorizontalSpacing(spacing);
        mPhotoGrid.setVerticalSpacing(spacing);
        mPhotoGrid.setVisibility(View.GONE);
        root.addView(mPhotoGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void assembleToolbar() {
        if (mToolbar != null) {
            mToolbar.setTitle("选择图片");
        }
    }

    private void loadAlbums() {
        UploadIconUtil.initThumbSize();
        mAlbums = UploadIconUtil.queryAlbums(this);
        mAlbumList.setAdapter(new AlbumListAdapter(this, mAlbums));
        showAlbums();
    }

    private void showAlbums() {
        AlbumClickListener.clickedPosition = 0;
        mPhotoGrid.setVisibility(View.GONE);
        boolean empty = mAlbums == null || mAlbums.isEmpty();
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mAlbumList.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (mToolbar != null) {
            mToolbar.setTitle("选择图片");
        }
    }

    private void showPhotos(ArrayList<Album> photos) {
        hideAlbumProgress();
        mAlbumList.setVisibility(View.GONE);
        boolean empty = photos == null || photos.isEmpty();
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mPhotoGrid.setVisibility(empty ? View.GONE : View.VISIBLE);
        mPhotoGrid.setAdapter(new AlbumGridAdapter(this, photos == null ? new ArrayList<Album>() : photos, mPhotoGrid));
        if (mToolbar != null && !empty) {
            mToolbar.setTitle(photos.get(0).mAlbumName);
        }
    }

    private void openEditor(Album photo) {
        Intent intent = new Intent(this, ActivityUploadIconEdit.class);
        intent.putExtra(Album.Object, photo);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private static void hideAlbumProgress() {
        if (AlbumClickListener.mProgressDialog != null) {
            AlbumClickListener.mProgressDialog.dismissDialog();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ALBUM_PHOTOS:
                showPhotos(msg.obj instanceof ArrayList ? (ArrayList<Album>) msg.obj : null);
                return true;
            case MSG_PHOTO_PICKED:
                if (msg.obj instanceof Album) {
                    openEditor((Album) msg.obj);
                }
                return true;
            default:
                return super.handleMessage(msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hideAlbumProgress();
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onNavigationClick(View v) {
        if (mPhotoGrid.getVisibility() == View.VISIBLE) {
            showAlbums();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mPhotoGrid.getVisibility() == View.VISIBLE) {
            showAlbums();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
