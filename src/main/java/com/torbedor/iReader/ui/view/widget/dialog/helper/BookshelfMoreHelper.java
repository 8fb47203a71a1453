/*
 * Builds and drives a bottom-anchored ZYDialog sheet with four shelf actions: add book, share,
 * sort and add window. The constructor inflates the layout, caches its views and wraps them in the
 * dialog. Each call to show() reads ShelfManager and ConfigMgr again to enable, dim or relabel the
 * rows before displaying the sheet. All four rows share one click listener, which hands the tapped
 * view to the CacheThread callback and then closes the sheet, so the callback tells the rows apart
 * by the Integer tag set on each.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import zalverel.cache.CacheThread;
import zalverel.bookshelf.ShelfManager;

public class BookshelfMoreHelper {

    public TextView sortTypeText;
    public Context context;
    public ZYDialog dialog;
    public CacheThread callback;

    //view
    public ImageView addBookImage;
    public View addBookView;
    public TextView addBookText;
    public View shareView;
    public ImageView shareImage;
    public TextView shareText;
    public View shelfSortView;
    public View addWindowView;
    public ImageView addWindowImage;
    public TextView addWindowText;

    public View contentView;


    /**
     * initViews must run before createDialog because the dialog is built around contentView.
     * clickListener is already assigned here, since field initializers run before the constructor
     * body.
     */
    public BookshelfMoreHelper(Context context, CacheThread callback) {
        this.context = context;
        this.callback = callback;
        initViews();
        createDialog();
    }

    /**
     * Quick repeat taps are dropped before they reach the callback. Otherwise the sheet is
     * dismissed after the tap even when no callback was given.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (PluginRely.inQuickClick()) {
                return;
            }
            if (callback != null) {
                callback.onClick(view);
            }
            dismiss();
        }
    };

    private void createDialog() {
        if (dialog == null) {
            dialog = ZYDialog.newDialog(context)
                    .setContent(contentView)
                    .setGravity(Gravity.BOTTOM)
                    .create();
        }
    }

    private void initViews() {
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.bookshelf_bottom_more_content, null);
        }

        addBookView = contentView.findViewById(R.id.add_book_list);
        addBookImage = (ImageView) contentView.findViewById(R.id.add_book_image);
        addBookText = (TextView) contentView.findViewById(R.id.add_book_text);
        shareView = contentView.findViewById(R.id.more_share);
        shelfSortView = contentView.findViewById(R.id.more_shelf_sort);
        addWindowView = contentView.findViewById(R.id.more_add_window);
        sortTypeText = (TextView) contentView.findViewById(R.id.more_shelf_sort_type);
        shareImage = (ImageView) contentView.findViewById(R.id.more_share_image);
        shareText = (TextView) contentView.findViewById(R.id.more_share_text);
        // These Integer tags are the only per-row data that travels with the clicked view to the
        // callback, so changing a value changes what the callback sees for that row.
        addBookView.setTag(Integer.valueOf(6));
        shareView.setTag(Integer.valueOf(4));
        shelfSortView.setTag(Integer.valueOf(12));
        addWindowView.setTag(Integer.valueOf(11));

        addWindowImage = (ImageView) contentView.findViewById(R.id.more_add_window_image);
        addWindowText = (TextView) contentView.findViewById(R.id.more_add_window_text);


        addBookView.setOnClickListener(clickListener);
        shareView.setOnClickListener(clickListener);
        shelfSortView.setOnClickListener(clickListener);
        addWindowView.setOnClickListener(clickListener);


    }

    /**
     * Null or empty text is ignored. Any text set here is replaced by updateSortText on the next
     * show().
     */
    public void setCurSort(String sort) {
        if (!TextUtils.isEmpty(sort) && null != sortTypeText) {
            sortTypeText.setText(sort);
        }

    }

    /**
     * 显示sheet
     */
    public void show() {

        // State is recomputed on every show from the ShelfManager and ConfigMgr singletons rather
        // than kept from construction. Disabled rows are drawn at 0.35 alpha and enabled rows at
        // full alpha.
        updateShareState();
        updateAddWindowState();
        updateAddBookState();
        updateSortText();

        // The isShowing check makes repeated show() calls harmless, and dismiss() uses the same
        // guard in reverse.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

    }

    /**
     * 隐藏sheet
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void updateShareState() {
        int size = ShelfManager.getInstance().getSize();
        boolean allPlaceholder = ShelfManager.getInstance().isAllPlaceholder();
        // Share is enabled only when the shelf reports exactly one item and not all placeholders.
        // For example, size 1 with allPlaceholder false enables it, while size 2, or any size with
        // allPlaceholder true, disables it.
        shareView.setEnabled(allPlaceholder ? false : (size == 1) ? true : false);
        shareImage.setAlpha(shareView.isEnabled() ? 1.0f : 0.35f);
        shareText.setAlpha(shareView.isEnabled() ? 1.0f : 0.35f);
    }

    private void updateAddWindowState() {
        int size = ShelfManager.getInstance().getSize();
        // Enabled exactly when size is 1, without the placeholder check that share uses.
        addWindowView.setEnabled(size != 1 ? false : true);
        addWindowImage.setAlpha(addWindowView.isEnabled() ? 1.0f : 0.35f);
        addWindowText.setAlpha(addWindowView.isEnabled() ? 1.0f : 0.35f);
    }

    private void updateAddBookState() {
        boolean allSpecial = ShelfManager.getInstance().isAllSpecial();
        // Disabled only when every shelf item is special.
        addBookView.setEnabled(allSpecial ? false : true);
        addBookImage.setAlpha(addBookView.isEnabled() ? 1.0f : 0.35f);
        addBookText.setAlpha(addBookView.isEnabled() ? 1.0f : 0.35f);
    }

    private void updateSortText() {
        if (null != sortTypeText) {
            // Modes 1 to 4 map to the name, folder, time and local labels. Any other value, such
            // as 0 or 5, falls back to the same time label as mode 3.
            int idx = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
            switch (idx) {
                case 1:
                    sortTypeText.setText(R.string.bookshelf_sort_by_name);
                    break;
                case 2:
                    sortTypeText.setText(R.string.bookshelf_sort_by_folder);
                    break;
                case 3:
                    sortTypeText.setText(R.string.bookshelf_sort_by_time);
                    break;
                case 4:
                    sortTypeText.setText(R.string.bookshelf_sort_by_local);
                    break;
                default:
                    sortTypeText.setText(R.string.bookshelf_sort_by_time);
                    break;
            }
        }

    }

}
