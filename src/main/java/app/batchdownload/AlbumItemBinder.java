/*
 * Binds one voice album to a reused download-list row. It sets a pressed-state background and
 * wires the checkbox and the row tap to write the album's check status and then call the inherited
 * itemListener. It then picks a cover mode and subtitle from the numeric album type. Edit mode
 * shifts the content and shows the checkbox. Otherwise the more button opens the album popup
 * through AlbumMenuClickListener.
 */
package app.batchdownload;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.Util;

import app.util2.StringUtils;

public class AlbumItemBinder extends DownloadViewHolder<VoiceAlbumInfo> {

    public AlbumItemBinder(Context context, DownloadItemLayout itemView) {
        super(context, itemView);
    }

    @Override
    public void bind(final DownloadViewHolder holder, final VoiceAlbumInfo itemData, final boolean editMode) {
    	holder.coverView.setNeedVoice(false);
        // Only the pressed state is given, so in any other state this drawable paints nothing and
        // the row shows whatever is behind it.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(
                new int[]{android.R.attr.state_pressed},
                new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(drawable);
        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
                // Checked maps to status 1 and unchecked to 0; the listener is told only after the
                // item is updated, so any counting it does sees the new value.
                itemData.setCheckStatus(isChecked ? 1 : 0);
                if (itemListener != null) {
                    itemListener.onCheckChanged();
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    // A row tap in edit mode flips the status from what the checkbox shows: 1
                    // becomes 0, and anything else becomes 1.
                    itemData.setCheckStatus(holder.checkBox.getCheckStatus() == 1 ? 0 : 1);
                    holder.checkBox.toggle();
                }
                if (itemListener != null) {
                    // This fires in both modes; in edit mode it runs after the toggle.
                    itemListener.onItemClick(itemData);
                }
            }
        });

        // Holders are reused, so the checkbox is reset from the item on every bind rather than
        // keeping the previous row's state.
        holder.checkBox.setCheckStatus(itemData.getCheckedStatus());

        if(editMode) {
            // The inherited viewHeight is used as the sideways shift. The else branch resets it,
            // so a recycled row does not keep an old offset.
            holder.contentLayout.setTranslationX(viewHeight);
        }else {
            holder.contentLayout.setTranslationX(0);
        }
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);

        int type = 0;
        // An empty type becomes 0, which matches neither branch, so statusText is hidden
        // and the cover mode is normal.
        // A non-numeric type throws NumberFormatException.
        if(!TextUtils.isEmpty(itemData.mAlbumType)){
            type = Integer.parseInt(itemData.mAlbumType);
        }
        // Type 27 uses cover mode 1 with the speaker description, and type 26 uses mode 2 with the
        // author. The first check uses isBlank, so a whitespace-only description is hidden. The
        // second uses isEmpty, so a whitespace-only author is still shown.
        if(type == 27){
            holder.coverView.setCoverMode(1);
            String desc = itemData.getAlbumSpeakerDesc();
            if(!StringUtils.isBlank(desc)){
                holder.statusText.setText(desc);
                holder.statusText.setVisibility(View.VISIBLE);
            }else{
                holder.statusText.setVisibility(View.GONE);
            }
        }else if(type == 26){
        	holder.coverView.setCoverMode(2);
        	if(!TextUtils.isEmpty(itemData.getTingAuthor())){
        		holder.statusText.setText(itemData.getTingAuthor());
        		holder.statusText.setVisibility(View.VISIBLE);
        	}else{
        		holder.statusText.setVisibility(View.GONE);
        	}
        }else{
            holder.coverView.setCoverMode(0);
            holder.statusText.setVisibility(View.GONE);
        }

        holder.coverView.setVisibility(View.VISIBLE);
        Util.setCover(holder.coverView, itemData.mCoverPic);
        if (TextUtils.isEmpty(itemData.mAlbumName)) {
            // The fallback is written back into the model, so the item itself keeps the single
            // space after binding.
            itemData.mAlbumName = " ";
        }
        holder.titleText.setText(itemData.mAlbumName);

        holder.arrowImage.setVisibility(View.GONE);
        holder.tagText.setVisibility(View.GONE);
        // With count 12 this reads "12集    " followed by the size text from fastFileSizeToM.
        holder.sizeText.setText(itemData.count + "集    " + Util.fastFileSizeToM(itemData.storageSpace));

        // INVISIBLE rather than GONE keeps the button's space, so the row does not reflow when
        // edit mode toggles.
        holder.moreButton.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
		// A new listener is made on each bind so it captures the album and holder currently shown
		// in this row.
		holder.moreButton.setOnClickListener(new AlbumMenuClickListener(AlbumItemBinder.this,itemData, holder));

        holder.dividerView.getLayoutParams().height = dividerHeight;
    }
}
