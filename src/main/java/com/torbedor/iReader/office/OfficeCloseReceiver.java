/*
 * Records the reading position that an external office viewer reports when it closes a file.
 * onReceive drops the broadcast unless the database is open and the ThirdPackage extra names this
 * app. It then looks the file path up in the book database, or builds a new book whose type comes
 * from the file extension and whose class is the current shelf class. It stores progress, zoom,
 * scroll offsets and read time, saves the book, and posts a message through APP. Any exception is
 * caught and printed.
 */
package com.torbedor.iReader.office;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

import app.util2.StorageUtil;

public class OfficeCloseReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {

        if (null == intent) {
            return;
        }

        // While the database is closed the broadcast is dropped and nothing is recorded.
        if (!DBAdapter.getInstance().isOpen()) {
            return;
        }

        try {

            // 来源
            String ThirdPackage = intent.getStringExtra("ThirdPackage");
            // A missing ThirdPackage tag is rejected as well as a foreign one.
            if (null == ThirdPackage || !ThirdPackage.equals(context.getPackageName())) {
                return;
            }

            String bookName = intent.getStringExtra("CloseFile");

            // Map the office app's virtual root prefix onto the real storage root
            if (!TextUtils.isEmpty(bookName) && bookName.startsWith("/root_dir/")) {
                bookName = bookName.replaceFirst("/root_dir/", StorageUtil.getRootPath());
            }

            BookItem bookItem = DBAdapter.getInstance().queryBook(bookName);
            if (null == bookItem) {
                bookItem = new BookItem(bookName);
                bookItem.mType = FileItem.getBookType(FILE.getExt(bookName));
                bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            }

            float progress = intent.getFloatExtra("ViewProgress", 0);
            float scale = intent.getFloatExtra("ViewScale", 1);
            int x = intent.getIntExtra("ViewScrollX", 0);
            int y = intent.getIntExtra("ViewScrollY", 0);

            // ViewProgress arrives as a percentage, so 37.5 is stored as 0.375; below, a ViewScale
            // of 1.25 becomes a zoom of 125.
            bookItem.mReadPercent = progress / 100;
            bookItem.mReadZoom = (int) (scale * 100);
            bookItem.mReadOffsetX = x;
            bookItem.mReadOffsetY = y;
            bookItem.mReadTime = System.currentTimeMillis();

            // An mID of -1 marks a book with no database row yet, so it is inserted instead of
            // updated.
            if (bookItem.mID != -1) {
                DBAdapter.getInstance().updateBook(bookItem);
            } else {
                DBAdapter.getInstance().insertBook(bookItem);
            }

            Message msg = new Message();
            msg.what = 10010;
            APP.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
