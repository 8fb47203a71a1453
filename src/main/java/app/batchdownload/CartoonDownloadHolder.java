/*
 * Binds a ParserPaints record into a shared download row, set up for either normal or edit mode.
 * Each bind replaces the checkbox and row click listeners, so they capture the latest paints
 * object and editMode value. State changes are written to the model first and then reported
 * through the inherited itemListener when one is set. The more button gets a MenuOpenListener tied
 * to this holder, the row holder and the paints.
 */
package app.batchdownload;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.links.BookshelfSyncManager;
import app.util2.StringUtils;

public class CartoonDownloadHolder extends DownloadViewHolder<ParserPaints> {

    public CartoonDownloadHolder(Context context, DownloadItemLayout layout) {
        super(context, layout);
    }

    @Override
    public void bind(DownloadViewHolder holder, ParserPaints paints, boolean editMode) {
        holder.coverView.setNeedVoice(false);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(background);
        // Tapping the checkbox itself writes 1 or 0 to the model to match the new checked state,
        // then notifies the listener.
        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean checked) {
                paints.setCheckStatus(checked ? 1 : 0);
                if (itemListener != null) {
                    itemListener.onCheckChanged();
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode, a row tap flips the model from the checkbox's current status (1
                // becomes 0, anything else becomes 1) and then toggles the view so both agree. The
                // click is reported to itemListener outside edit mode too.
                if (editMode) {
                    paints.setCheckStatus(holder.checkBox.getCheckStatus() == 1 ? 0 : 1);
                    holder.checkBox.toggle();
                }
                if (itemListener != null) {
                    itemListener.onItemClick(paints);
                }
            }
        });

        holder.checkBox.setCheckStatus(paints.getCheckedStatus());
        // Edit mode shifts the content right by the inherited viewHeight to leave room for the
        // checkbox, which is shown only in that mode.
        if (editMode) {
            holder.contentLayout.setTranslationX(viewHeight);
        } else {
            holder.contentLayout.setTranslationX(0);
        }
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.coverView.setCoverMode(2);
        holder.coverView.setVisibility(View.VISIBLE);
        // A null or empty cartoon id is passed as 0 instead of being parsed.
        String coverUrl = BookshelfSyncManager.getCoverUrl(28, StringUtils.isNullString(paints.mCartoonId) ? 0 : Integer.parseInt(paints.mCartoonId));
        Util.setCover(holder.coverView, coverUrl);
        if (!TextUtils.isEmpty(paints.mCartoonAuthor)) {
            holder.statusText.setText(paints.mCartoonAuthor);
            holder.statusText.setVisibility(View.VISIBLE);
        } else {
            holder.statusText.setVisibility(View.GONE);
        }
        holder.titleText.setText(paints.mCartoonName);

        holder.arrowImage.setVisibility(View.GONE);
        holder.tagText.setVisibility(View.GONE);

        // Shows the count and the size side by side. For example, a count of 12 gives "12话", then
        // four spaces, then the storage space as formatted by fastFileSizeToM.
        holder.sizeText.setText(paints.count + "话" + "    " + Util.fastFileSizeToM(paints.storageSpace));

        // INVISIBLE rather than GONE keeps the button's space in edit mode, so the rest of the row
        // keeps its layout.
        holder.moreButton.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        holder.moreButton.setOnClickListener(new MenuOpenListener(this, holder, paints));
        // Divider height comes from the inherited dividerHeight and is set on every bind.
        holder.dividerView.getLayoutParams().height = dividerHeight;
    }
}
