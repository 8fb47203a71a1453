/*
 * Binds cloud notebook entries to list rows and deletes the selected ones from the server.
 * bindHolder fills each row and, depending on longPressDisabled, either wires the checkbox and the
 * row to toggleSelection or hands the action button to onItemClicked. onItemClicked works out a
 * download state and picks the button's label, color and background from it. onItemsRemoved joins
 * the selected entries into comma-separated id and index strings and runs a NoteBookDeleter behind
 * a cancellable progress dialog. On success it moves the selected beans out of the list into the
 * presenter, which must already be set through setPresenter or the rows stay.
 */
package app.torvenor;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import app.maintab.recommend.CloudPresenter;
import zalverel.cloud.NoteBookDeleter;
import zalverel.serializedepub.DownloadManager;

public class CloudNotebookListAdapter extends CloudBookAdapter<CloudNotebookBean> {

    /**
     * Receives each deleted notebook through addNotebook; while null, a successful delete leaves
     * the rows in place.
     */
    public CloudPresenter presenter;
    /**
     * Holds the running deletion so the dialog's cancel can reach it; replaced on each delete
     * request.
     */
    public NoteBookDeleter deleter;

    public CloudNotebookListAdapter(Context context) {
        super(context);
    }

    @Override
    public void setFragmentListener(CloudFragment.BookshelfAddListener fragmentContext) {

    }

    @Override
    public void bindHolder(ViewHolder holder, CloudNotebookBean bean) {
        // The shelf lookup runs only while the flag is false, so a bean once marked as on the
        // shelf keeps that mark without another database query.
        if (!bean.mIsInBookShelf) {
            // 是否在书架
            if (DBAdapter.getInstance().queryBook(bean.getFilePath()) != null) {
                bean.mIsInBookShelf = true;
            } else {
                bean.mIsInBookShelf = false;
            }
        }
        String length = Util.getFileSizeFormatStr(bean.getFileSize());
        holder.setHighlightedName(bean.getName(), CloudPresenter.keyword);
        holder.authorText.setText(length);
        holder.timeText.setText(bean.getUpdateTimeString());
        // With the flag set, the row acts as a selection item: the checkbox mirrors mSelect, the
        // action button and tip are hidden, both checkbox and row toggle selection, and the
        // included marker shows only for books already on the shelf.
        if (longPressDisabled) {
            if (bean.mIsInBookShelf) {
                holder.includeView.setVisibility(View.VISIBLE);
            } else {
                holder.includeView.setVisibility(View.INVISIBLE);
            }
            holder.selectBox.setChecked(bean.mSelect);

            holder.selectBox.setVisibility(View.VISIBLE);
            holder.selectBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleSelection(bean);

                }
            });

            holder.statusText.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleSelection(bean);
                    // A row click changes mSelect without touching the checkbox, so it is resynced
                    // here; a checkbox click already shows its own state.
                    holder.selectBox.setChecked(bean.mSelect);

                }
            });

            holder.tipText.setVisibility(View.GONE);

        } else {
            holder.statusText.setVisibility(View.VISIBLE);
            // Sets the button's label, color, background and enabled state; the shared
            // itemClickListener reads the bean back from the tag set below.
            onItemClicked(holder.statusText, bean);

            holder.includeView.setVisibility(View.INVISIBLE);
            holder.selectBox.setVisibility(View.INVISIBLE);
            // Cleared so a row recycled from selection mode keeps no stale check.
            holder.selectBox.setChecked(false);

            holder.statusText.setTag(bean);

            holder.statusText.setOnClickListener(itemClickListener);
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectionListener != null)
                        selectionListener.onViewClick(v);
                }
            });

            // Versions above 2 cannot be downloaded: version 3 shows the tip with zero padding,
            // while version 2 hides it and pads the size line's top by padding_margin_7.
            if (bean.getVersion() > 2) {
                holder.tipText.setText(APP.getString(R.string.notebook_nonsupport_download));
                holder.tipText.setVisibility(View.VISIBLE);
                holder.authorText.setPadding(0, 0, 0, 0);
            } else {
                holder.tipText.setVisibility(View.GONE);
                int left = (int) APP.getResources().getDimension(R.dimen.padding_margin_7);
                holder.authorText.setPadding(0, left, 0, 0);
            }

        }
    }

    @Override
    public void onItemsRemoved() {
        // Without a network, nothing is collected and no request is sent.
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.tip_net_error);
            return;
        }

        // 删除服务器笔记本
        StringBuilder sbDetail = new StringBuilder();
        StringBuilder sbDetailFlag = new StringBuilder();
        // Builds two parallel lists, e.g. selected rows 0 and 2 with book ids 11 and 33 give
        // "11,33," and "0,2,", then trimmed to "11,33" and "0,2".
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                CloudNotebookBean notebook = items.get(i);

                if (notebook.mSelect) {
                    sbDetail.append(String.valueOf(notebook.getBookId()));
                    sbDetail.append(",");
                    sbDetailFlag.append(String.valueOf(i));
                    sbDetailFlag.append(",");
                }
            }
            if (sbDetail.length() > 0) {
                sbDetail = sbDetail.deleteCharAt(sbDetail.length() - 1);
                sbDetailFlag = sbDetailFlag.deleteCharAt(sbDetailFlag.length() - 1);
            }
        }

        // An empty selection shows no dialog and sends nothing.
        if (sbDetail.length() > 0) {
            APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.OnDialogCancelListener() {
                @Override
                public void onCancel(Object tag) {
                    if (deleter != null) {
                        deleter.cancel();
                    }
                }
            }, null);
            deleter = new NoteBookDeleter(sbDetail.toString(), sbDetailFlag.toString());
            deleter.deleteNotepad(new NoteBookDeleter.Callback2() {

                @Override
                public void onResult(int returnCode, String returnMsg, String extra) {
                    APP.hideProgressDialog();
                    // 0 reports a network failure and 5 a completed delete; any other code only
                    // closes the dialog.
                    if (returnCode == 0) {
                        APP.showToast(R.string.tip_net_error);
                    } else if (returnCode == 5) {
                        // 删除成功
                        APP.showToast(R.string.cloud_book_delete_success);

                        IreaderApplication.getInstance().getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                CloudPresenter p = getPresenter(CloudNotebookListAdapter.this);
                                if (p != null && getItems() != null) {
                                    // Walks backwards so removals do not shift positions still to
                                    // visit; each removed bean goes to the presenter.
                                    for (int i = getItems().size() - 1; i >= 0; i--) {
                                        CloudNotebookBean bean = getItems().get(i);
                                        if (bean.mSelect) {
                                            getItems().remove(bean);
                                            getPresenter(CloudNotebookListAdapter.this).addNotebook(bean);
                                        }
                                    }
                                    notifyDataSetChanged();
                                }
                                if (selectionListener != null) {
                                    // Reports emptiness even when the presenter was null and
                                    // nothing was removed.
                                    selectionListener.onEmptyStateChanged(getItems().size() == 0);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onItemClicked(TextView actionButton, final CloudNotebookBean item) {

        int version = item.getVersion();
        int bg = R.drawable.shape_cloud_button_red_selector;


        // Versions above 2 get a disabled, greyed add button and skip the status work below.
        if (version > 2) {
            actionButton.setText(APP.getString(R.string.add_to_bookshelf));
            actionButton.setTextColor(APP.getResources().getColor(R.color.color_common_accent_disable));
            actionButton.setBackgroundResource(R.drawable.shape_cloud_button_red_selector);
            actionButton.setEnabled(false);
            return;
        }
        // Re-enabled on each bind because a recycled button may have been disabled for a version
        // above 2.
        actionButton.setEnabled(true);
        // Status 0 means not yet derived: a file that exists and is on the shelf counts as 4,
        // otherwise a pending download's status is copied; with neither it stays 0. Nonzero states
        // are never rederived here.
        if (item.mDownStatus == 0) {

            String filePath = item.getFilePath();
            if (FILE.isExist(filePath) && item.mIsInBookShelf) {
                // 下载完成  
                item.mDownStatus = 4;
            } else {
                // 下载进度
                DOWNLOAD_INFO info = DownloadManager.getInstance().getDownloadInfo(filePath);
                if (info != null) {
                    item.mDownStatus = info.downloadStatus;
                }
            }
        }

        String text = "";
        int color = 0;

        // 1 and 3 show downloading on a transparent background; 4 shows open and the default shows
        // download for shelf books; books not on the shelf get add to bookshelf on the red
        // background in both.
        switch (item.mDownStatus) {

            case 1:
            case 3:
                text = APP.getString(R.string.cloud_down_ing);
                color = APP.getResources().getColor(R.color.color_common_text_accent);
                bg = R.color.transparent;
                break;
            case 4:
                if (!item.mIsInBookShelf) {
                    text = APP.getString(R.string.add_to_bookshelf);
                    color = APP.getResources().getColor(R.color.color_common_text_accent);
                } else {
                    text = APP.getString(R.string.plugin_open);
                    color = APP.getResources().getColor(R.color.colorOther4);
                    bg = R.drawable.shape_cloud_button_blue_selector;
                }
                break;
            default:
                if (!item.mIsInBookShelf) {
                    text = APP.getString(R.string.add_to_bookshelf);
                    color = APP.getResources().getColor(R.color.color_common_text_accent);
                } else {
                    text = APP.getString(R.string.plugin_down);
                    color = APP.getResources().getColor(R.color.colorOther4);
                    bg = R.drawable.shape_cloud_button_blue_selector;
                }
                break;
        }
        actionButton.setBackgroundResource(bg);
        actionButton.setText(text);
        actionButton.setTextColor(color);

    }

    public void setPresenter(CloudPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Static accessor used by the deletion callback to reach the presenter.
     */
    public static CloudPresenter getPresenter(CloudNotebookListAdapter adapter) {
        return adapter.presenter;
    }

    public static NoteBookDeleter getDeleter(CloudNotebookListAdapter adapter) {
        return adapter.deleter;
    }

}
