package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.view.WindowManager;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;
import java.util.IllegalFormatException;

import zalverel.menu.MenuItemInfo;

/**
 * The items of the app's menus (id, label, icon) as their click handlers number them, and the
 * sizes the menus are laid out with.
 */
public class IMenu {

    /** Height of the status bar above a menu's head, and of the navigation bar below its foot. */
    public static int MENU_HEAD_HEI = 0;
    public static int MENU_FOOT_HEI = 0;

    /**
     * How far the window's content starts below the screen's top: the status bar's height unless
     * the current activity draws under it or is full screen.
     */
    public static int getDetaStatusBar() {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return 0;
        }
        int flags = activity.getWindow().getAttributes().flags;
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                || (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
            return 0;
        }
        return Util.getStatusBarHeight();
    }

    /** text with the count put in its place holder. */
    public static String file2ShelfHTML(String text, int count) {
        if (text == null) {
            return String.valueOf(count);
        }
        try {
            return String.format(text, count);
        } catch (IllegalFormatException e) {
            return text + count;
        }
    }

    /** Whether the reader shows the reading progress as a percentage rather than a page number. */
    public static boolean isSetReadProgPercent() {
        return !ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
    }

    /**
     * The name of the page turn in use: 0 simulated page, 1 cover, 2 none, 3 scrolling.
     */
    public static String getEffectModeName() {
        switch (ConfigMgr.getInstance().getReadConfig().mBookEffectMode) {
            case 0:
                return "仿真";
            case 1:
                return "覆盖";
            case 3:
                return "上下滚动";
            default:
                return "无";
        }
    }

    /** The bottom bar of the reader: chapters 5, brightness 3, night or day 14, settings 1. */
    public static ArrayList<MenuItem> initReadMenu() {
        ArrayList<MenuItem> menus = new ArrayList<>();
        menus.add(new MenuItem(APP.getString(R.string.read_chap), R.drawable.menu_more_detail, 5));
        menus.add(new MenuItem("亮度", R.drawable.ic_read_item_bright, 3));
        boolean night = ConfigMgr.getInstance().getReadConfig().isNightMode();
        menus.add(new MenuItem(APP.getString(night ? R.string.menu_setting_read_mode_day : R.string.menu_setting_read_mode_night),
                night ? R.drawable.menu_day_icon_p : R.drawable.menu_night_icon_p, 14));
        menus.add(new MenuItem("设置", R.drawable.ic_read_setting, 1));
        return menus;
    }

    public static ArrayList<MenuItem> initReadMenuPortrait() {
        return initReadMenu();
    }

    /**
     * The menu of the HTML (CHM) reader: chapters 5, brightness 3, zoom 13, home page 10, next
     * chapter 12, back 11, turn the screen 9, settings 7.
     */
    public static ArrayList<MenuItem> initReadHTMLMenu() {
        ArrayList<MenuItem> menus = new ArrayList<>();
        menus.add(new MenuItem(APP.getString(R.string.read_chap), R.drawable.menu_more_detail, 5));
        menus.add(new MenuItem("亮度", R.drawable.ic_read_item_bright, 3));
        menus.add(new MenuItem("缩放", R.drawable.menu_screen_icon_h, 13));
        menus.add(new MenuItem("首页", R.drawable.ic_read_menu_back, 10));
        menus.add(new MenuItem("下一章", R.drawable.ic_read_menu_next, 12));
        menus.add(new MenuItem("后退", R.drawable.ic_read_menu_arrow, 11));
        menus.add(new MenuItem("横竖屏", R.drawable.menu_screen_icon_h, 9));
        menus.add(new MenuItem("设置", R.drawable.ic_read_setting, 7));
        return menus;
    }

    /** The menu of the cartoon reader: chapters 1, refresh 4, chapter panel 14, bullet comments 15. */
    public static ArrayList<MenuItem> initCartoonReadMenu() {
        ArrayList<MenuItem> menus = new ArrayList<>();
        menus.add(new MenuItem(APP.getString(R.string.read_chap), R.drawable.menu_more_detail, 1));
        menus.add(new MenuItem("刷新", R.drawable.ic_read_menu_more, 4));
        menus.add(new MenuItem(APP.getString(R.string.cartoon_chapter_sort), R.drawable.ic_read_menu_arrow, 14));
        menus.add(new MenuItem(APP.getString(R.string.menu_setting_cartoon_danmu_open), R.drawable.ic_read_setting, 15));
        return menus;
    }

    /** The sort menu of the local files: by name 1, by time 2, by size 3. */
    public static ArrayList<MenuItem> initLoaclMenu() {
        ArrayList<MenuItem> menus = new ArrayList<>();
        menus.add(new MenuItem("按名称", 0, 1));
        menus.add(new MenuItem("按时间", 0, 2));
        menus.add(new MenuItem("按大小", 0, 3));
        return menus;
    }

    /** The long-press menu of a message: delete 3. */
    public static ArrayList<MenuItem> initMessageMenu() {
        ArrayList<MenuItem> menus = new ArrayList<>();
        menus.add(new MenuItem(APP.getString(R.string.public_remove), 0, 3));
        return menus;
    }

    /** The buttons under a picture taken for the avatar: take again 0, use it 1. */
    public static ArrayList<MenuItemInfo> initIconEditEnter() {
        ArrayList<MenuItemInfo> menus = new ArrayList<>();
        menus.add(new MenuItemInfo(APP.getString(R.string.upload_icon_take_photo), 0));
        menus.add(new MenuItemInfo("使用", 1));
        return menus;
    }

    /** The buttons under a picture from the album: choose again 0, use it 1. */
    public static ArrayList<MenuItemInfo> initIconEditReelect() {
        ArrayList<MenuItemInfo> menus = new ArrayList<>();
        menus.add(new MenuItemInfo(APP.getString(R.string.upload_icon_take_local), 0));
        menus.add(new MenuItemInfo("使用", 1));
        return menus;
    }
}
