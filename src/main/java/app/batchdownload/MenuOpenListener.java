/*
 * Opens a popup menu next to a download row's more button when that button is clicked. Each click
 * inflates a fresh download_op_menu layout and styles its delete entry for the current day or
 * night setting. It then shows the menu in a new focusable PopupWindow. Finally it hands that
 * window, together with this listener, to a MenuDeleteListener attached to the delete entry.
 */
package app.batchdownload;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import zalverel.c7JatnSX4O.ColorUtils2;

public class MenuOpenListener implements View.OnClickListener {
    public final CartoonDownloadHolder cartoonHolder;
    public final DownloadViewHolder viewHolder;
    public final ParserPaints paints;

    public MenuOpenListener(CartoonDownloadHolder cartoonHolder, DownloadViewHolder viewHolder, ParserPaints paints) {
        this.cartoonHolder = cartoonHolder;
        this.viewHolder = viewHolder;
        this.paints = paints;
    }

    @Override
    public void onClick(View v) {
        LayoutInflater menuInflater = (LayoutInflater) cartoonHolder.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View menu = menuInflater.inflate(R.layout.download_op_menu, null);
        TextView deleteTask = (TextView) menu.findViewById(R.id.menu_delete);
        // Night mode in the general config picks the night background for the delete entry;
        // otherwise the day background is used.
        boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        if(isNight){
            deleteTask.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
        }else{
            deleteTask.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
        }

        // The base text color is colorContent with alpha factor 0.65. The color state list also
        // receives variants of it at 0.5 and 0.3, built by Util.createColorStateList.
        int menuFontColor = ColorUtils2.withAlpha(
                cartoonHolder.context.getResources().getColor(R.color.colorContent), (float) 0.65);
        ColorStateList menuFontColorStateList = Util.createColorStateList(
                menuFontColor
                , ColorUtils2.withAlpha(menuFontColor, (float) 0.5)
                , ColorUtils2.withAlpha(menuFontColor, (float) 0.3));

        deleteTask.setTextColor(menuFontColorStateList);
        PopupWindow window = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Outside touches reach the window, and setting a background drawable lets PopupWindow
        // dismiss itself on them.
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new BitmapDrawable());
        // Anchored to the row holder's more button and offset by the negated static menuHeight
        // horizontally and the negated menuWidth vertically.
        window.showAsDropDown(viewHolder.moreButton, -DownloadViewHolder.menuHeight, -DownloadViewHolder.menuWidth);
        // The delete listener is attached after the window is shown and receives that window
        // instance.
        deleteTask.setOnClickListener(new MenuDeleteListener(this, window));
    }
}
