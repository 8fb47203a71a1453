/*
 * Shows the popup menu for a paint row's more button. Each tap inflates a menu layout with a
 * single delete entry and picks a day or night background from the general config. It then derives
 * the text colours, anchors the popup to the holder's more button, and gives the entry a
 * MenuDeleteListener that dismisses the popup and forwards the delete. paintViewHolder supplies
 * the context and the item listener, and holder supplies the anchor view.
 */
package app.batchdownload;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import zalverel.c7JatnSX4O.ColorUtils2;

public class PaintMenuListener implements View.OnClickListener {
    public final PaintViewHolder paintViewHolder;
    public final DownloadViewHolder holder;
    public final CartoonPaint paint;

    public PaintMenuListener(PaintViewHolder paintViewHolder, DownloadViewHolder holder, CartoonPaint paint) {
        this.paintViewHolder = paintViewHolder;
        this.holder = holder;
        this.paint = paint;
    }

    @Override
    public void onClick(View v) {
        final LayoutInflater inflater = (LayoutInflater)this.paintViewHolder.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = inflater.inflate(R.layout.download_op_menu, null);
        TextView deleteText = (TextView) popView.findViewById(R.id.menu_delete);
        boolean en = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        if (en) {
            deleteText.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
        } else {
            deleteText.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
        }

        int color = this.paintViewHolder.context.getResources().getColor(R.color.colorContent);
        // checked and focused are derived from pressed, not from the base colour, so each state's
        // alpha compounds on the previous one.
        int pressed = ColorUtils2.adjustAlpha(color, 0.65f);
        int checked = ColorUtils2.adjustAlpha(pressed, 0.5f);
        int focused = ColorUtils2.adjustAlpha(pressed, 0.3f);
        deleteText.setTextColor(Util.createColorStateList(pressed, checked, focused));

        // Being focusable and outside-touchable, with a background drawable set, lets a touch
        // outside the popup dismiss it.
        final PopupWindow popWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popWindow.setOutsideTouchable(true);
        popWindow.setBackgroundDrawable(new BitmapDrawable());

        // Both offsets are negative menuHeight, which shifts the popup left and up from the
        // button's lower-left corner.
        popWindow.showAsDropDown(holder.moreButton, -DownloadViewHolder.menuHeight, -DownloadViewHolder.menuHeight);
        deleteText.setOnClickListener(new MenuDeleteListener(this, popWindow));
    }
}
