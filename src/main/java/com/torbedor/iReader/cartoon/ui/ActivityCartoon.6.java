package com.torbedor.iReader.cartoon.ui;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowControl;
import zalverel.cartoon2.BaseDownloadActivity;
import zalverel.cartoon2.PageAdapter;
import zalverel.cartoon2.SimpleCallback;
import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.CartoonChapterLoader;
import zalverel.cloudnav.OnlineNavigator;
import zalverel.gift.GiftStatistics;
import zalverel.mine.MineUrls;
import app.quavinix.CartoonHeadManager;
import app.payment2.AutoOrderManager;
import zalverel.pendant.PendantModel;
import app.plugin.PageRouter;
import zalverel.readtime.ReadTimeTracker;
import app.util2.StringUtils;
import java.util.Map;
import java.util.Observable;

/**
 * Cartoon reading screen. Most state is held in public fields, and the static helpers below let
 * other classes read or set that state on a given instance.
 */
public class ActivityCartoon extends BaseDownloadActivity implements SimpleCallback, CartoonSaleView.SaleCallback {

    public static boolean cartoonEnabled = true;
    public SparseArray<CartoonPaintHead> paintHeads;
    public CartoonBookController bookData; // 漫画数据
    public CartoonChapterLoader chapterLoader;
    public int bookPosition;
    public boolean isNightMode; // 夜间模式
    public boolean isFullScreen;
    public boolean drmSingleButton; // DRM 弹窗只有一个按钮
    public boolean finished;
    public boolean isPaused;
    public boolean barOpened;

    public CartoonViewPager viewPager;
    public CartoonListView listView;

    public WindowCartoonRead cartoonReadWindow; // 阅读窗口

    public ConfigChanger configChanger;

    public GuideUI guideUI; // 引导面板

    public ZyEditorView editorView;

    public boolean performAnim;

    public ReadTimeTracker readTimeTracker;

    public String bookId;

    public PendantModel.PendantInfo pendantInfo;

    public boolean buyInProgress;
    public PageAdapter listAdapter;
    public CartoonPagerAdaper pagerAdapter;
    public NightShadowFrameLayout nightShadowLayout;
    public boolean chapterLoadRequested;

    // 通知前总是先标记为已改变的 Observable。
    public class ChangeNotifier extends Observable {
        @Override
        public void notifyObservers(Object data) {
            // java.util.Observable does nothing in notifyObservers unless the changed flag is set,
            // and it clears the flag after each dispatch. So every call must set the flag again,
            // or observers are never called.
            setChanged();
            super.notifyObservers(data);
        }
    }

    public int pageIndex = -1;
    public View brightnessView;

    /**
     * 打开赠送礼物页面
     */
    private void openSendGiftPage() {
        // 防止快速多次点击
        if (Util.inQuickClick(1500L)) {
            return;
        }
        Bundle bundle = new Bundle();
        // Without book data or a book item, the gift page still opens, but with an empty bundle.
        if (bookData != null && bookData.getBookItem() != null) {
            bundle.putString("id", String.valueOf(bookData.getBookItem().mBookID));
            bundle.putInt("chapterId", bookData.chapterIndex);
            bundle.putInt("fromType", 1);
            bundle.putString("name", bookData.getBookItem().mName);
            GiftStatistics.reportGiftEntry(String.valueOf(bookData.getBookItem().mBookID), bookData.getBookItem().mName);
        }
        String sendGiftPageUrl = PageRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/SendGiftFragment";
        PageRouter.dispatchUrl(true, this, sendGiftPageUrl, bundle, 8457, true);
    }

    /**
     * Clears cached paint heads and rebinds both adapters to the current bookData, then attaches
     * each adapter to its view again. The view must be non-null whenever its adapter is.
     */
    private void resetAdapters() {
        if (paintHeads != null) paintHeads.clear();

        if (pagerAdapter != null) {
            pagerAdapter.clearData();
            pagerAdapter.setCallback(bookData);
            viewPager.setAdapter(pagerAdapter);
        }

        if (listAdapter != null) {
            listAdapter.clearData();
            listAdapter.setPageCallback(bookData);
            listView.setAdapter(listAdapter);
        }
    }

    public static void addBookmarkStatic(ActivityCartoon activity) {
        activity.addBookmark();
    }

    public static void switchPageTurnModeFor(ActivityCartoon activity, boolean listMod) {
        activity.switchPageTurnMode(listMod);
    }

    public static void relayoutStatic(ActivityCartoon activity) {
        activity.applyInfoLayout();
    }

    public static int getPageIndex(ActivityCartoon activity) {
        return activity.pageIndex;
    }

    public static NightShadowFrameLayout getNightShadowLayout(ActivityCartoon activity) {
        return activity.nightShadowLayout;
    }

    public static ConfigChanger getConfigChanger(ActivityCartoon activity) {
        return activity.configChanger;
    }

    public static boolean setBrightnessChanged(ActivityCartoon activity, boolean changed) {
        return activity.brightnessChanged = changed;
    }

    /**
     * Codes not listed here are ignored.
     */
    private void handleEvent(int what) {
        switch (what) {
            case 910022:
                scrollToCurrentPage();
                break;
            case 910023:
                initCartoonMenu();
                break;
            case 910024:
                scrollToNext();
                break;
            default:
                break;
        }
    }

    public boolean adPending;

    public static boolean setAdPending(ActivityCartoon activity, boolean show) {
        return activity.adPending = show;
    }

    // 构建悬浮广告参数。
    private Bundle buildAdBundle(PendantModel.FloatMessage info) {
        Bundle params = new Bundle();
        params.putBoolean("isCartoon", true);
        params.putBoolean("performAnim", performAnim);
        params.putString("text", info.text);
        params.putString("url", info.url);
        params.putString("type", info.type);
        params.putString("action", info.action);
        // Concatenating with "" turns adItemId into a string whatever its type.
        params.putString("adItemId", info.adItemId + "");
        params.putString("bookId", bookId);
        // bookName is added only when a book item exists, so readers of the bundle must handle its
        // absence.
        if (bookData != null && bookData.getBookItem() != null) params.putString("bookName", bookData.getBookItem().mName);
        // Colors are read from the render config at build time. A later theme change does not
        // update an already built bundle.
        RenderConfig rf = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
        params.putInt("textColor", rf.getFontColor());
        params.putInt("textBgColor", rf.getBgColor());
        return params;
    }

    public static WindowControl getControl(ActivityCartoon context) {
        return context.mControl;
    }

    private void initReadTimeTracker() {
        // The tracker is created only once. If bookData is still null, nothing is created, and a
        // later call can try again.
        if (readTimeTracker == null && bookData != null) {
            // 设置readtime
            int chapterIndex = bookData.chapterIndex;
            // The chapter index is captured at creation. Later chapter changes are not passed
            // through this constructor.
            readTimeTracker = new ReadTimeTracker(28, Util.getIntValue(bookData.getBookId()), chapterIndex, 0, 0.0F, 0.0F);
        }
    }

    public static boolean isCartoonEnabled() {
        return cartoonEnabled;
    }

    public boolean brightnessChanged = false;
    public boolean drmDialogShown = false;
    public boolean drmDialogOpened = false;

    /**
     * Portrait is fixed. Landscape uses SENSOR_LANDSCAPE only when the sensor is enabled, which
     * lets the screen flip between both landscape directions. Otherwise it stays in one landscape
     * direction. The choice is also stored per book position through CartoonHelper.
     */
    private void setScreenOrientation(boolean isScreenPortrait) {
        int orientation;
        if (isScreenPortrait) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            CartoonHelper.setPortraitMode(bookPosition, true);
        } else {
            boolean sensorOn = CartoonHelper.isSensorEnable();
            orientation = sensorOn ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            CartoonHelper.setPortraitMode(bookPosition, false);
        }

        // The global flag and layout are updated before the orientation request, so the layout
        // already matches the new mode. Any exception is ignored, and steps that ran before it
        // stay applied.
        try {
            APP.isScreenPortrait = isScreenPortrait;
            applyInfoLayout(); // 立即生效
            super.setRequestedOrientation(orientation);
        } catch (Exception ig) {
        }
    }

    public static Bitmap getPageBitmap(ActivityCartoon activity) {
        return activity.getCurrentPageBitmap();
    }

    public static WindowControl getControlForPaint(ActivityCartoon instance) {
        return instance.mControl;
    }

    public static WindowControl getControlForDrm(ActivityCartoon activityCartoon) {
        return activityCartoon.mControl;
    }

    /**
     * msg.arg1 is the chapter index, msg.arg2 is the dialog source and the "KEY_DRM_STATUS" extra
     * is the status. Messages are dropped while finishing, while a dialog is already marked shown,
     * or when they are for a chapter other than the current one.
     */
    private void handleDrmMessage(Message msg) {
        if (isFinishing()) {
            return;
        }
        // 重复无效。
        if (drmDialogShown) {
            return;
        }
        final int drmIndex = msg.arg1;
        if (bookData.chapterIndex != drmIndex) {
            return;
        }
        // The flag is set before the auto-order branch, so that path also blocks later messages.
        // Only the dialog listener clears it again.
        drmDialogShown = true;
        if (AutoOrderManager.isAutoOrderForBookId(bookData.getBookItem().mBookID)) {
            CartoonHeadManager.getInstance().pendingIds.add(drmIndex);
            loadPaint(drmIndex, 11);
            return;
        }
        String message = "";
        Object msgObj = msg.obj;
        if (msgObj != null) {
            message = msgObj.toString();
        }
        if (StringUtils.isNullString(message)) {
            message = getString(R.string.tip_openbook_fail_drm_usr_invalid);
        }
        final int dialogFrom = msg.arg2;

        // With no data bundle, the status is 0 and the dialog keeps its default cancel and
        // positive buttons.
        int drmStatus = msg.getData() == null ? 0 : msg.getData().getInt("KEY_DRM_STATUS");
        // This is a final copy so the anonymous listener can read the status when a button is
        // clicked.
        final int listenerDrmStatus = drmStatus;
        getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object msg) {
                // Every button event first delays the page loader by 5000 ms, before any branch
                // runs.
                getPageLoader(ActivityCartoon.this).delay(5000L);
                // Events 1 and 12 only clear the shown flag. They do not queue or reload the
                // chapter.
                if (event == 1 || event == 12) {
                    setDrmDialogShown(ActivityCartoon.this, false);
                } else if (event == 13) {
                    Map<String, String> data = new ArrayMap<>();
                    data.put("page_type", "reading");
                    data.put("page_key", getBookInfo(ActivityCartoon.this).getBookId());
                    data.put("cli_res_type", "buy_vip");
                    data.put("cli_res_name", "drm弹窗");
                    BEvent.clickEvent(data, true, null);
                    setFloatReady(ActivityCartoon.this, true);
                    // Status 4 opens the SVIP URL tagged "pk=svip". Every other status opens the
                    // VIP URL tagged "pk=CLI_my_vip".
                    String url = (listenerDrmStatus == 4)
                            ? URL.appendURLParamNoSign(MineUrls.SVIP_URL)
                            : URL.appendURLParamNoSign(MineUrls.VIP_URL);
                    if (4 == listenerDrmStatus) {
                        url = Util.pinUrlParam(url, "pk=svip&pca=reading");
                    } else {
                        url = Util.pinUrlParam(url, "pk=CLI_my_vip&pca=reading");
                    }

                    OnlineNavigator.openWebPage(ActivityCartoon.this, url, false, false);

                } else {
                    // Event 11 reads isDrmSingleButton at click time. It sees the value set below
                    // for this dialog, because that value is assigned before showDialog.
                    boolean isBuyChapter = event == 11; // 点击购买
                    if (isBuyChapter && !isDrmSingleButton(ActivityCartoon.this)) {
                        Map<String, String> data = new ArrayMap<>();
                        data.put("page_type", "reading");
                        data.put("page_key", getBookInfo(ActivityCartoon.this).getBookId());
                        data.put("cli_res_type", "buy");
                        data.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(data, true, null);
                        CartoonHeadManager.getInstance().pendingIds.add(drmIndex);
                        // This two-button buy path queues and reloads the chapter but leaves
                        // drmDialogShown as it is.
                        loadChapter(ActivityCartoon.this, drmIndex, 11);
                    } else {
                        if (isBuyChapter && isDrmSingleButton(ActivityCartoon.this)) {
                            Map<String, String> data = new ArrayMap<>();
                            data.put("page_type", "reading");
                            data.put("page_key", getBookInfo(ActivityCartoon.this).getBookId());
                            if (getBookInfo(ActivityCartoon.this).getBookItem() != null && !StringUtils.isNullString(getBookInfo(ActivityCartoon.this).getBookItem().mName)) {
                                data.put("page_name", getBookInfo(ActivityCartoon.this).getBookItem().mName);
                            }
                            data.put("cli_res_type", "know");
                            data.put("cli_res_id", String.valueOf(dialogFrom));
                            data.put("cli_res_name", "drm弹窗");
                            BEvent.clickEvent(data, true, null);
                        } else {
                            Map<String, String> data = new ArrayMap<>();
                            data.put("page_type", "reading");
                            data.put("page_key", getBookInfo(ActivityCartoon.this).getBookId());
                            data.put("cli_res_type", "cancel");
                            data.put("cli_res_name", "drm弹窗");
                            BEvent.clickEvent(data, true, null);
                        }
                        // Every remaining event, including event 11 in single-button mode, clears
                        // the flag and then queues and reloads the chapter.
                        setDrmDialogShown(ActivityCartoon.this, false);
                        CartoonHeadManager.getInstance().pendingIds.add(drmIndex);
                        loadChapter(ActivityCartoon.this, drmIndex, 11);
                    }
                }
            }
        });

        String leftBtn = getString(R.string.btn_cancel);
        String rightBtn = getString(R.string.drm_error_dialog_positive);
        String centerBtn = "";
        // Reset on every dialog so a single-button state from an earlier status does not carry
        // over.
        drmSingleButton = false;
        if (1 == drmStatus) {
            centerBtn = getString(R.string.drm_error_dialog_neutral);
        } else if (4 == drmStatus) {
            centerBtn = getString(R.string.drm_error_dialog_neutral1);
        } else if (3 == drmStatus) {
            // Status 3 shows only the right button with single-button text. Left and center are
            // emptied, and the click listener treats event 11 as "know" instead of buy.
            rightBtn = getString(R.string.drm_error_dialog_single_btn);
            drmSingleButton = true;
            leftBtn = "";
            centerBtn = "";
        }
        Map<String, String> data = new ArrayMap<>();
        data.put("page_type", "reading");
        data.put("page_key", String.valueOf(bookData.getBookId()));
        if (bookData.getBookItem() != null && !StringUtils.isNullString(bookData.getBookItem().mName)) {
            data.put("page_name", String.valueOf(bookData.getBookItem().mName));
        }
        data.put("cli_res_type", "expose");
        data.put("cli_res_name", "drm弹窗");
        BEvent.showEvent(data, true, null);
        // This is marked before showDialog is called, so it is already true while the dialog is
        // being created.
        drmDialogOpened = true;
        getAlertDialogController().showDialog(ActivityCartoon.this, message, getString(R.string.ask_tital), leftBtn, centerBtn, rightBtn, true, false);
    }

    private void toggleNightMode() {
        // The field is flipped first so the config, menu, animation and brightness calls all
        // receive the new value.
        isNightMode = !isNightMode;
        configChanger.enableNightMode(isNightMode, false);

        if (cartoonReadWindow != null)
            cartoonReadWindow.refreshWhenNightChanged(); // 重绘界面

        TaskMgr.getInstance().addFeatureTask(9);
        // Unlike cartoonReadWindow, nightShadowLayout is used without a null check here.
        nightShadowLayout.startNightAnim(isNightMode);
        if (cartoonReadWindow != null) cartoonReadWindow.setNightCheck(isNightMode);// 刷新菜单
        setBrightnessToConfig();

        Map<String, String> data = new ArrayMap<>();
        data.put("bar", "mutil");
        data.put("page_type", "reading");
        data.put("cli_res_type", "switch_day_and_night");
        // The mode is read from ConfigMgr after enableNightMode, so it reports the state just
        // applied.
        data.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
        data.put("book_type", "cartoon");
        BEvent.clickEvent(data, true, null);

    }

    public static WindowControl getControlForRotation(ActivityCartoon instance) {
        return instance.mControl;
    }

    public Display display;

    /**
     * 获取显示方向
     */
    private int getDisplayRotation() {
        // The display is looked up once and cached. The method returns -1 only when no display is
        // available. Otherwise it returns a Surface rotation value from 0 to 3.
        if (display == null) {
            display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        }
        if (display != null) {
            return display.getRotation();
        }
        return -1;
    }
}
