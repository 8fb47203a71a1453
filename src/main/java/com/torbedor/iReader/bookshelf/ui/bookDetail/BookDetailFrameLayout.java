/*
 * Shows a detail panel for one bookshelf book: each constructor inflates the layout and then calls
 * loadBook, which reads the BookItem from DBAdapter by id and fills the cover, name, author,
 * format and size views. Books with a positive id and a type other than 29 get a pressable
 * background and a right icon, and their clicks go to detailClickListener. That listener notifies
 * the optional ClickCallback, opens either the online detail URL or a bookstore plugin page
 * through PageRouter, and reports the click. coverClickListener opens ActivityUpdateCover for the
 * book file. Both listeners cast or use the context as an Activity.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityUpdateCover;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.SelectedView;

import app.plugin.PageRouter;
import app.bookshelf.links.BookshelfSyncManager;
import app.util2.BitmapUtils;
import app.util2.StringUtils;
import analytics.EventReporter;

import java.io.File;

@SuppressLint("ViewConstructor")
public class BookDetailFrameLayout extends FrameLayout {
    public BookItem       mBookItem;
    public TextView       mNameView;
    public TextView       mAuthorView;
    public TextView       mTypeView;
    public TextView       mFileLengthView;

    /**
     * Placeholder text shown for a missing name, author, format or size.
     */
    public String         mUnknowInfo;
    /**
     * Optional; both listeners call it before doing their own work.
     */
    public ClickCallback  mClickCallback;
    public ImageView      mRightIcon;
    public View           mContentView;
    public SelectedView   mCoverView;
    public String         mParentPath;

    /**
     * initViews must run before loadBook, because loadBook writes into the views it looks up.
     */
    public BookDetailFrameLayout(Context context, Long bookID) {
        super(context);
        initViews(context);
        loadBook(bookID);
    }

    private void initViews(Context context) {
        mUnknowInfo = context.getResources().getString(R.string.book_detail_unknow_info);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true the returned root is this layout, so the lookups below search its
        // inflated children.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.book_detail_view, this, true);
        mNameView = (TextView) root.findViewById(R.id.bookdetaild_name);
        mAuthorView = (TextView) root.findViewById(R.id.bookdetaild_author);
        mTypeView = (TextView) root.findViewById(R.id.bookdetaild_type);
        mFileLengthView = (TextView) root.findViewById(R.id.bookdetaild_filelength);
        mRightIcon = (ImageView) root.findViewById(R.id.icon_right);
        mCoverView = (SelectedView) root.findViewById(R.id.Cover_detail_image);
    }

    public BookDetailFrameLayout(Context context, AttributeSet attrs, Long BookID) {
        super(context, attrs);
        initViews(context);
        loadBook(BookID);
    }

    public BookDetailFrameLayout(Context context, AttributeSet attrs, int defStyle, Long bookID) {
        super(context, attrs, defStyle);
        initViews(context);
        loadBook(bookID);
    }

    @SuppressLint("DefaultLocale")
    public void loadBook(Long bookID) {
        // When no book is found the views keep their inflated defaults.
        mBookItem = DBAdapter.getInstance().queryBook(bookID);
        if (mBookItem == null) {
            return;
        }
        // Only books with a positive id and a type other than 29 become clickable; the others lose
        // the background and hide the right icon.
        if(mBookItem != null && mBookItem.mBookID > 0  && mBookItem.mType != 29){
            setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_water_wave_rectangle));
            setOnClickListener(detailClickListener);
            mNameView.setOnClickListener(detailClickListener);
            mAuthorView.setOnClickListener(detailClickListener);
            mTypeView.setOnClickListener(detailClickListener);
            mFileLengthView.setOnClickListener(detailClickListener);
            mRightIcon.setVisibility(View.VISIBLE);
        } else {
            setBackgroundDrawable(null);
            mRightIcon.setVisibility(View.GONE);
        }
        if (mBookItem == null) {
            return;
        }
        File bookFile = new File(mBookItem.mFile);
        mParentPath = bookFile.getParent();

        //获得图标路径
        String iconPath = PATH.getBookCoverPath(mBookItem.mFile);
        // The local cover next to the book path is preferred; if that file is missing, the
        // download cache path built from the book's cover URL is used.
        if (!FILE.isExist(iconPath)) {
            iconPath = FileDownloadConfig.getDownloadFullIconPathHashCode(BookshelfSyncManager.getCoverUrl(mBookItem.mType, mBookItem.mBookID));
        }
        // Fills mCoverPath on the BookItem object only when it is blank.
        if (StringUtils.isNullString(mBookItem.mCoverPath)) {
            mBookItem.mCoverPath = iconPath;
        }
        // For type 12 whose cover path equals the derived path, the path is emptied so no bitmap
        // is loaded; otherwise the stored mCoverPath is used, which can differ from the derived
        // one.
        if(mBookItem.mType == 12 && iconPath.equals(mBookItem.mCoverPath)){
            iconPath = "";
        } else {
            iconPath = mBookItem.mCoverPath;
        }
        Bitmap coverBitmap = null;
        if (mBookItem != null && !TextUtils.isEmpty(iconPath)) {
            // Fetches the cover at the shelf cover width and height.
            coverBitmap = VolleyLoader.getInstance().get(iconPath, BookImageView.COVER_WIDTH, BookImageView.COVER_HEIGHT);
        }
        // When the bitmap is judged invalid (it is still null when iconPath is empty), the book
        // name is drawn on the cover.
        if (BitmapUtils.isBitmapInvalid(coverBitmap)) {
            mCoverView.setFont(mBookItem.mName, 0);
        }
        mCoverView.setNameTopPadding(Util.dipToPixel(getContext(), 8));
        mCoverView.setSrcBitmap(coverBitmap);
        mCoverView.setSelectedGravity(Gravity.RIGHT | Gravity.TOP);
        // The cover is shown in its selected state with the marker at the top right.
        mCoverView.changeSelectedStatus(true);

        // 填值
        mNameView.setText(formatName(mBookItem.mName));
        // The string resources are templates that are formatted first and then parsed as HTML.
        String authorStr = String.format(APP
                                                 .getString(R.string.bookshelf__detial_view__author), valueOrUnknown(mBookItem.mAuthor));
        mAuthorView.setText(Html.fromHtml(authorStr));

        String formatStr = String
                .format(APP.getString(R.string.bookshelf__detial_view__format), valueOrUnknown(getFileFormat(mBookItem.mType)));
        mTypeView.setText(Html.fromHtml(formatStr));
        String folderStr = "";
        if (mBookItem.mFile != null && mBookItem.mFile.startsWith("/data/data/")) {
            folderStr = APP.getString(R.string.phone_memory);
        }
        if (mBookItem.mLastPageTitle == null) {
            mBookItem.mLastPageTitle = mUnknowInfo;
        }

        // 文件编码
        String charsetStr = "";
        int idArr = R.array.charset_array;
        int idValue = R.array.charset_value;
        // Type 2 uses the UMD charset arrays. mCharset is looked up in the value array and the
        // label at the same index in the display array is used; if it is not found the charset
        // text stays empty.
        if (2 == mBookItem.mType) {
            idArr = R.array.umd_charset_array;
            idValue = R.array.umd_charset_value;
        }
        String temp = mBookItem.mCharset;
        int index = Util.getResArrayIndex(getContext(), idValue, temp);
        if (index >= 0) {
            charsetStr = Util.getResArrayValue(getContext(), idArr, index);
        }
        // 文件大小
        String size = "";
        if (bookFile.exists()) {
            size += "";
            // The size is the file length divided by 1024 to give KB; below 1024 KB it shows KB,
            // otherwise MB, with two decimals in the default locale. Example: 512,000 bytes gives
            // 500.00KB and 3,145,728 bytes gives 3.00MB.
            double bytes = (double) bookFile.length() / (1024);
            if (bytes < 1024) {// KB
                String unit = "KB";
                String temp2 = String.format("%.2f" + unit, bytes);

                size += temp2;
            } else {// MB
                String unit = "MB";
                double m = bytes / (1024);
                String temp2 = String.format("%.2f" + unit, m);
                size += temp2;
            }

        } else {
            size += getContext().getResources().getString(R.string.book_detail_unknow_info);
        }
        String sizeStr = String.format(APP.getString(R.string.bookshelf__detial_view__size), size);
        mFileLengthView.setText(Html.fromHtml(sizeStr));
    }

    /**
     * 将书籍类型转换文件格式
     */
    private String getFileFormat(int type) {
        // Maps a book type to an upper-case format label: 5 and 24 both give EPUB, 9 and 10 give
        // EBK3, and any unlisted type gives mUnknowInfo.
        String temp;
        switch (type) {
            case 1:
                temp = mUnknowInfo;
                // For type 1 the label is whatever FILE.getExt returns, upper-cased, or TXT when
                // it is empty.
                String ext = FILE.getExt(mBookItem.mFile);
                if (!TextUtils.isEmpty(ext)) {
                    ext = ext.toUpperCase();
                    temp = ext;
                } else {
                    temp = "TXT";
                }
                break;
            case 2:
                temp = "UMD";
                break;
            case 3:
                temp = "CHM";
                break;
            case 4:
                temp = "HTM";
                break;
            case 5:
            case 24:
                temp = "EPUB";
                break;
            case 6:
                temp = "IMG";
                break;
            case 7:
                temp = "PDB";
                break;
            case 8:
                temp = "EBK2";
                break;
            case 9:
            case 10:
                temp = "EBK3";
                break;
            case 12:
                temp = "PDF";
                break;
            case 14:
                temp = "DOC";
                break;
            case 16:
                temp = "WPS";
                break;
            case 17:
                temp = "XLS";
                break;
            case 19:
                temp = "ET";
                break;
            case 20:
                temp = "PPT";
                break;
            case 22:
                temp = "DPS";
                break;
            case 15:
                temp = "DOCX";
                break;
            case 18:
                temp = "XLSX";
                break;
            case 21:
                temp = "PPTX";
                break;
            case 29:
                temp = "HWN";
                break;
            case 25:
                temp = "MOBI";
                break;
            default:
                temp = mUnknowInfo;
                break;
        }
        return temp;
    }

    /**
     * Blank names become mUnknowInfo. For types 26 and 27 the name is wrapped in 《》 unless it
     * already starts with 《, so "Foo" becomes "《Foo》".
     */
    private String formatName(String bookName) {
        String formatName = "";
        if (StringUtils.isBlank(bookName)) {
            formatName = mUnknowInfo;
        } else {
            if ((mBookItem.mType == 26 || mBookItem.mType == 27) && !bookName.startsWith("《")) {
                formatName = "《" + bookName + "》";
            } else {
                formatName = bookName;
            }
        }
        return formatName;
    }

    /**
     * Null or empty values become mUnknowInfo; whitespace-only values are kept.
     */
    private String valueOrUnknown(String value) {
        String info = "";
        if (value == null || value.equals("")) {
            info = mUnknowInfo;
        } else {
            info = value;
        }
        return info;
    }

    public void setClickListener(ClickCallback clickCallback) {
        mClickCallback = clickCallback;
    }

    public interface ClickCallback {
        void onClick();
    }

    /**
     * The callback runs before navigation. Types 26 and 27 open the bookstore plugin fragment with
     * key, id, name and reqType query parameters; every other type opens the online detail URL
     * with the book id appended.
     */
    public OnClickListener detailClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mBookItem == null) {
                return;
            }
            if (mClickCallback != null) {
                mClickCallback.onClick();
            }
            String jumUrl;
            if (mBookItem.mType != 26 && mBookItem.mType != 27) {
                jumUrl = URL.URL_BOOK_ONLINE_DETAIL + mBookItem.mBookID;
            } else {
                String fragmentName = "BookStoreFragment";
                String pluginId = "pluginwebdiff_bookstore";
                String stringParam = "?key=ch_readClub_detail&id=" + mBookItem.mBookID + "&name=" + mBookItem.mName + "&reqType=" + mBookItem.mType;
                jumUrl = URL.appendURLParam("plugin://" + pluginId + "/" + fragmentName + stringParam);
            }
            // The context is cast to Activity for the router.
            PageRouter.openUrl((Activity) getContext(), jumUrl, null);
            // Reports the click with the book id and name.
            EventReporter.reportClick("bk", "" + mBookItem.mBookID, mBookItem.mName, "window", "详情弹窗", "edit");
        }
    };

    /**
     * The callback runs for any click, but the event, the cover activity and the transition run
     * only when the clicked view is mCoverView.
     */
    public OnClickListener coverClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mClickCallback != null) {
                mClickCallback.onClick();
            }
            if (v == mCoverView) {
                ArrayMap<String, String> map = new ArrayMap<>();
                // With no book the event values are both "0".
                map.put("bid", String.valueOf(mBookItem == null ? 0 : mBookItem.mBookID));
                map.put("bookName", String.valueOf(mBookItem == null ? 0 : mBookItem.mName));
                BEvent.event("ps01", map);
                // Passes the book file path as the BookPath extra, then applies the bottom slide
                // animation to the current activity.
                Intent ip = new Intent(getContext(), ActivityUpdateCover.class);
                ip.putExtra("BookPath", mBookItem.mFile);
                getContext().startActivity(ip);
                Util.overridePendingTransition(APP.getCurrActivity(), R.anim.pop_in_bottom, R.anim.slide_out_bottom);
            }
        }
    };
}
