/*
 * Builds a two-item popup menu, forwards taps on either item to a listener, and colors the item
 * matching the stored type red. Night mode selects a separate layout file rather than a different
 * background. Titles must be set before createView, and the listener before the first tap.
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

public class LocalBookNameMenu {
    public ViewGroup menuView;
    public Context context;
    public int type;
    public LocalBookNameMenuListener listener;
    public TextView importMenu;
    public TextView phoneMenu;
    public String[] titles;

    public static LocalBookNameMenuListener getListener(LocalBookNameMenu menu) {
        return menu.listener;
    }

    public interface LocalBookNameMenuListener {
        void onImportClick();

        void onPhoneClick();
    }

    public LocalBookNameMenu(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public void setListener(LocalBookNameMenuListener listener) {
        this.listener = listener;
    }

    /**
     * No null check on listener, so it must be set before either item can be tapped.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.localbook_menu_name_import:
                    listener.onImportClick();
                    break;
                case R.id.localbook_menu_name_phone:
                    listener.onPhoneClick();
                    break;
            }
        }
    };

    public ViewGroup createView() {
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        menuView = (LinearLayout) LayoutInflater.from(context).inflate(night ? R.layout.localbook_name_menu_night :
                R.layout.localbook_name_menu, null);

        importMenu = (TextView) menuView.findViewById(R.id.localbook_menu_name_import);
        phoneMenu = (TextView) menuView.findViewById(R.id.localbook_menu_name_phone);

        importMenu.setOnClickListener(clickListener);
        phoneMenu.setOnClickListener(clickListener);

        // Both titles are applied only when at least two are given; otherwise the layout texts
        // stay.
        if (titles != null && titles.length >= 2) {
            importMenu.setText(titles[0]);
            phoneMenu.setText(titles[1]);
        }

        TextView chosenMenu = null;
        // Type 1 selects the phone item and every other value, including 0 or negative numbers,
        // selects the import item.
        switch (type) {
            case 1:
                chosenMenu = phoneMenu;
                break;
            default:
                chosenMenu = importMenu;
                break;
        }
        // chosenMenu cannot be null here because the default branch always assigns the import
        // item.
        chosenMenu.setTextColor(ThemeManager.getInstance().getColor(
                ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.color.theme_red_font_night_color :
                R.color.theme_red_font_color));

        return menuView;
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }
}
