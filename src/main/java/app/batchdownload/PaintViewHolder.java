/*
 * Binds a CartoonPaint to a shared download row. It restyles the row's padding, pressed background
 * and checkbox margin, shows the name and size, and hides the cover and status. In edit mode the
 * checkbox appears and the content slides right by viewHeight to make room. Checkbox and row taps
 * update the paint's check status before notifying itemListener. The more button opens a
 * PaintMenuListener popup.
 */
package app.batchdownload;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.tools.Util;

public class PaintViewHolder extends DownloadViewHolder<CartoonPaint> {
    public PaintViewHolder(Context context, DownloadItemLayout dd) {
        super(context, dd);
    }

    @Override
    public void bind(final DownloadViewHolder holder, final CartoonPaint paint, final boolean editMode) {
        final LinearLayout contentLayout = holder.contentLayout;

        holder.contentLayout.setPadding(paddingLarge, paddingSmall, paddingLarge, 0);
        holder.coverView.setNeedVoice(false); // 不显示语音的小喇叭
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(drawable);

        ((FrameLayout.LayoutParams) holder.checkBox.getLayoutParams()).topMargin = paddingLarge;
        // The paint stores 1 or 0 from the checkbox's new state, then the listener is told so it
        // can recount.
        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
                paint.setCheckStatus(isChecked ? 1 : 0);
                if (itemListener != null) {
                    itemListener.onCheckChanged();
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    // The new status is the checkbox's current one flipped, and then the checkbox
                    // is toggled, so the model and the view change together; for example, 1
                    // becomes 0. Outside edit mode only onItemClick fires.
                    paint.setCheckStatus(holder.checkBox.getCheckStatus() == 1 ? 0 : 1);
                    holder.checkBox.toggle();
                }

                if (itemListener != null) {
                    itemListener.onItemClick(paint);
                }
            }
        });

        // Set after the listeners so a recycled row shows this paint's status, not the previous
        // one's.
        holder.checkBox.setCheckStatus(paint.getCheckedStatus());

        if (editMode) {
            contentLayout.setTranslationX(viewHeight);
        } else {
            contentLayout.setTranslationX(0);
        }
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.statusText.setVisibility(View.GONE);
        holder.coverView.setVisibility(View.GONE);
        holder.tagText.setVisibility(View.VISIBLE);
        holder.titleText.setText(paint.mPaintName);
        holder.titleText.setMaxLines(1);
        holder.titleText.setEllipsize(TextUtils.TruncateAt.END);

        holder.sizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        holder.sizeText.setText(Util.fastFileSizeToM(paint.mPaintSize));

        // 更多
        holder.moreButton.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        // A new popup listener is created on each bind, so the menu always targets the paint
        // currently bound.
        holder.moreButton.setOnClickListener(new PaintMenuListener(this, holder, paint));

        holder.dividerView.getLayoutParams().height = dividerHeight;
    }
}
