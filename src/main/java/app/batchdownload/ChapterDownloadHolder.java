package app.batchdownload;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * Row of a downloaded audio chapter in one book's download list: its name and duration, a check
 * box in select mode, and a more button whose menu deletes the chapter.
 */
public class ChapterDownloadHolder extends DownloadViewHolder<ChapterBean> {

    public ChapterDownloadHolder(Context context, DownloadItemLayout layout) {
        super(context, layout);
    }

    @Override
    public void bind(final DownloadViewHolder holder, final ChapterBean chapter, final boolean editMode) {
        holder.contentLayout.setPadding(paddingLarge, paddingSmall, paddingLarge, 0);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(drawable);

        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
                chapter.setCheckStatus(isChecked ? 1 : 0);
                if (itemListener != null) {
                    itemListener.onCheckChanged();
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In select mode the chapter takes the state the box is about to show.
                if (editMode) {
                    chapter.setCheckStatus(holder.checkBox.getCheckStatus() == 1 ? 0 : 1);
                    holder.checkBox.toggle();
                }
                if (itemListener != null) {
                    itemListener.onItemClick(chapter);
                }
            }
        });

        // Recycled rows carry the previous chapter's state, so everything is set on each bind.
        holder.checkBox.setCheckStatus(chapter.getCheckedStatus());
        holder.contentLayout.setTranslationX(editMode ? viewHeight : 0);
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.statusText.setVisibility(View.GONE);
        holder.coverView.setVisibility(View.GONE);
        holder.arrowImage.setVisibility(View.GONE);
        holder.tagText.setVisibility(View.GONE);
        holder.titleText.setText(TextUtils.isEmpty(chapter.mChapterName) ? " " : chapter.mChapterName);
        holder.titleText.setMaxLines(1);
        holder.titleText.setEllipsize(TextUtils.TruncateAt.END);

        holder.sizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        holder.sizeText.setText(context.getString(R.string.downloaded_duration)
                + Util.getFormatDuration(chapter.mDuration / 1000));

        holder.moreButton.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(holder, chapter);
            }
        });

        holder.dividerView.getLayoutParams().height = dividerHeight;
    }

    /**
     * The same delete menu as the comic rows, anchored to the more button.
     */
    private void showMenu(DownloadViewHolder holder, final ChapterBean chapter) {
        View popView = LayoutInflater.from(context).inflate(R.layout.download_op_menu, null);
        TextView deleteText = (TextView) popView.findViewById(R.id.menu_delete);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            deleteText.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
        } else {
            deleteText.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
        }
        final PopupWindow popWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popWindow.setOutsideTouchable(true);
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.showAsDropDown(holder.moreButton, -menuHeight, -menuHeight);
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dismiss();
                if (itemListener != null) {
                    itemListener.onDelete(chapter);
                }
            }
        });
    }
}
