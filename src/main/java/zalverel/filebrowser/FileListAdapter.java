/*
 * Backs a file list on Android where bold title rows group selectable file rows, and tracks which
 * files the user has picked. The caller's list is held by reference and edited in place by
 * sorting, title removal and item removal. Every change to the pick count goes through
 * sendSelectionMessage, which posts the count and browseType to the supplied Handler. When the
 * presenter reports Wi-Fi client mode, only rows with upload status 0 or 4 can be picked;
 * otherwise imported files cannot be picked. countSelectable, getView and getSelectedItems each
 * apply those same rules.
 */
package zalverel.filebrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.tools.Util;

import app.file.BaseFileFilter;
import app.maintab.recommend.LocalBookPresenter;
import zalverel.menu.FileFormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileListAdapter extends BaseAdapter {
    /**
     * Title rows and file rows share this one list; mUIType tells getView which layout each entry
     * uses.
     */
    public ArrayList<FileIndexItem> items;
    public LayoutInflater inflater = null;
    public Handler handler;
    public int browseType;
    /**
     * Running count of picked file rows. Click handlers add to it and subtract from it directly;
     * recountSelected rebuilds it from the items' mSelect flags.
     */
    public int selectedCount;
    public LocalBookPresenter selectionController;
    public Activity activity;
    /**
     * Text to highlight in file names; escapedKeyword is the regex form of it that setKeyword
     * builds.
     */
    public String keyword;
    public String escapedKeyword;
    /**
     * The only characters setKeyword escapes before the keyword is used as a regex.
     */
    public String[] regexSpecialChars = {".", "*"};


    /**
     * View holder for a file row, stored as the row view's tag so a recycled view can be rebound
     * without new findViewById calls.
     */
    public static class EditItemHolder {
        public FileIndexItem item;
        public TextView nameText;
        public TextView sizeText;
        public TextView dateText;
        public TextView spareText;
        public TextView typeLabel;
        public TextView spareLabel;
        public AppCompatCheckBox checkBox;
        public TextView includeLabel;
        public View serverIcon;
    }

    /**
     * View holder for a title row, kept as that row's view tag.
     */
    public static class LabelHolder {
        public FileIndexItem item = null;
        public TextView titleText;
        public CheckBox checkBox;
    }

    @SuppressWarnings("deprecation")
    public FileListAdapter(Activity activity, ArrayList<FileIndexItem> items, Handler handler, int browseType, LocalBookPresenter selectionController) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.handler = handler;
        this.browseType = browseType;
        this.selectedCount = 0;
        this.selectionController = selectionController;
    }


    @Override
    public int getViewTypeCount() {
        // Covers row types 0 (file) and 1 (title); getView draws nothing for any other type.
        return 3;
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public FileIndexItem getItem(int position) {
        // Returns null instead of throwing when the position is past the end, e.g. position 5 on a
        // 5-item list.
        return (items != null && items.size() >= position + 1) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Removes the row, and its title too when that title would be left with no files under it. The
     * count drops and a message goes out only if the removed row was picked.
     */
    public void removeItem(FileIndexItem item) {
        if (item == null) {
            return;
        }
        removeItemWithHeader(item);
        if (item.mSelect) {
            --this.selectedCount;
            sendSelectionMessage();
        }
        notifyDataSetChanged();
    }

    /**
     * Title rows are never counted even if flagged. When the list is null or empty the count is
     * reset to 0, but no message is sent and the view is not refreshed.
     */
    public void recountSelected() {

        this.selectedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; ++i) {

                FileIndexItem item = items.get(i);
                if (item.mSelect && !item.isTitle()) {
                    ++this.selectedCount;
                }
            }
            sendSelectionMessage();
            notifyDataSetChanged();
        }
    }

    /**
     * Applies the same rules getView uses to show a checkbox. In Wi-Fi client mode a non-title row
     * counts only with upload status 0 or 4. Otherwise a non-title row counts only if it is not
     * imported.
     */
    public int countSelectable() {
        if (items==null)
        {
            return 0;
        }
        int count = items.size();
        int countSelectable = 0;
        for (int i = 0; i < count; ++i) {
            FileIndexItem item = items.get(i);

            if (!item.isTitle()) {
                if (!selectionController.isWifiClient() || item.mUploadStatus == 0 || item.mUploadStatus == 4) {
                    if (selectionController.isWifiClient() || !item.isImport()) {
                        ++countSelectable;
                    }
                }
            }
        }
        return countSelectable;
    }

    /**
     * Unflags every row and tells the handler the count is now 0, then redraws.
     */
    public void clearSelection() {
        this.selectedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; ++i) {

                FileIndexItem item = items.get(i);
                if (item.mSelect) {
                    item.mSelect = false;
                }
            }
            sendSelectionMessage();
            notifyDataSetChanged();
        }
    }

    public ArrayList<FileIndexItem> getItems() {
        return items;
    }

    /**
     * Each mode returns early without calling setSortMode when presenter sort state 1 already
     * equals the requested mode. Title rows are removed first, so a sorted list holds only file
     * rows until FileIndexManager rebuilds them.
     */
    public void sortItems(int sortMode) {
        ArrayList<FileIndexItem> indexItems;
        Comparator<FileIndexItem> comparator;
        switch (sortMode) {
            case 3:
                if (selectionController.getSortState(1) == 3) {
                    return;
                }
                // Mode 3 sorts with no empty or null-comparator guard and does not call
                // FileIndexManager afterwards.
                removeTitles();

                indexItems = getItems();

                comparator = FileComparators.getComparator(sortMode, true);

                if (indexItems != null) {
                    Collections.sort(indexItems, comparator);
                }
                notifyDataSetChanged();
                break;

            case 1:
                if (selectionController.getSortState(1) == 1) {
                    return;
                }
                removeTitles();

                indexItems = getItems();

                comparator = FileComparators.getComparator(sortMode, true);

                if (indexItems != null && !indexItems.isEmpty() && comparator != null) {
                    Collections.sort(indexItems, comparator);
                    // After the name-style sort (mode 1), the manager is handed the sorted list to
                    // rebuild its labels.
                    FileIndexManager.getInstance().updateLabels(indexItems);
                }

                notifyDataSetChanged();
                break;
            case 2:
                if (selectionController.getSortState(1) == 2) {
                    return;
                }
                removeTitles();

                indexItems = getItems();

                comparator = FileComparators.getComparator(sortMode, true);

                if (indexItems != null && !indexItems.isEmpty() && comparator != null) {
                    Collections.sort(indexItems, comparator);
                    // Mode 2 follows the same steps but calls updateOrder instead of updateLabels.
                    FileIndexManager.getInstance().updateOrder(indexItems);
                }

                notifyDataSetChanged();
                break;
        }
        // Also reached for modes outside 1 to 3, which leave the list untouched.
        selectionController.setSortMode(sortMode);
    }

    /**
     * Resets the count without looking at mSelect flags already set on the new items, and sends no
     * message.
     */
    public void setItems(ArrayList<FileIndexItem> items) {
        this.selectedCount = 0;
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Same as clearSelection but posts no message and does not redraw, for callers that refresh on
     * their own.
     */
    public void clearSelectionQuietly() {
        this.selectedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; ++i) {
                FileIndexItem item = items.get(i);
                if (item.mSelect) {
                    item.mSelect = false;
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null list reports type 1, although getCount is 0 then, so getView is not called.
        return (items == null) ? 1 : items.get(position).mUIType;
    }

    public void renameItem(FileIndexItem item, String newName) {
        if (item == null || TextUtils.isEmpty(newName))
            return;
        // The new name becomes the item's whole File path, so callers must pass a full path.
        item.updateFile(new File(newName));
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Type 1 builds a title row, type 0 a file row; any other type returns convertView
        // unchanged.
        int type = getItemViewType(position);

        switch (type) {
            case 1: {
                final FileIndexItem item;
                LabelHolder holder;
                if (convertView == null) {
                    holder = new LabelHolder();
                    v = inflater.inflate(R.layout.file_browser_label_layout_index, null);
                    holder.titleText = v.findViewById(R.id.file_list_label_text);

                    v.setTag(holder);
                } else {
                    holder = (LabelHolder) convertView.getTag();
                }
                item = getItem(position);
                holder.item = item;

                // The divider line is hidden on the first row and shown on the others; it must be
                // set each time because recycled views keep their old visibility.
                if (position == 0) {
                    v.findViewById(R.id.file_list_label_line).setVisibility(View.INVISIBLE);
                } else {
                    v.findViewById(R.id.file_list_label_line).setVisibility(View.VISIBLE);
                }

                v.setTag(holder);

                char titleChar = item.mTitle;
                // Title chars 1 to 4 are turned into text by FileFormatUtils; any other char is
                // shown as it is, e.g. 'B' shows "B".
                String label = (titleChar >= 1 && titleChar <= 4) ? FileFormatUtils.getTitleLabel(titleChar) : String.valueOf(item.mTitle);

                holder.titleText.setText(label);

                break;
            }
            case 0: {
                EditItemHolder holder;
                final FileIndexItem item;
                if (convertView == null) {
                    holder = new EditItemHolder();
                    v = inflater.inflate(R.layout.file_browser_edititem_index, null);
                    holder.nameText = v.findViewById(R.id.text);
                    holder.typeLabel = v.findViewById(R.id.icon_title);
                    holder.spareLabel = v.findViewById(R.id.item_type);
                    holder.dateText = v.findViewById(R.id.item_size);
                    holder.checkBox = v.findViewById(R.id.selectBox);
                    holder.includeLabel = v.findViewById(R.id.tvinclude);
                    holder.serverIcon = v.findViewById(R.id.item_in_server);
                } else {
                    holder = (EditItemHolder) convertView.getTag();
                }
                item = getItem(position);
                holder.item = item;

                if (position == 0) {
                    v.findViewById(R.id.file_list_label_line).setVisibility(View.INVISIBLE);
                } else {
                    v.findViewById(R.id.file_list_label_line).setVisibility(View.VISIBLE);
                }


                // Set after the holder is filled so a new view can be reused on later calls; on
                // reuse it stores the same holder again.
                v.setTag(holder);

                //设置bookType
                bindBookTypeLabel(holder.typeLabel, item);

                final EditItemHolder finalHolder = holder;

                // The literal contains check decides whether to highlight at all, but replaceAll
                // treats escapedKeyword as a regex. For keyword "a.b" the pattern is a\.b, so only
                // the literal text matches and is wrapped in a colored font tag.
                if (!TextUtils.isEmpty(keyword) && item.mFileName.contains(keyword)) {
                    try {
                        String fileName = item.mFileName.replaceAll(escapedKeyword, "<font color='#E8554D'>" + keyword + "</font>");
                        finalHolder.nameText.setText(Html.fromHtml(fileName));
                    } catch (Exception e) {
                        finalHolder.nameText.setText(item.mFileName);
                    }
                } else {
                    holder.nameText.setText(item.mFileName);
                }

                String fileSizeStr = Util.getFileSizeFormatStr(item.mFileSize);
                // An empty formatted size is shown as "0B" so the size label is never blank.
                if (fileSizeStr.equals("")) {
                    fileSizeStr = "0B";
                }
                final String finalFileSizeStr = fileSizeStr;

                holder.spareLabel.setText(finalFileSizeStr);

                holder.dateText.setText(FileFormatUtils.formatDate(item.mCreateTime));

                // In Wi-Fi client mode the include label reads as "sent" and is shown in place of
                // the checkbox for rows whose status is not 0 or 4.
                if (selectionController != null && selectionController.isWifiClient()) {
                    holder.includeLabel.setText(R.string.wifi_client_sended);
                    if (item.mUploadStatus == 0 || item.mUploadStatus == 4) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.includeLabel.setVisibility(View.INVISIBLE);
                        v.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.selector_local_item_back));
                        final CheckBox checkBox = holder.checkBox;
                        // Tapping the whole row toggles the pick. The checkbox state is set by
                        // hand because this tap does not land on the box itself.
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                item.mSelect ^= true;
                                selectedCount += (item.mSelect ? 1 : -1);
                                checkBox.setChecked(item.mSelect);
                                sendSelectionMessage();
                            }
                        });
                    } else {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        holder.includeLabel.setVisibility(View.VISIBLE);
                        v.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
                        // Clears any listener left on a recycled view so rows that cannot be
                        // picked ignore taps.
                        v.setOnClickListener(null);
                    }
                } else {
                    //非wifi
                    if (item.isImport()) {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        holder.includeLabel.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.includeLabel.setVisibility(View.INVISIBLE);
                    }
                }


                //wifi传输icon显隐
                holder.serverIcon.setVisibility((item.mIsInServer || item.mUploadStatus == 5) ? View.VISIBLE : View.INVISIBLE);

                // The checkbox toggles its own checked state when tapped, so this listener only
                // keeps mSelect and the count in step with it.
                holder.checkBox.setChecked(item.mSelect);
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.mSelect ^= true;
                        selectedCount += (item.mSelect ? 1 : -1);
                        sendSelectionMessage();
                    }
                });
                break;
            }
            default:
                break;
        }
        return v;
    }

    /**
     * Picks the short type text and badge shape from mBookType. Several codes share a shape, e.g.
     * 5 and 24 both get the epub text on green. Unlisted codes fall back to the file's own type
     * string.
     */
    private void bindBookTypeLabel(TextView typeLabel, FileIndexItem fileItem) {
        if (typeLabel == null || fileItem == null)
            return;
        String type="";
        int background;
        switch (fileItem.mBookType) {
            case 5:
            case 24:
                type = APP.getString(R.string.local_book_type_epub);
                background = R.drawable.shape_local_book_type_green;
                break;
            case 12:
                type = APP.getString(R.string.local_book_type_pdf);
                background = R.drawable.shape_local_book_type_orange;
                break;
            case 3:
                type = APP.getString(R.string.local_book_type_chm);
                //background_type_hui
                background = R.drawable.shape_local_book_type_gray;
                break;
            case 2:
                type = APP.getString(R.string.local_book_type_umd);
                //background_type_hui
                background = R.drawable.shape_local_book_type_gray;
                break;
            case 29:
                type = APP.getString(R.string.local_book_type_hwn);
                background = R.drawable.shape_local_book_type_blue;
                break;
            case 8:
                type = APP.getString(R.string.local_book_type_ebk2);
                //background_type_hui
                background = R.drawable.shape_local_book_type_gray;
                break;
            case 9:
                type = APP.getString(R.string.local_book_type_ebk3);
                background = R.drawable.shape_local_book_type_gray;
                break;
            case 14:
                type = APP.getString(R.string.local_book_type_doc);
                background = R.drawable.shape_local_book_type_blue;
                break;
            case 15:
                type = APP.getString(R.string.local_book_type_docx);
                background = R.drawable.shape_local_book_type_blue;
                break;
            case 20:
                type = APP.getString(R.string.local_book_type_ppt);
                background = R.drawable.shape_local_book_type_orange;
                break;
            case 21:
                type = APP.getString(R.string.local_book_type_pptx);
                background = R.drawable.shape_local_book_type_orange;
                break;
            case 17:
                type = APP.getString(R.string.local_book_type_xls);
                background = R.drawable.shape_local_book_type_green;
                break;
            case 18:
                type = APP.getString(R.string.local_book_type_xlsx);
                background = R.drawable.shape_local_book_type_green;
                break;
            case 16:
                type = APP.getString(R.string.local_book_type_wps);
                background = R.drawable.shape_local_book_type_blue;
                break;
            case 22:
                type = APP.getString(R.string.local_book_type_dps);
                background = R.drawable.shape_local_book_type_orange;
                break;
            case 19:
                type = APP.getString(R.string.local_book_type_et);
                background = R.drawable.shape_local_book_type_green;
                break;
            case 25:
                type = APP.getString(R.string.local_book_type_mobi);
                background = R.drawable.shape_local_book_type_gray;
                break;
            case 4:
                type = "";
                background = R.drawable.shape_local_book_type_gray;
                break;
            default:
                // Default colors: TXT (any case) is blue; otherwise video types, then font types,
                // are checked against BaseFileFilter's maps; anything else is gray.
                type = fileItem.getFileType();
                if (type.equalsIgnoreCase("TXT")) {
                    //background_type_txt
                    background = R.drawable.shape_local_book_type_blue;
                } else if (isVideoType(type)) {
                    //background_type_video
                    background = R.drawable.shape_local_book_type_video;
                } else {
                    if (isFontType(type)) {
                        //background_type_font
                        background = R.drawable.shape_local_book_type_ttf;
                    } else {
                        //background_type_other
                        background = R.drawable.shape_local_book_type_gray;
                    }
                }
                break;
        }

        typeLabel.setText(type);
        typeLabel.setBackgroundDrawable(APP.getResources().getDrawable(background));

        // Text longer than three characters gets the smaller size, e.g. "TXT" stays large while a
        // four-letter type shrinks.
        if (type.length() > 3) {
            typeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().getDimension(R.dimen.local_book_type_font_size_small));
        } else {
            typeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().getDimension(R.dimen.local_book_type_font_size_large));
        }
    }

    /**
     * @see BaseFileFilter ,返回true表示是视频文件
     */
    private boolean isVideoType(String type) {
        Integer videoType;
        videoType = BaseFileFilter.getVideoTypes().get(type);
        // True only when the map has the type with a value above 0; a missing key or 0 means not
        // video.
        return !(videoType == null || videoType <= 0);
    }

    /**
     * @see BaseFileFilter ,返回true表示是字体文件
     */
    private boolean isFontType(String type) {
        Integer videoType;
        videoType = BaseFileFilter.getFontTypes().get(type);
        // Same rule as isVideoType, checked against the font map.
        return !(videoType == null || videoType <= 0);
    }

    /**
     * Flags every non-title row that may be picked and counts them. In Wi-Fi client mode imported
     * rows are flagged too, and upload status is not checked here.
     */
    public void selectAll() {
        this.selectedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; ++i) {
                FileIndexItem item = items.get(i);
                if (selectionController.isWifiClient() || !item.isImport()) {
                    if (!item.isTitle()) {
                        item.mSelect = true;
                        ++this.selectedCount;
                    } else {
                        item.mSelect = false;
                    }
                } else {
                    item.mSelect = false;
                }
            }
            sendSelectionMessage();
            notifyDataSetChanged();
        }

    }

    /**
     * Removes the item, plus the title just before it when that title would head an empty group.
     * Example: [T1, A, T2, B] with A removed gives [T1? no, T2, B]: since T2 follows A, both A and
     * T1 go, leaving [T2, B]. Removing B, last with T2 before it, leaves [T1, A].
     */
    public void removeItemWithHeader(FileIndexItem item) {
        if (items == null || items.size() == 0)
            return;

        int index = items.indexOf(item);

        if (index < 0) {
            return;
        } else if (index == items.size() - 1) {
            // The higher index is removed first so index - 1 still points at the title; reversing
            // the order would delete the wrong entry.
            if (index - 1 >= 0) {
                if (items.get(index - 1).isTitle()) {
                    items.remove(index);
                    items.remove(index - 1);
                } else {
                    items.remove(index);
                }
            } else {
                items.remove(index);
            }
            return;
        } else if (index - 1 >= 0 && index + 1 <= items.size() - 1) {

            FileIndexItem preItem = items.get(index - 1);
            FileIndexItem nextItem = items.get(index + 1);
            if (preItem.isTitle() && nextItem.isTitle()) {
                items.remove(index);
                items.remove(index - 1);
            } else {
                items.remove(index);
            }
        } else {
            items.remove(index);
        }
    }

    /**
     * Lowers the count by an amount the caller gives and clamps at 0, e.g. 2 minus 5 gives 0, then
     * posts the new count.
     */
    public void deductSelected(int selectedReaded) {

        this.selectedCount -= selectedReaded;
        this.selectedCount = (this.selectedCount <= 0) ? 0 : this.selectedCount;
        sendSelectionMessage();
    }

    /**
     * Returns picked rows with upload status 0 or 4 only; a flagged row with another status is
     * left out.
     */
    public ArrayList<FileIndexItem> getSelectedItems() {
        ArrayList<FileIndexItem> selectedItems = new ArrayList<FileIndexItem>();

        for (int i = 0; i < items.size(); i++) {
            FileIndexItem item = items.get(i);

            if (item.mSelect
                    && (item.mUploadStatus == 0 || item.mUploadStatus == 4)) {
                selectedItems.add(item);

            }
        }
        return selectedItems;
    }

    /**
     * Builds escapedKeyword one character at a time, putting a backslash before "." and "*". For
     * an empty or null keyword escapedKeyword keeps its old value, but keyword is still stored, so
     * getView's empty check turns highlighting off.
     */
    public void setKeyword(String keyword) {
        //关键字着色
        if (!TextUtils.isEmpty(keyword)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < keyword.length(); i++) {
                String _str = keyword.substring(i, i + 1);
                for (int j = 0; j < regexSpecialChars.length; j++) {
                    if (regexSpecialChars[j].equals(_str)) {
                        _str = "\\" + _str;
                        break;
                    }
                }
                sb.append(_str);
            }
            escapedKeyword = sb.toString();
        }


        this.keyword = keyword;
    }

    private void sendSelectionMessage() {
        if (this.handler == null) {
            return;
        }
        // arg1 carries the current pick count and arg2 the browseType given at construction, so
        // the receiver can tell lists apart.
        Message msg = new Message();
        msg.what = 8160;
        msg.arg1 = selectedCount;
        msg.arg2 = browseType;

        this.handler.sendMessage(msg);
    }
    /**
     * 从排序后的结果中去除标题！
     */
    public void removeTitles() {
        if (items == null) {
            return;
        }
        int count = 0;
        // The index only moves on when nothing was removed, because removal shifts the next item
        // into the same slot.
        while (items != null && count < items.size()) {
            FileIndexItem item = items.get(count);
            if (item.isTitle()) {
                items.remove(count);
                continue;
            }
            count++;
        }
    }
}
