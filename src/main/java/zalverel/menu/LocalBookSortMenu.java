/*
 * Builds a three-item sort popup, forwards taps to a listener by view id, and highlights the item
 * for the stored type in a red theme color. Night mode swaps in a separate layout and a separate
 * highlight color. Titles and type are read only during createView, while the listener is read at
 * tap time, so each must be set before it is used.
 */
package zalverel.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;

public class LocalBookSortMenu {
    public ViewGroup menuView;
    public Context context;
    public int type;
    public LocalBookSortMenuListener listener;
    public TextView timeMenu;
    public TextView nameMenu;
    public TextView sizeMenu;
    public String[] titles;

    public static LocalBookSortMenuListener getListener(LocalBookSortMenu menu) {
        return menu.listener;
    }

    public interface LocalBookSortMenuListener {
        void onTimeClick();

        void onNameClick();

        void onSizeClick();
    }

    public LocalBookSortMenu(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public void setListener(LocalBookSortMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Taps reach the listener without a null check, so setListener must come before the view can
     * be clicked.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.localbook_menu_time:
                    listener.onTimeClick();
                    break;
                case R.id.localbook_menu_name:
                    listener.onNameClick();
                    break;
                case R.id.localbook_menu_size:
                    listener.onSizeClick();
                    break;
            }
        }
    };

    public ViewGroup createView() {
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        menuView = (LinearLayout) LayoutInflater.from(context).inflate(night ? R.layout.localbook_sort_menu_night :
                R.layout.localbook_sort_menu, null);

        timeMenu = (TextView) menuView.findViewById(R.id.localbook_menu_time);
        nameMenu = (TextView) menuView.findViewById(R.id.localbook_menu_name);
        sizeMenu = (TextView) menuView.findViewById(R.id.localbook_menu_size);

        timeMenu.setOnClickListener(clickListener);
        nameMenu.setOnClickListener(clickListener);
        sizeMenu.setOnClickListener(clickListener);

        // With fewer than three titles none are applied and all three keep their layout text.
        if (titles != null && titles.length >= 3) {
            timeMenu.setText(titles[0]);
            nameMenu.setText(titles[1]);
            sizeMenu.setText(titles[2]);
        }

        TextView chosenMenu = null;
        // Type 1 highlights the name item, 2 the size item, and anything else (0, 3, negative) the
        // time item, so chosenMenu is never null.
        switch (type) {
            case 1:
                chosenMenu = nameMenu;
                break;
            case 2:
                chosenMenu = sizeMenu;
                break;
            default:
                chosenMenu = timeMenu;
                break;
        }
        chosenMenu.setTextColor(ThemeManager.getInstance().getColor(
                ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.color.theme_red_font_night_color :
                R.color.theme_red_font_color));

        return menuView;
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }
}
