/*
 * Binds cloud album rows in a list and runs batch delete and batch add-to-shelf for albums.
 * bindHolder sets the shelf button, the highlighted name and author, and the cover, which comes
 * from cache or the network. It then wires the row either for selection mode, where clicks toggle
 * checkboxes, or for normal mode, where clicks open or save the album through the CloudPresenter
 * and send a click event. onItemsRemoved joins the selected ids, indexes and types into comma
 * lists for an AlbumDeleter, and deleteCallback removes those rows on the application handler. The
 * status-button handler reads fragment without a null check, so setFragment has to run before
 * normal-mode rows are clicked.
 */
package app.torvenor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;

import zalverel.chapter.AlbumRepository;
import app.bookshelf.links.BookshelfSyncManager;
import zalverel.cloud.AlbumDeleter;
import zalverel.cloud.AlbumSaveTask;
import zalverel.cloud.CloudAlbumManager;
import app.maintab.recommend.CloudPresenter;
import app.util2.BitmapUtils;

import java.util.HashMap;
import java.util.List;

/**
 * List adapter for CloudAlbum items, built on CloudBookAdapter's shared items list, selection
 * state, date formatting and listener.
 */
public class CloudAlbumAdapter extends CloudBookAdapter<CloudAlbum> {

    /**
     * Kept so the progress dialog's cancel action can reach the running save task.
     */
    public AlbumSaveTask shelfTask;
    /**
     * Replaced on each delete run; the dialog's cancel action and deleteCallback both use the
     * latest one.
     */
    public AlbumDeleter deleteTask;

    /**
     * Used to open albums and read the view's pendingBook and albumFilter; it is null until
     * setFragment is called.
     */
    public CloudPresenter fragment;

    public CloudAlbumAdapter(Context context) {
        super(context);
    }

    /**
     * A true mIsInBookShelf skips the database query. A false one is checked again on every bind,
     * so an album added elsewhere shows the open state on its next bind.
     */
    @Override
    public void bindHolder(ViewHolder holder, CloudAlbum cloudBook) {
        // 是否已加入书架
        if (!cloudBook.mIsInBookShelf) {
            // A non-null result for this id and type means the album is already on the shelf, so
            // the flag is cached for later binds.
            if (DBAdapter.getInstance().queryBookID(cloudBook.id, cloudBook.type) != null) {
                cloudBook.mIsInBookShelf = true;
                holder.statusText.setText(APP.getString(R.string.plugin_open));
                holder.statusText.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
                holder.statusText.setTextColor(ThemeManager.getInstance().getColor(R.color.colorOther4));
            }else {
                cloudBook.mIsInBookShelf = false;
                holder.statusText.setText(APP.getString(R.string.add_to_bookshelf));
                holder.statusText.setBackgroundResource(R.drawable.shape_cloud_button_red_selector);
                holder.statusText.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));
            }
        }else {
            holder.statusText.setText(APP.getString(R.string.plugin_open));
            holder.statusText.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
            holder.statusText.setTextColor(ThemeManager.getInstance().getColor(R.color.colorOther4));
        }

        // The search keyword is a static on CloudPresenter, so every row highlights the same term.
        holder.setHighlightedAuthor(cloudBook.author, CloudPresenter.keyword);
        holder.setHighlightedName(PATH.getBookNameNoQuotation(cloudBook.name), CloudPresenter.keyword);

        holder.coverVoiceIcon.setVisibility(View.VISIBLE);
        // The key comes from a hash of the cover URL. It is stored on the holder so the async
        // callbacks below can tell whether the recycled holder still shows this album.
        holder.coverKey = FileDownloadConfig.getDownloadFullIconPathHashCode(
                BookshelfSyncManager.getCoverUrl(cloudBook.type, cloudBook.id));
        Bitmap bmp = VolleyLoader.getInstance().getCachedBitmap(holder.coverKey);
        Drawable drawable = holder.coverImage.getDrawable();
        // The cover is only filled in when the ImageView holds a DrawableCover; any other
        // drawable, or null, leaves the image untouched.
        if (null != drawable && drawable instanceof DrawableCover) {
            final DrawableCover cover = (DrawableCover) drawable;
            // A missing or invalid cached bitmap resets the cover animation and starts a network
            // load; a valid one is set straight away below.
            if (BitmapUtils.isBitmapInvalid(bmp)) {
                cover.resetAnim(holder.coverImage);
                // Load cover
                VolleyLoader.getInstance().get(BookshelfSyncManager.getCoverUrl(cloudBook.type, cloudBook.id), holder.coverKey, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        // The key check drops errors for a request the holder no longer shows, so
                        // a late failure can't replace a newer album's cover with the default
                        // image.
                        if (error != null && error.mCacheKey.equals(holder.coverKey)) {
                            Bitmap defaultBm = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
                            cover.resetDefaultBitmap(defaultBm);
                            cover.invalidateSelf();
                        }
                    }
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // The response is applied only when its bitmap is valid and its key still
                        // matches the holder's current key.
                        if (!BitmapUtils.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(holder.coverKey)) {
                            cover.setCoverAnim(response.mBitmap, holder.coverImage);
                            cover.invalidateSelf();
                        }
                    }
                });
            } else {
                cover.setCover(bmp);
                cover.invalidateSelf();
            }
        }
        // date and dateFormat are shared adapter fields, reused for every row instead of being
        // created per bind.
        date.setTime(cloudBook.downloadTime);
        String time = dateFormat.format(date);
        // Selection mode: the status button is hidden, and every click on the row or the box
        // toggles mSelect.
        if (longPressDisabled) {
            holder.timeText.setText(time);
            if (cloudBook.mIsInBookShelf) {
                // In selection mode the include marker shows only for albums already on the shelf.
                holder.includeView.setVisibility(View.VISIBLE);
            } else {
                holder.includeView.setVisibility(View.INVISIBLE);
            }

            holder.selectBox.setChecked(cloudBook.mSelect);
            holder.selectBox.setVisibility(View.VISIBLE);
            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(cloudBook);
                }
            });
            holder.statusText.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(cloudBook);
                    // A row click changes mSelect without touching the box, so the box is synced
                    // here; a click on the box itself already flips its own checked state.
                    holder.selectBox.setChecked(cloudBook.mSelect);
                }
            });
        } else {
            String labeledTime = String.format("下载时间：%s", time);
            // Only screens at least 720 px wide get the labeled text; for example, 1080 px shows
            // the labeled form and 480 px shows the bare time.
            if (metrics.widthPixels >= 720) {
                holder.timeText.setText(labeledTime);
            } else {
                holder.timeText.setText(time);
            }
            holder.includeView.setVisibility(View.INVISIBLE);
            holder.selectBox.setVisibility(View.INVISIBLE);
            // Cleared so a recycled holder doesn't carry a check from selection mode into normal
            // mode.
            holder.selectBox.setChecked(false);
            holder.statusText.setVisibility(View.VISIBLE);
            // The album is kept in the tag so the selectionListener can get it from the clicked
            // view.
            holder.statusText.setTag(cloudBook);
            holder.statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionListener != null) {
                        selectionListener.onViewClick(v);
                    }

                    // Albums already on the shelf open in the player; others are saved to the
                    // shelf, and the button switches to the open state.
                    if (cloudBook.mIsInBookShelf) {
                        if (fragment.getView() != null) {
                            fragment.getView().pendingBook = cloudBook;
                        }
                        fragment.openClubPlayer(cloudBook.type, cloudBook.id);
                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("page_type", "my_book");
                        params.put("page_name", "我的书籍");
                        params.put("page_key", "");
                        params.put("cli_res_type", "read");
                        params.put("cli_res_name", cloudBook.getBookName());
                        params.put("cli_res_id", cloudBook.getBookId());
                        // String.valueOf gives the text "null" when the row has no position tag.
                        params.put("cli_res_pos", String.valueOf(holder.itemView.getTag(R.id.cloud_item_position)));
                        params.put("block_type", "tab");
                        params.put("block_name", "听书");
                        params.put("block_id", "");
                        params.put("block_pos", "2");
                        BEvent.clickEvent(params, true, null);
                    } else {
                        // When the view's albumFilter is 3, the album is taken out of this list as
                        // it is added to the shelf.
                        if (fragment.getView() != null && fragment.getView().albumFilter == 3) {
                            removeItem(cloudBook);
                        }

                        HashMap<String, String> params = new HashMap<>();
                        params.put("albumId", String.valueOf(cloudBook.id));
                        params.put("albumName", cloudBook.name);
                        params.put("player", cloudBook.author);
                        // The album is saved under its type with albumId, albumName and player
                        // keys; the author fills the player value.
                        AlbumRepository.saveAlbum(cloudBook.type, params);
                        // Setting the flag lets later binds skip the database query and keeps the
                        // open label.
                        cloudBook.mIsInBookShelf = true;
                        APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                        holder.statusText.setText(APP.getString(R.string.plugin_open));
                        holder.statusText.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
                        holder.statusText.setTextColor(ThemeManager.getInstance().getColor(R.color.colorOther4));

                        ArrayMap<String, String> params2 = new ArrayMap<>();
                        params2.put("page_type", "my_book");
                        params2.put("page_name", "我的书籍");
                        params2.put("page_key", "");
                        params2.put("cli_res_type", "join_bookshelf");
                        params2.put("cli_res_name", cloudBook.getBookName());
                        params2.put("cli_res_id", cloudBook.getBookId());
                        params2.put("cli_res_pos", String.valueOf(holder.itemView.getTag(R.id.cloud_item_position)));
                        params2.put("block_type", "tab");
                        params2.put("block_name", "听书");
                        params2.put("block_id", "");
                        params2.put("block_pos", "2");
                        BEvent.clickEvent(params2, true, null);
                    }
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rapid repeat taps are ignored, so a double tap doesn't open the store twice.
                    if (Util.inQuickClick()) {
                        return;
                    }

                    if (selectionListener != null) {
                        selectionListener.onViewClick(v);
                    }

                    // Unlike the status button, a row click with no fragment set does nothing, and
                    // no event is sent.
                    if (fragment != null) {
                        if (fragment.getView() != null) {
                            fragment.getView().pendingBook = cloudBook;
                        }
                        fragment.openBookStore(cloudBook.id, cloudBook.name, cloudBook.type);

                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("page_type", "my_book");
                        params.put("page_name", "我的书籍");
                        params.put("page_key", "");
                        params.put("cli_res_type", "bk");
                        params.put("cli_res_name", cloudBook.getBookName());
                        params.put("cli_res_id", cloudBook.getBookId());
                        params.put("cli_res_pos", String.valueOf(holder.itemView.getTag(R.id.cloud_item_position)));
                        params.put("block_type", "tab");
                        params.put("block_name", "听书");
                        params.put("block_id", "");
                        params.put("block_pos", "2");
                        BEvent.clickEvent(params, true, null);
                    }
                }
            });
        }
    }

    @Override
    public void onItemsRemoved() {
        // With no network, a toast is shown and nothing is collected or deleted.
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        StringBuilder ids = new StringBuilder();
        StringBuilder index = new StringBuilder();
        StringBuilder type = new StringBuilder();
        List<CloudAlbum> albums = items;
        if (albums != null && albums.size() > 0) {
            int size = items.size();
            // Selected rows are joined in list order; for example, selected rows 1 and 3 with ids
            // 10 and 30, both of type 2, give "10,30,", "1,3," and "2,2," before trimming.
            for (int i = 0; i < size; i++) {
                CloudAlbum cb = items.get(i);
                if (cb.mSelect) {
                    ids.append(cb.id).append(",");
                    index.append(i).append(",");
                    type.append(cb.type).append(",");
                }
            }
            // Every selected row adds a comma to all three builders, so one trailing comma is cut
            // from each, and only when something was selected.
            if (ids.length() > 0) {
                ids = ids.deleteCharAt(ids.length() - 1);
                index = index.deleteCharAt(index.length() - 1);
                type = type.deleteCharAt(type.length() - 1);
            }
        }
        // With no selection, no dialog is shown and no task is started.
        if (ids.length() > 0) {
            APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.OnCancelListener() {
                @Override
                public void onCancel(Object dialog) {
                    if (deleteTask != null) {
                        deleteTask.cancel();
                    }
                }
            }, null);
            deleteTask = new AlbumDeleter(ids.toString(), index.toString(), type.toString());
            deleteTask.deleteAlbums(deleteCallback);
        }
    }

    @Override
    public void setFragmentListener(final CloudFragment.BookshelfAddListener listener) {
        // A progress dialog opens first; cancelling it cancels the save task created right after.
        APP.showProgressDialog(APP.getString(R.string.cloud_book_add_bookshelf), new APP.OnCancelListener() {
            @Override
            public void onCancel(Object dialog) {
                if (shelfTask != null) {
                    shelfTask.cancel();
                }
            }
        }, null);
        // The task gets the whole items list, not only the selected rows, along with the
        // fragment's listener.
        shelfTask = new AlbumSaveTask(listener, items);
        shelfTask.start();
    }

    public AlbumDeleter.DeleteCallback deleteCallback = new AlbumDeleter.DeleteCallback() {
        @Override
        public void onResult(int result, String action, final String index) {
            // The dialog is hidden for every result code. Only 0 and 5 show a toast; other codes
            // just close the dialog.
            APP.hideProgressDialog();
            if (result == 0) {// error
                APP.showToast(R.string.tip_net_error);
            } else if (result == 5) {// success
                APP.showToast(R.string.cloud_book_delete_success);
                CloudAlbumManager.getInstance().hasAlbum(action);
                // Rows are removed on the application handler, using the same comma-joined index
                // string built in onItemsRemoved.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        removeByIndexes(index);
                    }
                });
            }
        }
    };

    /**
     * Has to run before normal-mode status clicks, since that handler uses fragment without a null
     * check.
     */
    public void setFragment(CloudPresenter fragment) {
        this.fragment = fragment;
    }
}
