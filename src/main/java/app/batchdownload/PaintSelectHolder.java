package app.batchdownload;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

/**
 * A row for one comic chapter in the pick-to-download list: a check box, the title, the size and
 * a buy hint, like ChapterViewHolder's rows of audio chapters.
 */
public class PaintSelectHolder extends BaseDownloadViewHolder<CartoonPaint> {
    public Context context;
    public ThreeStateCheckBox checkBox;
    public TextView titleView;
    public TextView sizeView;
    public TextView buyHintView;

    public PaintSelectHolder(LinearLayout container, Context context) {
        super(container, context);
        this.context = context;
        RelativeLayout contentLayout = new RelativeLayout(context);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.setPadding(0, Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 10));
        checkBox = new ThreeStateCheckBox(context);
        checkBox.setId(R.id.id_download_iv_select);
        RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(Util.dipToPixel(context, 35), Util.dipToPixel(context, 30));
        boxParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        boxParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        boxParams.rightMargin = Util.dipToPixel(context, 10);
        checkBox.setLayoutParams(boxParams);
        contentLayout.addView(checkBox);

        titleView = new TextView(context);
        titleView.setId(R.id.id_download_tv_audio);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.rightMargin = Util.dipToPixel(context, 5);
        titleParams.bottomMargin = Util.dipToPixel(context, 6);
        titleParams.addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        titleView.setLayoutParams(titleParams);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.color_222222));
        contentLayout.addView(titleView);

        sizeView = new TextView(context);
        sizeView.setId(R.id.id_download_tv_duration);
        RelativeLayout.LayoutParams sizeParams = new RelativeLayout.LayoutParams(Util.dipToPixel(context, 75), RelativeLayout.LayoutParams.WRAP_CONTENT);
        sizeParams.addRule(RelativeLayout.BELOW, titleView.getId());
        sizeParams.addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        sizeView.setLayoutParams(sizeParams);
        sizeView.setTextSize(10);
        sizeView.setTextColor(Color.parseColor("#999999"));
        contentLayout.addView(sizeView);

        buyHintView = new TextView(context);
        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        hintParams.addRule(RelativeLayout.BELOW, titleView.getId());
        hintParams.addRule(RelativeLayout.RIGHT_OF, sizeView.getId());
        buyHintView.setLayoutParams(hintParams);
        buyHintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        buyHintView.setText(context.getString(R.string.selections_need_to_buy));
        buyHintView.setTextColor(PluginRely.getColor(R.color.theme_red_font_color));
        contentLayout.addView(buyHintView);

        container.addView(contentLayout);
        View line = new View(context);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.min(2, Util.dipToPixel(context, 1))));
        line.setBackgroundColor(Color.parseColor("#eeeeee"));
        container.addView(line);
    }

    @Override
    public void bindData(BaseDownloadViewHolder holder, final CartoonPaint paint) {
        checkBox.setCheckStatus(paint.getCheckedStatus());
        titleView.setText(paint.mPaintName);
        sizeView.setText(Util.fastFileSizeToM(paint.mPaintSize));
        buyHintView.setVisibility(matches(paint) ? View.INVISIBLE : View.VISIBLE);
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
                paint.mCheckStatus = checked ? 1 : 0;
                ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isLocked()) return;
                paint.mCheckStatus = checkBox.getCheckStatus() == 1 ? 0 : 1;
                checkBox.toggle();
                ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
            }
        });
    }

    /**
     * A chapter counts as accessible when it is bought or free; otherwise the buy hint shows.
     */
    @Override
    public boolean matches(CartoonPaint paint) {
        return paint.isAsset();
    }
}
