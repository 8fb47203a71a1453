/*
 * Supplies list rows for an image-file browser: getView picks a label row or an image row for each
 * FileItem, and bindView fills the image row with name, size, thumbnail and a toggle button.
 * Tapping the button flips the item's mSelected flag, calls clearSelectionExcept with its path,
 * and posts message 808 to the shared handler. Folders get a folder icon, a child count and a
 * hidden button instead.
 */
package app.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.ui.LocalIconImageView;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;

import java.util.ArrayList;

public class LocalImageAdapter extends FileListAdapter {

    /**
     * Passes everything to FileListAdapter, whose items, inflater and handler fields the methods
     * below read.
     */
    public LocalImageAdapter(Context context, Handler handler, ArrayList<FileItem> items, int count) {
        super(context, handler, items, count);
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void bindView(View v, final FileItem item) {

        LocalIconImageView icon = v.findViewById(R.id.local_icon);
        final CompoundButton_EX compoundBtn = v.findViewById(R.id.defualt_compoundButton);
        TextView fileName = v.findViewById(R.id.image_name_t);
        TextView desc = v.findViewById(R.id.image_type);
        fileName.setText(item.mFileName);

        // Converts bytes to kilobytes; e.g. 1,536,000 bytes gives 1500.0, which is not below 1024,
        // so it prints as 1.46MB.
        double size = item.mFile.length() / 1024.0;

        if (item.isDirectory()) {
            icon.setSrcBitmap(R.drawable.file_type_folder);
            // INVISIBLE hides the button but keeps its space in the layout.
            compoundBtn.setVisibility(View.INVISIBLE);
            // For folders mFileSize is shown as a count, followed by the item-unit string.
            desc.setText(String.format("%d", item.mFileSize) + APP.getString(R.string.item));
        } else {
            if (size < 1024) {
                desc.setText(String.format("%.2fKB", size));
            } else {
                desc.setText(String.format("%.2fMB", size / 1024.0));
            }

            compoundBtn.setVisibility(View.VISIBLE);
            icon.setSrcBitmapPath(item.getFullPath());
            // Checked state and label are set on every bind because a recycled row may still show
            // another item's state.
            compoundBtn.setChecked(item.mSelected);

            if (item.mSelected) {
                compoundBtn.setText(APP.getResources().getString(R.string.btn_apply_ed));
            } else {
                compoundBtn.setText(APP.getResources().getString(R.string.btn_apply));
            }
            compoundBtn.setColorStateList();
            compoundBtn.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.default_btn_selector_c));
            compoundBtn.setFocusable(false);

            compoundBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.mSelected = !item.mSelected;
                    compoundBtn.setChecked(item.mSelected);
                    if (item.mSelected) {
                        compoundBtn.setText(APP.getResources().getString(R.string.btn_apply_ed));
                    } else {
                        compoundBtn.setText(APP.getResources().getString(R.string.btn_apply));
                    }

                    // 处理列表是否选中
                    clearSelectionExcept(item.getFullPath());
                    // The message carries the button id in arg2, and its obj is the path only when
                    // the item is now selected, so an empty string signals deselection.
                    if (handler != null) {
                        Message msg = new Message();
                        msg.what = 808;
                        msg.arg2 = R.id.defualt_compoundButton;
                        msg.obj = item.mSelected ? item.getFullPath() : "";
                        handler.sendMessage(msg);
                    }
                }
            });
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null or empty list, or an out-of-range position, returns the given view unchanged,
        // which may be null.
        if (items == null || items.size() <= 0)
            return convertView;

        if (position >= items.size())
            return convertView;

        FileItem item = items.get(position);

        if (item.isLabel()) {
            convertView = getLabelView(position, convertView, parent);
        } else {
            // A recycled view is reused only if it contains that icon id; otherwise, as with a
            // label row, a new image-row layout is inflated.
            if (convertView == null || convertView.findViewById(com.kwad.sdk.R.id.icon) == null) {
                convertView = inflater.inflate(R.layout.file_browser_item_image, null);
            }
            bindView(convertView, item);
            convertView.setTag(item);
        }
        return convertView;
    }
}
