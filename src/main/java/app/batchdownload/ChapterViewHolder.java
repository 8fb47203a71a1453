/*
 * Builds a batch-download chapter row in code and binds a ChapterBean to it. The constructor lays
 * out a RelativeLayout inside the given container. A checkbox sits at the left, centered
 * vertically, with the title to its right. Below the title are a fixed-width status row
 * (downloaded icon plus duration) and a buy hint to the right of that row, followed by a thin
 * divider. bindData fills these views for one bean and replaces the click listeners. Every check
 * change is written to the bean and announced with the action_batch_download_check broadcast
 * rather than through a direct callback.
 */
package app.batchdownload;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

public class ChapterViewHolder extends BaseDownloadViewHolder<ChapterBean> {
    public Context context;
    public ThreeStateCheckBox checkBox;
    public TextView titleView;
    public ImageView statusIcon;
    public TextView durationView;
    public TextView buyHintView;

    public ChapterViewHolder(LinearLayout container, Context context) {
        super(container, context);
        this.context = context;
        RelativeLayout contentLayout = new RelativeLayout(context);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.setPadding(0, Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 10));
        checkBox = new ThreeStateCheckBox(context);
        // Ids are set because sibling views are placed relative to the checkbox, title and status
        // row through RIGHT_OF and BELOW rules. Without an id, those rules have no anchor.
        checkBox.setId(R.id.id_download_iv_select);
        checkBox.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 35), Util.dipToPixel(context, 30)));
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).rightMargin = Util.dipToPixel(context, 10);
        contentLayout.addView(checkBox);
        titleView = new TextView(context);
        titleView.setId(R.id.id_download_tv_audio);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // Long chapter names wrap to at most two lines and end with an ellipsis.
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(ContextCompat.getColor(context,R.color.color_222222));
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).rightMargin = Util.dipToPixel(context, 5);
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).bottomMargin = Util.dipToPixel(context, 6);
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        contentLayout.addView(titleView);

        LinearLayout statusLayout = new LinearLayout(context);
        statusLayout.setId(R.id.id_download_ll_status);
        statusLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The status row has a fixed 75dp width, so the buy hint that sits right of it starts at
        // the same horizontal position in every row.
        statusLayout.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 75), RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) statusLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, titleView.getId());
        ((RelativeLayout.LayoutParams) statusLayout.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        contentLayout.addView(statusLayout);

        statusIcon = new ImageView(context);
        statusIcon.setId(R.id.id_download_iv_status);
        statusIcon.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel(context, 11), Util.dipToPixel(context, 11)));
        statusIcon.setImageResource(R.drawable.icon_downloaded);
        ((LinearLayout.LayoutParams) statusIcon.getLayoutParams()).rightMargin = Util.dipToPixel(context, 3);
        statusLayout.addView(statusIcon);

        durationView = new TextView(context);
        durationView.setId(R.id.id_download_tv_duration);
        durationView.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel(context, 68), RelativeLayout.LayoutParams.WRAP_CONTENT));
        // The single-argument setTextSize uses scaled pixels, unlike the dip sizes given to the
        // title and the buy hint.
        durationView.setTextSize(10);
        durationView.setTextColor(Color.parseColor("#999999"));
        statusLayout.addView(durationView);

        buyHintView = new TextView(context);
        buyHintView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        buyHintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        buyHintView.setText(context.getString(R.string.selections_need_to_buy));
        buyHintView.setGravity(Gravity.CENTER);
        buyHintView.setTextColor(PluginRely.getColor(R.color.theme_red_font_color));
        ((RelativeLayout.LayoutParams) buyHintView.getLayoutParams()).addRule(RelativeLayout.BELOW, titleView.getId());
        ((RelativeLayout.LayoutParams) buyHintView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, statusLayout.getId());
        contentLayout.addView(buyHintView);

        container.addView(contentLayout);
        View line = new View(context);
        // The divider is 1dp thick but never more than 2 pixels. If 1dp converts to 3px, the line
        // is 2px; if it converts to 1px, it stays 1px.
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.min(2, Util.dipToPixel(context, 1))));
        line.setBackgroundColor(Color.parseColor("#eeeeee"));
        container.addView(line);
    }

    @Override
    public void bindData(BaseDownloadViewHolder holder, ChapterBean bean) {
        // Check status comes from the bean, so a recycled row shows the state of the item it is
        // now bound to.
        checkBox.setCheckStatus(bean.getCheckedStatus());
        statusIcon.setVisibility(bean.isDownloaded() ? View.VISIBLE : View.GONE);
        String name = bean.mChapterName;
        this.titleView.setText(name);
        // mDuration is divided by 1000 before formatting; for example, 95000 becomes 95 for
        // getFormatDuration. The result is appended after the downloaded_duration string.
        String duration = context.getString(R.string.downloaded_duration) + Util.getFormatDuration(bean.mDuration / 1000);
        durationView.setText(duration);
        // The hint is INVISIBLE, keeping its space, when matches returns true for the bean, and
        // VISIBLE otherwise.
        buyHintView.setVisibility(matches(bean) ? View.INVISIBLE : View.VISIBLE);
        // Only an unlocked checkbox gets the pressed-state highlight. A locked row gets no
        // background, in line with the click handler below, which ignores taps on locked rows.
        if (!checkBox.isLocked()) {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
            itemView.setBackgroundDrawable(background);
        } else {
            itemView.setBackgroundDrawable(null);
        }
        checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean checked) {
                // Writes 1 or 0 to match the new checked state, then sends the broadcast so
                // receivers of action_batch_download_check learn of the change.
                bean.mCheckStatus = checked ? 1 : 0;
                ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locked rows do not toggle. Otherwise the bean flips from the checkbox's current
                // status (1 becomes 0, anything else becomes 1) before the view toggles, so model
                // and view stay in step.
                if (getCheckBox(ChapterViewHolder.this).isLocked()) return;
                bean.mCheckStatus = getCheckBox(ChapterViewHolder.this).getCheckStatus() == 1 ? 0 : 1;
                getCheckBox(ChapterViewHolder.this).toggle();
                ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
            }
        });
    }

    @Override
    public boolean matches(ChapterBean bean) {
        return bean.isBuy || bean.isFree == 1;
    }

    /**
     * Static accessor used by the anonymous click listener, which reads the checkbox through this
     * holder on every tap.
     */
    public static ThreeStateCheckBox getCheckBox(ChapterViewHolder holder) {
        return holder.checkBox;
    }
}
