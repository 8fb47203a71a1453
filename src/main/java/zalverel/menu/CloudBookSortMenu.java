/*
 * Builds a popup sort menu with three or four text items, sends taps on them to a registered
 * listener, and marks the item for the current type in a red theme color. Titles and type are read
 * only inside createView, so setTitles and setType must be called before it to take effect. The
 * listener is read when an item is tapped, so it must be set by then. Night mode picks both the
 * background drawable and the highlight color.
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

public class CloudBookSortMenu {
    public ViewGroup menuView;
    public Context context;
    public int type;
    public CloudBookMenuListener listener;
    public TextView menu1;
    public TextView menu2;
    public TextView menu3;
    public TextView menu4;
    /**
     * Entries 0 to 3 label the four items in order; fewer than three entries leave the layout's
     * own texts, and a fourth entry is what brings the fourth item into use.
     */
    public String[] titles;

    public static CloudBookMenuListener getListener(CloudBookSortMenu menu) {
        return menu.listener;
    }

    public interface CloudBookMenuListener {
        void onMenu1Click();

        void onMenu2Click();

        void onMenu3Click();

        void onMenu4Click();
    }

    public CloudBookSortMenu(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public void setListener(CloudBookMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Dispatches by the tapped view's id; there is no null check, so a tap before setListener has
     * been called throws a NullPointerException.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cloud_book_menu_1:
                    listener.onMenu1Click();
                    break;
                case R.id.cloud_book_menu_2:
                    listener.onMenu2Click();
                    break;
                case R.id.cloud_book_menu_3:
                    listener.onMenu3Click();
                    break;
                case R.id.cloud_book_menu_4:
                    listener.onMenu4Click();
                    break;
            }
        }
    };

    public ViewGroup createView() {
        // No parent is passed, so the returned view is not attached anywhere and the caller must
        // place it, for example in a popup.
        menuView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.cloudbook_sort_menu, null);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            menuView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
        } else {
            menuView.setBackgroundResource(R.drawable.pop_list_shadow);
        }

        menu1 = (TextView) menuView.findViewById(R.id.cloud_book_menu_1);
        menu2 = (TextView) menuView.findViewById(R.id.cloud_book_menu_2);
        menu3 = (TextView) menuView.findViewById(R.id.cloud_book_menu_3);

        menu1.setOnClickListener(clickListener);
        menu2.setOnClickListener(clickListener);
        menu3.setOnClickListener(clickListener);

        // An array of only two titles skips this block and also the next one, leaving every item
        // with its layout text.
        if (titles != null && titles.length >= 3) {
            menu1.setText(titles[0]);
            menu2.setText(titles[1]);
            menu3.setText(titles[2]);
        }

        // The fourth item is looked up, shown and wired only here, so with three or fewer titles
        // menu4 is not looked up by this call.
        if (titles != null && titles.length >= 4) {
            menu4 = (TextView) menuView.findViewById(R.id.cloud_book_menu_4);
            menu4.setVisibility(View.VISIBLE);
            menu4.setOnClickListener(clickListener);
            menu4.setText(titles[3]);
        }

        TextView chosenMenu = null;
        // Maps type to the highlighted item: 0 to menu1, 1 to menu2, 2 to menu3, 3 to menu4, and
        // any other value to menu1.
        switch (type) {
            case 1:
                chosenMenu = menu2;
                break;
            case 0:
                chosenMenu = menu1;
                break;
            case 2:
                chosenMenu = menu3;
                break;
            case 3:
                chosenMenu = menu4;
                break;
            default:
                chosenMenu = menu1;
        }
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        // Needed for type 3 with fewer than four titles: menu4 was not looked up, so chosenMenu
        // can be null and nothing is highlighted.
        if (chosenMenu != null) {
            chosenMenu.setTextColor(ThemeManager.getInstance().getColor(night ? R.color.theme_red_font_night_color :
                    R.color.theme_red_font_color));
        }

        return menuView;
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    public void setType(int type) {
        this.type = type;
    }
}
