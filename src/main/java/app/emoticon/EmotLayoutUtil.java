/*
 * Computes pixel sizes for the emoticon keyboard grid. Most constants are converted from dp
 * through the application context when the class loads. getPackRows and getPackColumns divide the
 * free height or width by one item plus one gap. getPackHeight and getTextHeight supply the item
 * and label heights. Each pack's edit size is divided by three before it is converted from dp. In
 * landscape, several spacing values are halved through ZyEditorHelper.isLandscape.
 */
package app.emoticon;

import android.graphics.Paint;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

public class EmotLayoutUtil {
    /**
     * These two text sizes are dp values, which getTextHeight converts to pixels.
     */
    public static final int NAME_TEXT_SIZE = 10;//dp
    public static final int BUY_TEXT_SIZE = 12;
    /**
     * These are converted only once, at class initialization, so a later change in display density
     * does not update them.
     */
    public static final int ITEM_MARGIN = Util.dipToPixel2(APP.getAppContext(), 11);
    public static final int NAME_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 11);
    public static final int BOTTOM_MARGIN = Util.dipToPixel2(APP.getAppContext(), 11);
    public static final int INDICATOR_RADIUS = APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_indicator_radius);
    public static final int SPACING = Util.dipToPixel2(APP.getAppContext(), 13);
    public static final int PACK_PADDING = 5;
    public static final int PACK_HEADER_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 30);
    public static final int EMPTY_ROW_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 7);
    public static final int SMALL_GAP = Util.dipToPixel2(APP.getAppContext(), 4);
    public static final int LARGE_GAP = Util.dipToPixel2(APP.getAppContext(), 12);
    public static final int HORIZONTAL_PADDING = Util.dipToPixel2(APP.getAppContext(), 20);
    public static final int DEFAULT_KEYBOARD_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 150);
    public static final int itemSpacing = 16;

    public static int getPackHeight(EmotPackInfo pack) {
        // A type 0 pack uses the fixed header height instead of an image height plus a name line.
        if (pack.type == 0) {
            return PACK_HEADER_HEIGHT;
        }
        int marginHeight = APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_emot_name_padding);
        // edit_height is divided by three in integer arithmetic before the dp conversion.
        int sizeHeight = Util.dipToPixel2(APP.getAppContext(), pack.edit_height / 3);
        int nameHeight = getTextHeight(NAME_TEXT_SIZE);
        return sizeHeight + marginHeight + nameHeight;
    }

    public static int getPackRows(EmotPackInfo pack, boolean fullScreen) {
        // Packs that still need buying reserve two indicator sizes plus one line of buy text; all
        // others reserve only the name height.
        int bottomHeight = ZyEditorHelper.isNeedBuy(pack) ? (getIndicatorSize() * 2 + getTextHeight(BUY_TEXT_SIZE)) : getNameHeight();
        int packbarHeight = getPackbarHeight();
        // In full screen the grid height comes from the fixed 150 dp value instead of the stored
        // keyboard height.
        int keyboardHeight = fullScreen ? DEFAULT_KEYBOARD_HEIGHT : ZyEditorHelper.getKeyboardHeight();
        int itemHeight = getPackHeight(pack);
        int itemMarginVertical;
        if (pack.type == 0) {
            itemMarginVertical = EMPTY_ROW_HEIGHT;
        } else {
            // The vertical gap is a fraction of the item height; for example, a 100 px item in
            // portrait on a large screen gets a 40 px gap.
            itemMarginVertical = (int) (itemHeight * getSizeRatio());
        }
        int gridHeight = keyboardHeight - APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_packbar_height) - packbarHeight - bottomHeight;
        // n items need only n minus 1 gaps, so one gap is added to the numerator: with a grid of
        // 500, an item of 100 and a gap of 40, the result is 540 / 140 = 3 rows. Nothing clamps
        // the result, so a very short keyboard can give zero or less.
        return (gridHeight + itemMarginVertical) / (itemHeight + itemMarginVertical);
    }

    public static float getSizeRatio() {
        // The ratios are 0.15 for landscape on a small screen, 0.3 for landscape, 0.2 for portrait
        // on a small screen and 0.4 for portrait.
        return ZyEditorHelper.isLandscape() ? (isSmallScreen() ? 0.15f : 0.3f) : (isSmallScreen() ? 0.2f : 0.4f);
    }

    public static int getTextHeight(int dpSize) {
        Paint paint = new Paint();
        paint.setTextSize(Util.dipToPixel2(APP.getAppContext(), dpSize));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // bottom minus top covers the full line, descent included; 2 px are added after the value
        // is truncated to an int.
        return (int) (fm.bottom - fm.top) + 2;
    }

    public static int getNameHeight() {
        return ZyEditorHelper.isLandscape() ? NAME_HEIGHT / 2 : NAME_HEIGHT;
    }

    public static int getPackColumns(EmotPackInfo pack, boolean fullScreen) {
        int screenSize = getScreenSize();
        if (fullScreen) {
            // In full screen only half of the screen size is available for columns.
            screenSize /= 2;
        }
        int itemSize = Util.dipToPixel2(APP.getAppContext(), pack.edit_width / 3);
        // The horizontal gap is three quarters of the item size. For example, a 40 px item gets a
        // 30 px gap; on a 1080 px screen with 60 px of padding on each side, that gives (960 + 30)
        // / 70 = 14 columns.
        int itemMarginHorizontal = (int) (itemSize * 0.75);
        // An edit_width below 3 makes itemSize zero; returning 0 in that case avoids dividing by
        // zero.
        return itemSize > 0 ? (screenSize - HORIZONTAL_PADDING * 2 + itemMarginHorizontal) / (itemSize + itemMarginHorizontal) : 0;
    }

    public static int getItemSpacing() {
        return ZyEditorHelper.isLandscape() ? SPACING / 2 : SPACING;
    }

    public static boolean isSmallScreen() {
        // The comparison uses the raw display height reported by DeviceInfor.
        return DeviceInfor.DisplayHeight() < 900;
    }

    public static int getScreenSize() {
        return ZyEditorHelper.isLandscape() ? DeviceInfor.DisplayHeight() : DeviceInfor.DisplayWidth();
    }

    public static int getIndicatorSize() {
        return ZyEditorHelper.isLandscape() ? ITEM_MARGIN / 2 : ITEM_MARGIN;
    }

    public static int getPackbarHeight() {
        // Landscape halves the margin plus spacing and reserves one indicator radius; portrait
        // reserves the full amount plus the indicator's diameter.
        return ZyEditorHelper.isLandscape() ? (BOTTOM_MARGIN + SPACING) / 2 + INDICATOR_RADIUS : BOTTOM_MARGIN + SPACING + INDICATOR_RADIUS * 2;
    }
}
