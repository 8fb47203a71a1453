/*
 * Applies an image path received by broadcast either as a book's stored cover or, when the
 * receiver was built without a book id, as the background image of the user reading theme.
 * onReceive accepts only the cover-update action, reads the path from the "key_cover_path" extra,
 * skips empty paths, calls updateCover and then tells the optional listener. The context and book
 * id are fixed at construction, and the listener must be set before a broadcast arrives for it to
 * be called.
 */
package com.torbedor.iReader.bookshelf.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.LOG;

import app.reader.DayThemeSettings;
import app.util2.BitmapUtils;

import java.io.IOException;

public class UpdateCoverReceiver extends BroadcastReceiver {
    public static final String ACTION_UPDATE_COVER = "action_bookshelf_update_cover";
    public Context context;
    public String bookId;
    public UpdateCoverReceiver(Context context, String fileName) {
        this.context = context;
        this.bookId = fileName;
    }

    public CoverUpdateListener coverListener;

    public void setCoverListener(CoverUpdateListener coverListener) {
        this.coverListener = coverListener;
    }

    public void updateCover(String mCoverPath) {
        if (bookId == null || bookId.equals("")) {
            // No book: the image becomes the reader's user theme background
            ConfigChanger mConfigChanger = new ConfigChanger();
            if (mCoverPath == null || mCoverPath.equals("")) {
                // An empty path clears the background image; onReceive never passes an empty path,
                // so only direct callers reach this branch.
                mConfigChanger.bgImgTo(null);
            } else {
                int width = PluginRely.getDisplayWidth();
                int height = PluginRely.getDisplayHeight();
                String coverPath = "";
                String path = PATH.getSkinDir() + "user_Reader_theme_bg";
                try {
                    // Height is passed before width, and the result is written under the skin
                    // directory; if an IOException occurs, coverPath stays empty and the theme is
                    // left unchanged.
                    coverPath = BitmapUtils.compressImageFile(context.getApplicationContext(), mCoverPath, path, height, width);
                } catch (IOException e) {
                    LOG.e(e);
                }
                if (!TextUtils.isEmpty(coverPath)) {
                    // Recycles any bitmap already cached under the returned path, so a previously
                    // decoded image for that path is not drawn again.
                    Bitmap bg = VolleyLoader.getInstance().getCachedBitmap(coverPath);
                    if (bg != null && !bg.isRecycled()) {
                        bg.recycle();
                    }
                    DayThemeSettings dayThemeSettings = DayThemeSettings.load("theme_user");
                    dayThemeSettings.setDayBgImgPath(coverPath);
                    dayThemeSettings.setDayUseBgImg(true);
                    // The theme is switched only after its background path and use-image flag have
                    // been set.
                    mConfigChanger.themeTo("theme_user");
                }
            }
        } else {
            BookItem bookItem = DBAdapter.getInstance().queryBook(bookId);
            // An empty path restores the default cover location derived from the book's file
            // instead of keeping the old cover.
            if (mCoverPath == null || mCoverPath.equals("")) {
                bookItem.mCoverPath = PATH.getCoverPathName(bookItem.mFile);
            } else {
                bookItem.mCoverPath = mCoverPath;
            }
            // Writes the changed cover path back to the database.
            DBAdapter.getInstance().updateBook(bookItem);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (ACTION_UPDATE_COVER.equals(intent.getAction())) {
                String coverPath = intent.getStringExtra("key_cover_path");
                // Intents with no path, or an empty one, are ignored, and the listener is not
                // called.
                if (!TextUtils.isEmpty(coverPath)) {
                    updateCover(coverPath);
                    if (coverListener != null) {
                        // Called after updateCover returns, whether or not the theme branch
                        // produced a compressed file.
                        coverListener.onSuccess(coverPath);
                    }
                }
            }
        }
    }

    public interface CoverUpdateListener {
        void onSuccess(String coverPath);
    }

}
