/*
 * Lets the user choose a cover for the one bookshelf book named by the "BookPath" intent extra.
 * onCreate reads that path, sets up the grid and registers a cover receiver. onAttachedToWindow
 * builds a fixed list of cover options from the book's database record and sends grid clicks to
 * applyCover. applyCover either opens an album picker for the custom option or writes the chosen
 * cover's file path into the book record. The shared field coverPath holds the cover currently
 * applied, and the adapter marks an option selected when it matches. onActivityResult and
 * onSuccess reset coverPath and redraw the grid.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.receiver.UpdateCoverReceiver;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.SelectedView;

import analytics.EventReporter;
import app.bookshelf.links.BookshelfSyncManager;
import zalverel.permission.PermissionUtils;
import app.util2.BitmapUtils;
import app.util2.StringUtils;

import java.util.ArrayList;

public class ActivityUpdateCover extends ActivityBase implements UpdateCoverReceiver.CoverUpdateListener {

    /**
     * One selectable cover style. key is the decimal hashCode of title plus version, or just
     * version when title is null, so it is stable for a given title and is used in the file paths
     * saved for that style.
     */
    public class CoverOption {
        public static final int TYPE_ASSET = 1;
        public static final int TYPE_DEFAULT = 0;
        public static final int TYPE_CUSTOM = 2;
        public final String version = "1";
        public int type;
        public String key;
        public String coverPath;
        public String title;
        public int color;


        public CoverOption(int t, String coverPath, String title, int color) {
            this.type = t;
            this.coverPath = coverPath;
            this.title = title;
            this.color = color;
            this.key = String.valueOf(title != null ? (title + version).hashCode() : version);
        }

        /**
         * A style counts as applied if the path lies under a file or directory built from its key,
         * as applyCover builds them, or is exactly its source path; path must be non-null or
         * contains throws.
         */
        private boolean matches(String path) {
            return path.contains(key) || path.equals(coverPath);
        }
    }

    public class CoverHolder {
        public SelectedView imageView;
        public TextView nameView;
        public CoverOption item;
    }

    public class CoverAdapter extends BaseAdapter {

        public CoverOption[] covers;

        public CoverAdapter(CoverOption[] covers) {
            this.covers = covers;
        }

        @Override
        public int getCount() {
            return covers == null ? 0 : covers.length;
        }

        @Override
        public Object getItem(int position) {
            // Callers must pass a position below getCount; there is no range check.
            return covers == null ? null : covers[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: the holder is built and tagged only when a row is first inflated,
            // and recycled rows reuse it with a new item.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.book_cover_item, null);
                CoverHolder holder = new CoverHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.Cover_name);
                holder.imageView = (SelectedView) convertView.findViewById(R.id.Cover_item_image);
                convertView.setTag(holder);
            }
            CoverHolder holder = (CoverHolder) convertView.getTag();
            CoverOption item = (CoverOption) getItem(position);
            holder.item = item;
            bindView(holder);
            return convertView;
        }

        private void bindView(CoverHolder holder) {
            holder.nameView.setText(holder.item.title);
            // The default drawable's size sets the decode size for the book's own cover, so the
            // first tile lines up with the placeholder.
            Bitmap defaultCover = VolleyLoader.getInstance().get(getApplicationContext(),
                    R.drawable.cover_default_new);
            holder.imageView.enableDrawDefaultBG();

            Bitmap bitmap = null;
            switch (holder.item.type) {
                case CoverOption.TYPE_DEFAULT:
                    bitmap = VolleyLoader.getInstance().get(getApplicationContext(), holder.item.coverPath, defaultCover.getWidth(), defaultCover.getHeight());
                    String name = "";
                    // The book name is drawn only when the book's cover failed to load, so the
                    // tile still shows a title; with a real cover the text is empty.
                    if (BitmapUtils.isBitmapInvalid(bitmap)) {
                        name = bookName;
                    }
                    holder.imageView.setFont(name, holder.item.color);
                    break;
                case CoverOption.TYPE_ASSET:
                    // Asset styles are plain backgrounds, so the book name is always drawn over
                    // them in the style's color.
                    bitmap = VolleyLoader.getInstance().get(getApplicationContext(), holder.item.coverPath, BookImageView.itemWidth, BookImageView.imageViewHeight);
                    holder.imageView.setFont(bookName, holder.item.color);
                    break;
                case CoverOption.TYPE_CUSTOM:
                    // The custom tile shows a load-more icon with no text and no default
                    // background.
                    bitmap = VolleyLoader.getInstance().get(getApplicationContext(), R.drawable.load_more);
                    holder.imageView.setFont("", holder.item.color);
                    holder.imageView.disableDrawDefaultBG();
                    break;
            }

            // Selection is recomputed on each bind, so after coverPath changes,
            // notifyDataSetChanged is enough to move the highlight.
            if (holder.item.matches(coverPath)) {
                holder.imageView.changeSelectedStatus(true);
            } else {
                holder.imageView.changeSelectedStatus(false);
            }
            holder.imageView.setSrcBitmap(bitmap);
        }
    }


    public String bookPath;
    public String bookName;
    public String coverPath;
    public CoverAdapter mCoverAdapter;
    public GridView mGridView;
    public LayoutInflater mInflater;
    public UpdateCoverReceiver coverReceiver;

    /**
     * 单击封面 菜单处理
     *
     * @param v
     */
    private void applyCover(View v) {
        // Does nothing if the book is no longer in the database.
        BookItem item = DBAdapter.getInstance().queryBook(this.bookPath);
        if (item == null) return;
        CoverHolder holder = (CoverHolder) v.getTag();
        if (holder.item.type == CoverOption.TYPE_CUSTOM) {
            // Without storage permission nothing changes. With it, the album picker is asked for
            // at most one image, written to coverPath.
            if (PermissionUtils.requestStoragePermission(this)) {
                EventReporter.report("custom", "");
                Bundle b = new Bundle();
                ArrayList<String> insertResult = new ArrayList<String>();
                b.putStringArrayList("insert_result", insertResult);
                b.putInt("key_from_type", 1);
                b.putInt("key_max_num", 1);
                FILE.delAndCreateNew(PATH.getCoverDir() + holder.item.key);
                // The path is built as coverDir + key + "/" + millis + bookName, so it contains
                // the custom key and matches selects the custom tile later.
                this.coverPath = PATH.getCoverDir() + holder.item.key + "/" + System.currentTimeMillis() + bookName;
                b.putString("key_cover_path", this.coverPath);
                PluginRely.startActivityOrFragmentForResult(this, "plugin://pluginwebdiff_bookstore3/AlbumFragment", b, 0, false);
                Util.overridePendingTransition(this, R.anim.pop_in_bottom, R.anim.slide_out_bottom);
            }
            // Returns before any database write; onActivityResult reloads the record once the
            // picker returns.
            return;
        } else {
            this.coverPath = holder.item.coverPath;
        }

        if (holder.item.type == CoverOption.TYPE_DEFAULT) {
            // Same source choice as initCoverList: types 26 and 27 or higher use the download icon
            // path for mPicUrl, others use the book's own cover path.
            if (item.mType == 26) {
                item.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(item.mPicUrl);
            } else if (item.mType >= 27) {
                item.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(item.mPicUrl);
            } else
                item.mCoverPath = PATH.getBookCoverPath(this.bookPath);

            // If that file is missing, it falls back to the download path for the cover URL the
            // sync manager builds from type and book ID.
            if (!FILE.isExist(item.mCoverPath)) {
                item.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(BookshelfSyncManager.getCoverUrl(item.mType, item.mBookID));
            }
        } else {
            // The asset cover is saved once per style and book name, with no separator, as
            // coverDir + key + bookName; later picks reuse the saved file.
            String targetPath = PATH.getCoverDir() + holder.item.key + this.bookName;
            if (!FILE.isExist(targetPath)) {
                // Saves the tile's drawn bitmap, with the name text, as a JPEG and adds it to the
                // image cache under the same path.
                Bitmap b = holder.imageView.getDrawBitmap();
                BitmapUtils.saveJpegDefault(b, targetPath);
                VolleyLoader.getInstance().addCache(targetPath, b);
            }
            if (item != null)
                item.mCoverPath = targetPath;
        }
        if (item != null)
            EventReporter.report("cover", item.mCoverPath);
        DBAdapter.getInstance().updateBook(item);
        // Redraws the grid so the highlight follows the new coverPath.
        mCoverAdapter.notifyDataSetChanged();
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.book_cover_update);
    }

    /**
     * 初始化封面列表
     */
    private void initCoverList() {
        BookItem item = DBAdapter.getInstance().queryBook(this.bookPath);
        if (item == null) return;
        String initPath = item.mCoverPath;
        // For type 12 bookCoverPath stays empty, so the default option has no source path.
        boolean isWeekbook = item.mType == 12;
        String bookCoverPath = "";
        if (!isWeekbook) {
            if (item.mType == 26) {
                bookCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(item.mPicUrl);
            } else if (item.mType >= 27) {
                bookCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(item.mPicUrl);
            } else
                bookCoverPath = PATH.getBookCoverPath(this.bookPath);
            if (!FILE.isExist(bookCoverPath)) {
                bookCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(BookshelfSyncManager.getCoverUrl(item.mType, item.mBookID));
            }
        }
        // The stored cover wins; the computed default is used only when the record has none.
        this.coverPath = item.mCoverPath == null ? bookCoverPath : item.mCoverPath;
        this.bookName = ((item != null) ? item.mName : "");
        // Nine options in grid order: default first, seven asset styles, custom last.
        CoverOption covers[] = new CoverOption[]{
                new CoverOption(CoverOption.TYPE_DEFAULT, bookCoverPath, "默认封面", 0),
                new CoverOption(CoverOption.TYPE_ASSET, "/assets/cover1.png", "悠远", 0xa6222222),
                new CoverOption(CoverOption.TYPE_ASSET, "/assets/cover2.png", "写意", 0xa6222222),
                new CoverOption(CoverOption.TYPE_ASSET, "/assets/cover3.png", "微尘", 0xa6ffffff),
                new CoverOption(CoverOption.TYPE_ASSET, "/assets/cover4.png", "浓墨", 0xa6222222),
                new CoverOption(CoverOption.TYPE_ASSET, "/assets/cover5.png", "余白", 0xa6222222),
                new CoverOption(CoverOption.TYPE_ASSET, "/assets/cover6.png", "雅致", 0xa6222222),
                new CoverOption(CoverOption.TYPE_ASSET, "/assets/cover7.png", "清新", 0xa6222222),
                new CoverOption(CoverOption.TYPE_CUSTOM, "coustom", "自定义", 0xa6222222)
        };
        mCoverAdapter = new CoverAdapter(covers);
        mGridView.setAdapter(mCoverAdapter);
        // The name is stripped after the adapter is created; bindView and applyCover read the
        // field when they run, not here.
        this.bookName = StringUtils.removeTitleMarks(bookName);
    }

    private void registerCoverReceiver() {
        try {
            // Registration is skipped without a book path, and any exception is swallowed, so
            // coverReceiver may stay null.
            if (!TextUtils.isEmpty(bookPath)) {
                coverReceiver = new UpdateCoverReceiver(this, bookPath);
                coverReceiver.setCoverListener(this);
                IntentFilter filter = new IntentFilter("action_bookshelf_update_cover");
                registerReceiver(coverReceiver, filter);
            }
        } catch (Exception e) {
        }
    }

    private void unregisterCoverReceiver() {
        try {
            if (coverReceiver != null) {
                unregisterReceiver(coverReceiver);
                // Clearing the field makes a second call a no-op.
                coverReceiver = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
        // Unregistration is tied to finish.
        unregisterCoverReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are ignored. The record is always reread, and a null or empty
        // cover path becomes "" so matches never gets null.
        super.onActivityResult(requestCode, resultCode, data);
        BookItem item = DBAdapter.getInstance().queryBook(this.bookPath);
        if (item != null) {
            coverPath = StringUtils.isNullString(item.mCoverPath) ? "" : item.mCoverPath;
            if (mCoverAdapter != null)
                mCoverAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The cover list is built here, after onCreate has set mGridView; each attach rebuilds the
        // adapter and the click listener.
        this.initCoverList();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                applyCover(view);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            bookPath = intent.getStringExtra("BookPath");
        }
        mInflater = LayoutInflater.from(getApplicationContext());
        setContentView(R.layout.book_cover_update);
        mGridView = (GridView) findViewById(R.id.skin_grid_id);
        registerCoverReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSuccess(String md5) {
        // The given string replaces coverPath outright; a tile is highlighted only if the string
        // contains its key or equals its source path.
        coverPath = md5;
        if (mCoverAdapter != null) {
            mCoverAdapter.notifyDataSetChanged();
        }
    }

}
