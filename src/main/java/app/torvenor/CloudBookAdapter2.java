/*
 * Binds cloud book rows in one of two modes and handles their delete and add-to-shelf actions.
 * Each bind first checks the local book database to mark shelf membership and adopt a local file
 * path, then sets up the row's selection or action-button behaviour and loads its cover from the
 * image cache or the network. Deletion gathers the selected, non-downloading books into
 * comma-separated id and index strings for a BookDeleter, whose callback removes those rows
 * through the application handler. The deleteTask and addTask fields are read by the cancel
 * handlers of the progress dialogs shown while each task runs.
 */
package app.torvenor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;

import app.bookshelf.links.BookshelfSyncManager;
import app.maintab.recommend.CloudPresenter;
import app.velvalor.DownloadRestoreManager;
import app.util2.BitmapUtils;
import app.util2.StringUtils;
import zalverel.cloud.BookDeleter;
import zalverel.cloud.BookImportThread;
import zalverel.cloud.CloudBookManager;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.epub.SerializedEpubHelper;

import java.util.List;

/**
 * Adapter for the cloud book list with two modes. When longPressDisabled is true, rows show
 * checkboxes for picking books. Otherwise each row shows an action button and a tap opens the book
 * detail page.
 */
public class CloudBookAdapter2 extends CloudBookAdapter<CloudBook> {
    
    /**
     * Each onItemsRemoved call that finds deletable books replaces this, and the progress dialog's
     * cancel handler cancels whatever it holds at that moment.
     */
    public BookDeleter deleteTask;
    /**
     * When null, a tap on a row in normal mode only reaches selectionListener: no detail page
     * opens and no click event is sent.
     */
    public CloudPresenter listener;
    /**
     * Replaced on every setFragmentListener call; the add dialog's cancel handler reads it.
     */
    public BookImportThread addTask;//添加书架线程
    
    public CloudBookAdapter2(Context context) {
        super(context);
    }
    
    @Override
    public void bindHolder(final ViewHolder holder, final CloudBook book) {
        
        // Only books not yet marked are checked against the database, so once mIsInBookShelf is
        // true it is not reconsulted here.
        if (!book.mIsInBookShelf) {
            BookItem item = DBAdapter.getInstance().queryBookID(book.mBookId);
            if (item != null) {
                book.mIsInBookShelf = true;
                // The database path is adopted only if it contains a dot and lies under the book
                // directory; any other path leaves the book's current file path unchanged.
                if (item.mFile != null && item.mFile.contains(".") && item.mFile.startsWith(PATH.getBookDir())) {
                    book.setFilePath(item.mFile);
                }
            } else {
                book.mIsInBookShelf = false;
            }
        }
        
        // CloudPresenter.keyword is a static value, so every row highlights the same search term
        // in both author and name.
        holder.setHighlightedAuthor(book.mAuthor, CloudPresenter.keyword);
        holder.setHighlightedName(PATH.getBookNameNoQuotation(FILE.getNameNoPostfix(book.getBookName())),
                CloudPresenter.keyword);
        
        // date and dateFormat are adapter fields reused on every bind rather than new objects per
        // row.
        date.setTime(book.mUpdateTime);
        String time = dateFormat.format(date);
        if (longPressDisabled) {
            holder.timeText.setText(time);
            
            // INVISIBLE rather than GONE keeps the marker's layout space, so rows stay aligned
            // whether or not the book is on the shelf.
            if (book.mIsInBookShelf) {
                holder.includeView.setVisibility(View.VISIBLE);
            } else {
                holder.includeView.setVisibility(View.INVISIBLE);
            }
            
            holder.selectBox.setChecked(book.mSelect);
            holder.selectBox.setVisibility(View.VISIBLE);
            // The checkbox and the whole row both toggle selection. Only the row handler
            // re-applies mSelect to the checkbox, because a row tap does not change the box's own
            // checked state.
            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(book);
                }
            });
            holder.statusText.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(book);
                    holder.selectBox.setChecked(book.mSelect);
                }
            });
        } else {
            String fullText = String.format(context.getResources().getString(R.string.cloud_buyBookTime), time);
            // Screens at least 720 pixels wide get the full formatted string; for example, 1080
            // shows the complete text, while 480 shows only the formatted time.
            String text = metrics.widthPixels >= 720 ? fullText : time;
            holder.timeText.setText(text);
            
            holder.statusText.setVisibility(View.VISIBLE);
            // Called here only to set the button's text, colour and background from the book's
            // state; real taps go to itemClickListener.
            onItemClicked(holder.statusText, book);
            
            holder.includeView.setVisibility(View.INVISIBLE);
            holder.selectBox.setVisibility(View.INVISIBLE);
            holder.selectBox.setChecked(false);
            // The tag lets the shared itemClickListener know which book the tapped button belongs
            // to.
            holder.statusText.setTag(book);
            holder.statusText.setOnClickListener(itemClickListener);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeated quick taps are dropped before any listener or analytics call runs.
                    if (Util.inQuickClick()) return;
                    if (selectionListener != null) {
                        selectionListener.onViewClick(v);
                    }
                    
                    if (listener != null) {
                        if (listener.getView() != null) {
                            CloudFragment cloudFragment = listener.getView();
                            // The tapped book is stored on the fragment before the detail page is
                            // requested.
                            cloudFragment.pendingBook = book;
                        }
                        listener.openBookDetail(book.mBookId);
                        
                        // Click analytics for the tapped book. If the row has no
                        // cloud_item_position tag, String.valueOf(null) sends the text "null" as
                        // the position.
                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("page_type", "my_book");
                        params.put("page_name", "我的书籍");
                        params.put("page_key", "");
                        
                        params.put("cli_res_type", "bk");
                        params.put("cli_res_name", book.getBookName());
                        params.put("cli_res_id", book.getBookId());
                        params.put("cli_res_pos", String.valueOf(holder.itemView.getTag(R.id.cloud_item_position)));
                        
                        params.put("block_type", "tab");
                        params.put("block_name", "书籍");
                        params.put("block_id", "");
                        params.put("block_pos", "1");
                        BEvent.clickEvent(params, true, null);
                    }
                }
            });
        }
        
        // 设置书籍封面
        if (FILE.isExist(book.getFilePath())) {
            // A local file takes priority: its cover path becomes the key. Otherwise the key is a
            // remote cover URL built from the book id.
            holder.coverKey = PATH.getBookCoverPath(book.getFilePath());
        } else {
            holder.coverKey = BookshelfSyncManager.getCoverUrl(9, book.mBookId);
        }
        // coverKey also lets the image callbacks below drop responses for a row that has since
        // been rebound to another book.
        Bitmap coverBitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverKey);
        Drawable drawable = holder.coverImage.getDrawable();
        // Only a DrawableCover is updated; any other drawable is left unchanged.
        if (drawable != null && drawable instanceof DrawableCover) {
            final DrawableCover cover = (DrawableCover) drawable;
            // On a cache miss or an invalid bitmap, the animation is reset and the cover is
            // fetched from URL_COVER_DOWNLOAD plus the book id, stored under coverKey.
            if (BitmapUtils.isBitmapInvalid(coverBitmap)) {
                cover.resetAnim(holder.coverImage);
                String bookId = String.valueOf(book.mBookId);
                if (!StringUtils.isBlank(bookId)) {
                    String coverUrl = URL.URL_COVER_DOWNLOAD + bookId;
                    coverUrl = URL.appendURLParam(coverUrl);
                    VolleyLoader.getInstance().get(coverUrl, holder.coverKey, new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                            // An error whose key no longer matches the holder is for an earlier
                            // binding, so the default cover is not applied.
                            if (error == null || !error.mCacheKey.equals(holder.coverKey)) {
                                return;
                            }
                            Bitmap default_bmp = VolleyLoader.getInstance().get(context,
                                    R.drawable.booklist_channel_cover);
                            cover.resetDefaultBitmap(default_bmp); //默认封面
                            cover.invalidateSelf();
                        }
                        
                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            // A valid bitmap is shown only if its key still matches. An invalid
                            // bitmap gets the default cover whatever its key.
                            if (!BitmapUtils.isBitmapInvalid(response.mBitmap) &&
                                    response.mCacheKey.equals(holder.coverKey)) {
                                cover.setCoverAnim(response.mBitmap, holder.coverImage);
                                cover.invalidateSelf();
                            } else if (BitmapUtils.isBitmapInvalid(response.mBitmap)) {
                                Bitmap default_bmp = VolleyLoader.getInstance().get(context,
                                        R.drawable.booklist_channel_cover);
                                cover.setCoverAnim(default_bmp, holder.coverImage);
                                cover.invalidateSelf();
                            }
                        }
                    });
                }
            } else {
                // Cache hit: the bitmap is set directly, without the fetch path.
                cover.setCover(coverBitmap);
                cover.invalidateSelf();
            }
        }
        
    }
    
    /**
     * 获取不在书架中的书籍数量
     */
    public int countNotInShelf() {
        // A null list counts as zero books outside the shelf.
        if (items == null) {
            return 0;
        }
        int count = 0;
        int len = items.size();
        for (int i = 0; i < len; i++) {
            CloudBook book = items.get(i);
            if (!book.mIsInBookShelf) {
                count++;
            }
        }
        return count;
    }
    
    @Override
    public void onItemsRemoved() {
        // With no network, nothing is scanned or deleted; only the toast is shown.
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        boolean isExistDownloadingBook = false;
        StringBuilder ids = new StringBuilder();
        StringBuilder indexes = new StringBuilder();
        if (items != null && items.size() > 0) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                CloudBook book = items.get(i);
                if (book.mSelect) {
                    //判断书籍是否正在下载，下载中不删除
                    DOWNLOAD_INFO info = DownloadRestoreManager.getInstance().getTaskInfo(book.getFilePath());
                    // A book counts as downloading if a restore task exists for its file path or
                    // it has a pending chapter-pack task.
                    boolean isDowndloading = info != null
                            || SerializedEpubHelper.hasChapPackTask(book.mBookId);
                    if (isDowndloading) {
                        isExistDownloadingBook = true;
                    } else {
                        // ids and indexes are built in parallel. For example, selecting rows 0 and
                        // 2 with book ids 11 and 42 gives "11,42" and "0,2".
                        ids.append(String.valueOf(book.mBookId)).append(",");
                        indexes.append(String.valueOf(i)).append(",");
                    }
                }
            }
            // Removes the trailing comma. indexes is never empty here, because it is appended in
            // step with ids.
            if (ids.length() > 0) {
                ids = ids.deleteCharAt(ids.length() - 1);
                indexes = indexes.deleteCharAt(indexes.length() - 1);
            }
        }
        // If every selected book was downloading, or none was selected, no dialog or task starts,
        // though the warning toast below may still appear.
        if (ids.length() > 0) {
            APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.AlertDialogInterface() {
                @Override
                public void onCancel(Object object) {
                    if (deleteTask != null) {
                        deleteTask.cancel();
                    }
                }
            }, null);
            
            // The task is created after the dialog is shown, so a cancel before this line reaches
            // the previous task or null.
            deleteTask = new BookDeleter(ids.toString(), indexes.toString());
            deleteTask.delete(deleteCallback);
        }
        
        // This warning is also shown when the other selected books are being deleted.
        if (isExistDownloadingBook) {
            APP.showToast(R.string.cloud_book_delete_tips);
        }
    }
    
    @Override
    public void onItemClicked(TextView button, CloudBook book) {
        // 下载状态
        if (book.mDownStatus == 0) {
            // Status 0 is worked out again: an existing file under the book directory gives 4, and
            // an existing file elsewhere keeps 0. A missing file takes the restore task's status
            // when there is one.
            String downPath = book.getFilePath();
            boolean isExistBook = FILE.isExist(downPath);
            if (isExistBook) {
                if (downPath.startsWith(PATH.getBookDir())) {
                    book.mDownStatus = 4;
                } else {
                    book.mDownStatus = 0;
                }
            } else {
                DOWNLOAD_INFO info = DownloadRestoreManager.getInstance().getTaskInfo(downPath);
                if (info != null) {
                    book.mDownStatus = info.downloadStatus;
                }
            }
        }
        
        String text = null;
        int textColor = 0;
        int background = R.drawable.shape_cloud_button_blue_selector;
        // For these resource types the button depends only on shelf membership and ignores
        // download status.
        if (CartoonBookHelper.isTypeTwo(book.mResType)) {
            if (book.mIsInBookShelf) {
                text = APP.getString(R.string.plugin_open);
                textColor = context.getResources().getColor(R.color.colorOther4);
            } else {
                text = APP.getString(R.string.add_to_bookshelf);
                textColor = context.getResources().getColor(R.color.color_common_text_accent);
                background = R.drawable.shape_cloud_button_red_selector;
            }
        } else {
            // Statuses 1 and 3 show in-progress text on a transparent background; 4 offers open or
            // add; any other status offers download or add.
            switch (book.mDownStatus) {
                default:
                    if (book.mIsInBookShelf) {
                        text = APP.getString(R.string.plugin_down);
                        textColor = context.getResources().getColor(R.color.colorOther4);
                    } else {
                        text = context.getString(R.string.add_to_bookshelf);
                        textColor = context.getResources().getColor(R.color.color_common_text_accent);
                        background = R.drawable.shape_cloud_button_red_selector;
                    }
                    break;
                case 1:
                case 3:
                    text = context.getString(R.string.cloud_down_ing);
                    textColor = context.getResources().getColor(R.color.color_common_text_accent);
                    background = R.color.transparent;
                    break;
                case 4:
                    if (book.mIsInBookShelf) {
                        text = APP.getString(R.string.plugin_open);
                        textColor = context.getResources().getColor(R.color.colorOther4);
                    } else {
                        text = context.getString(R.string.add_to_bookshelf);
                        textColor = context.getResources().getColor(R.color.color_common_text_accent);
                        background = R.drawable.shape_cloud_button_red_selector;
                    }
                    break;
            }
        }
        
        // Every branch above assigns both text and textColor, so the initial null and 0 never
        // reach the button.
        button.setBackgroundResource(background);
        button.setText(text);
        button.setTextColor(textColor);
    }
    
    public void setListener(CloudPresenter listener) {
        this.listener = listener;
    }
    
    @Override
    public void setFragmentListener(final CloudFragment.BookshelfAddListener fragmentListener) {
        // The dialog is shown before the thread starts so its cancel handler can stop addTask; the
        // thread receives the adapter's whole item list.
        APP.showProgressDialog(APP.getString(R.string.cloud_book_add_bookshelf), new APP.AlertDialogInterface() {
            @Override
            public void onCancel(Object object) {
                if (addTask != null) {
                    addTask.cancel();
                }
            }
        }, null);
        addTask = new BookImportThread(fragmentListener, items);
        addTask.start();
    }
    
    /**
     * The progress dialog is hidden for every result code. Code 0 shows a network error, 5 means
     * success, and any other code only hides the dialog.
     */
    public BookDeleter.DeleteCallback deleteCallback = new BookDeleter.DeleteCallback() {
        @Override
        public void onDeleteResult(int code, final String bookId, final String indexes) {
            APP.hideProgressDialog();
            switch (code) {
                case 0:
                    APP.showToast(R.string.tip_net_error);
                    break;
                case 5:
                    APP.showToast(R.string.cloud_book_delete_success);
                    
                    CloudBookManager.getInstance().isBookExist(bookId);
                    
                    // Removal is posted to the application handler, using the index string the
                    // deleter passes back.
                    IreaderApplication.getInstance().getHandler().post(() -> removeByIndexes(indexes));
                    break;
            }
        }
    };
    
    /**
     * Linear scan over the adapter's items that returns the first book whose file path equals
     * path, or null if none does.
     */
    public CloudBook findByPath(String path) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            CloudBook book = getItem(i);
            String bookFile = book.getFilePath();
            if (bookFile.equals(path)) {
                return book;
            }
        }
        return null;
    }
}
