/*
 * Builds the reading-settings pop-up that lets the reader toggle volume-key and full-screen
 * paging, auto-read, screen orientation and more settings, and pick one of four page-turn effects.
 * Listeners must be set before build, because buildView attaches whatever itemClickListener and
 * readTypeClickListener hold at that moment. Each item carries a tag, a string for the toggles and
 * an Integer parsed from a string resource for the effects, so a shared listener can tell items
 * apart. Icons and accessibility descriptions follow the reading config and whether the "type_all"
 * privilege is held. Effects are dimmed or forced to the page effect in two-page landscape mode
 * and for readers using vertical layout or fine books.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.freemode.TryUsePrivilegeManager;
import app.chm.reader.BaseBookReader;

public class WindowReadType extends WindowBase {

    /**
     * Set through the overridden setOnClickListener; receives taps on the toggle items and the
     * settings entry.
     */
    public View.OnClickListener itemClickListener;

    public ImageView eyeProtectIcon;
    public ImageView volumeFlipIcon;

    public TextView pageEffectView;
    public TextView fullEffectView;
    public TextView scrollEffectView;
    public TextView nullEffectView;

    public View adjustScreenView;
    public ConfigChanger configChanger;
    public ImageView adjustScreenIcon;
    public TextView adjustScreenText;
    public View settingView;
    public boolean pageTurnFlag;
    /**
     * Null when built through the AttributeSet constructors, in which case the vertical-layout and
     * fine-book checks are skipped.
     */
    public BaseBookReader pageTurnChecker;

    public View.OnLongClickListener longClickListener;

    public OnClickListener readTypeClickListener;

    public void setOnReadTypeClickListener(OnClickListener l) {
        readTypeClickListener = l;
    }

    public void setOnViewLongClickListener(OnLongClickListener l) {
        longClickListener = l;
    }

    /**
     * Defaults to true until setAdjustScreenStatus records the real orientation.
     */
    public boolean horizontalScreen = true;
    public ImageView fullScreenFlipIcon;

    public WindowReadType(Context context, BaseBookReader pageTurnChecker, boolean pageTurnFlag) {
        super(context);
        this.pageTurnChecker = pageTurnChecker;
        this.pageTurnFlag = pageTurnFlag;
    }

    public WindowReadType(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadType(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int pAnimationRes) {
        super.build(pAnimationRes);
        enableAnimation();
        ViewGroup viewGroup = (ViewGroup) mInflater.inflate(R.layout.pop_read_type, null);
        buildView(viewGroup);
        addButtom(viewGroup);
    }

    /**
     * Looks up each item, then sets its tag, icon and content description from the current config
     * and privilege state, and finally wires the listeners. The layout must provide every id
     * looked up here.
     */
    public void buildView(ViewGroup viewGroup) {
        View volumeFlipLayout = viewGroup.findViewById(R.id.volume_flip_ll);
        volumeFlipLayout.setTag("VOLUME_FLIP");
        View autoReadSystermView = viewGroup.findViewById(R.id.auto_read_ll);
        autoReadSystermView.setTag("AUTO");
        adjustScreenView = viewGroup.findViewById(R.id.adjust_screen_ll);
        adjustScreenView.setTag("SCREEN");
        View fullScreenNextPage = viewGroup.findViewById(R.id.full_screen_flip_ll);
        fullScreenNextPage.setTag("FULL_SCREEN_FLIP");
        settingView = viewGroup.findViewById(R.id.menu_setting_tv);
        settingView.setTag("SETTING");
        adjustScreenIcon = (ImageView) viewGroup.findViewById(R.id.adjust_screen_iv);
        adjustScreenText = (TextView) viewGroup.findViewById(R.id.adjust_screen_tv);
        eyeProtectIcon = (ImageView) viewGroup.findViewById(R.id.eyes_protect_iv);
        fullScreenFlipIcon = (ImageView) viewGroup.findViewById(R.id.full_screen_flip_iv);
        ImageView menuAutoRead = (ImageView) viewGroup.findViewById(R.id.menu_auto_read);
        volumeFlipIcon = (ImageView) viewGroup.findViewById(R.id.volume_flip_iv);

        if (ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage) {
            fullScreenFlipIcon.setImageResource(R.drawable.menu_fullscreen_flip_y);
            Util.setContentDesc(fullScreenNextPage, "full_screen_paging/on");
        } else {
            fullScreenFlipIcon.setImageResource(R.drawable.menu_fullscreen_flip);
            Util.setContentDesc(fullScreenNextPage, "full_screen_paging/off");
        }

        Util.setContentDesc(autoReadSystermView, "auto_paging");
        Util.setContentDesc(settingView, "more_settings_button");

        // Without the "type_all" privilege the auto-read item shows its disabled icon but still
        // receives clicks through itemClickListener.
        if (isTypeLocked()) {
            menuAutoRead.setImageResource(R.drawable.menu_aoto_read_icon_disable);
        } else {
            menuAutoRead.setImageResource(R.drawable.menu_aoto_read_icon);
        }

        setVolumeFlip(volumeFlipLayout, ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);

        volumeFlipLayout.setOnClickListener(itemClickListener);
        autoReadSystermView.setOnClickListener(itemClickListener);
        adjustScreenView.setOnClickListener(itemClickListener);
        fullScreenNextPage.setOnClickListener(itemClickListener);
        settingView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Disables the entry for 300 ms after a tap so a quick second tap is not forwarded
                // to itemClickListener while the first is handled.
                settingView.setClickable(false);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        settingView.setClickable(true);
                    }
                }, 300);
                itemClickListener.onClick(view);
            }
        });

        pageEffectView = (TextView) viewGroup.findViewById(R.id.pageturn_effect_page_id);
        fullEffectView = (TextView) viewGroup.findViewById(R.id.pageturn_effect_full_id);
        scrollEffectView = (TextView) viewGroup.findViewById(R.id.pageturn_effect_scroll_id);
        nullEffectView = (TextView) viewGroup.findViewById(R.id.pageturn_effect_null_id);
        // Tags hold the numeric effect values from string resources; Integer.parseInt throws
        // NumberFormatException if a resource is not a whole number. The same values are compared
        // in setPageItemSelector(int).
        pageEffectView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value)));
        fullEffectView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value)));
        scrollEffectView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value)));
        nullEffectView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value)));

        pageEffectView.setOnClickListener(readTypeClickListener);
        fullEffectView.setOnClickListener(readTypeClickListener);
        scrollEffectView.setOnClickListener(readTypeClickListener);
        nullEffectView.setOnClickListener(readTypeClickListener);
    }

    /**
     * Records the orientation flag even before build, but only updates icon, text and description
     * once buildView has found those views.
     */
    public void setAdjustScreenStatus(boolean horizontalScreen, int pId, String pMessage) {
        this.horizontalScreen = horizontalScreen;

        if (adjustScreenIcon != null && adjustScreenText != null) {
            adjustScreenIcon.setImageResource(pId);
            adjustScreenText.setText(pMessage);
            Util.setContentDesc(adjustScreenView, this.horizontalScreen ? "horizontal_screen_button" : "vertical_screen_button");
        }
    }

    /**
     * Overrides the View method to store the listener for the items instead of attaching it to
     * this window itself.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        itemClickListener = l;
    }

    public void setEyeProctectBg(int pId) {
        eyeProtectIcon.setImageResource(pId);
    }

    /**
     * Picks one of four icons from the on/off status and the privilege lock, and sets the matching
     * on/off description on the given item view.
     */
    public void setVolumeFlip(View view, boolean status) {
        if (status) {
            volumeFlipIcon.setImageResource(isTypeLocked() ? R.drawable.menu_volume_flip_y_disable : R.drawable.menu_volume_flip_y);
            Util.setContentDesc(view, "volume_key_turn_page/on");
        } else {
            volumeFlipIcon.setImageResource(isTypeLocked() ? R.drawable.menu_volume_flip_disable : R.drawable.menu_volume_flip);
            Util.setContentDesc(view, "volume_key_turn_page/off");
        }
    }

    /**
     * Locked whenever the privilege manager reports that "type_all" is not held.
     */
    private boolean isTypeLocked() {
        return !TryUsePrivilegeManager.getInstance().hasPrivilege("type_all");
    }

    public void setFullScreenNextPage(int id) {
        fullScreenFlipIcon.setImageResource(id);
    }

    /**
     * Maps a stored effect value to the view to select. Two-page landscape always selects the page
     * effect. For example, with the scroll value and a reader that uses vertical layout, the page
     * effect is selected instead. A value matching none of the four selects nothing and leaves the
     * current state untouched, since the View overload is not called.
     */
    public void setPageItemSelector(int typeValue) {
        boolean isTwo = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        Configuration configuration = getResources().getConfiguration();
        boolean isLand = configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isLand && isTwo) {
            setPageItemSelector(pageEffectView);
        } else if (typeValue == Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value))) {
            setPageItemSelector(pageEffectView);
        } else if (typeValue == Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value))) {
            setPageItemSelector(fullEffectView);
        } else if (typeValue == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
            if (pageTurnChecker != null && (pageTurnChecker.useVerticalLayout() || pageTurnChecker.isFineBook())) {
                setPageItemSelector(pageEffectView);
            } else {
                setPageItemSelector(scrollEffectView);
            }
        } else if (typeValue == Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value))) {
            setPageItemSelector(nullEffectView);
        }
    }

    /**
     * Resets all four effects to unselected, gray and "off", then sets opacity. Two-page landscape
     * dims the other three to 0.4. Otherwise all are fully opaque except scroll, which is dimmed
     * when the reader uses vertical layout, is a fine book, or the privilege is missing.
     */
    public void setPageItemSelector(View v) {
        pageEffectView.setSelected(false);
        pageEffectView.setTextColor(Color.parseColor("#999999"));
        Util.setContentDesc(pageEffectView, "paging_effect_real/off");

        fullEffectView.setSelected(false);
        fullEffectView.setTextColor(Color.parseColor("#999999"));
        Util.setContentDesc(fullEffectView, "paging_effect_override/off");

        scrollEffectView.setSelected(false);
        scrollEffectView.setTextColor(Color.parseColor("#999999"));
        Util.setContentDesc(scrollEffectView, "paging_effect_slide/off");

        nullEffectView.setSelected(false);
        nullEffectView.setTextColor(Color.parseColor("#999999"));
        Util.setContentDesc(nullEffectView, "paging_effect_none/off");

        boolean isTwo = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        Configuration configuration = getResources().getConfiguration();
        boolean isLand = configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLand && isTwo) {
            fullEffectView.setAlpha(0.4f);
            scrollEffectView.setAlpha(0.4f);
            nullEffectView.setAlpha(0.4f);
        } else {
            fullEffectView.setAlpha(1.0f);
            scrollEffectView.setAlpha(1.0f);
            nullEffectView.setAlpha(1.0f);

            if ((pageTurnChecker != null && (pageTurnChecker.useVerticalLayout() || pageTurnChecker.isFineBook())) || isTypeLocked()) {
                scrollEffectView.setAlpha(0.4f);
            } else {
                scrollEffectView.setAlpha(1.0f);
            }
        }

        // Only a TextView is selected and described as "on"; null or other views leave every
        // effect in the reset state.
        if (v != null && v instanceof TextView) {
            ((TextView) v).setSelected(true);
            describePageEffect(v);
        }
    }

    /**
     * Changes the description only for the four effect views; any other view is left as is.
     */
    private void describePageEffect(View v) {
        if (v == pageEffectView) {
            Util.setContentDesc(v, "paging_effect_real/on");
        } else if (v == fullEffectView) {
            Util.setContentDesc(v, "paging_effect_override/on");
        } else if (v == scrollEffectView) {
            Util.setContentDesc(v, "paging_effect_slide/on");
        } else if (v == nullEffectView) {
            Util.setContentDesc(v, "paging_effect_none/on");
        }
    }
}
