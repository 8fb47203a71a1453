package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.Relation;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.player.entry.BookOpener;
import zalverel.tts.TtsBridge;
import app.chm.reader.BaseBookReader;
import zalverel.idea2.IdeaItem;
import app.magazine.PageAdListener;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter>
        implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

    public boolean canOpenBook = true;
    public Activity_BookBrowser_TXT activity;
    public BaseBookReader bookController;
    public ViewGroup contentContainer;
    public LayoutCore layoutCore;
    public TWSManager twsController;
    public TtsBridge ttsBridge;
    public float fontScale;
    public int[] baseMargins = {0, 0, 0, 0};
    public MotionEvent lastMotionEvent2 = null;
    public boolean isExitPending;
    public boolean isTapConsumed;
    public GuideUI guideUI;
    public Relation relation;
    public boolean hasTtsRelation;


    public boolean isAdHidden;
    public boolean chapterAdsShown = false;
    public boolean hasMoved;
    public float mScrollOffset;

    public int touchSlop;
    public boolean needsReload;

    public interface FootRetryCallback {
        void onRefresh();

        void onListReady(ListView listView, ArrayList<IdeaItem> ideaItemList);
    }

    public class ExitCancelListener implements APP.OnDialogCancelListener {
        @Override
        public void onCancel(Object exitParam) {
            // Turn mode 2 is applied before the activity finishes.
            forApplyTurnMode(BookBrowserFragment.this, 2);
            getActivity().finish();
        }
    }

    public void showPushPermissionDialog() {
        AlertDialogController xIAlertDialog = new AlertDialogController();
        String noteDesc = getString(R.string.warn_push_permission);
        xIAlertDialog.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                // The dialog reports 12 for cancel, which is only logged, and 11 for confirm,
                // which opens settings with request code 36866. Any other value does nothing.
                if (what == 12) {
                    if (bookController != null && bookController.getBookItem() != null) {
                        ArrayMap<String, String> paramsMap = new ArrayMap<String, String>();
                        paramsMap.put("page_type", "reading");
                        paramsMap.put("page_name", bookController.getBookItem().mName);
                        paramsMap.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
                        paramsMap.put("cli_res_type", "cancel");
                        paramsMap.put("block_type", "window");
                        paramsMap.put("block_name", "禁用提示弹窗");
                        paramsMap.put("block_id", "");
                        paramsMap.put("block_pos", "");
                        PluginRely.clickEvent(paramsMap, true, null);
                    }
                } else {
                    if (getActivity() == null)
                        return;
                    boolean isConfirm = what == 11;
                    if (isConfirm) {
                        Intent intent = new Intent(getActivity(), ActivityMySetting.class);
                        getActivity().startActivityForResult(intent, 36866);
                        PluginRely.overridePendingTransition();
                        if (bookController != null && bookController.getBookItem() != null) {
                            ArrayMap<String, String> paramsMap = new ArrayMap<String, String>();
                            paramsMap.put("page_type", "reading");
                            paramsMap.put("page_name", bookController.getBookItem().mName);
                            paramsMap.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
                            paramsMap.put("cli_res_type", "set");
                            paramsMap.put("block_type", "window");
                            paramsMap.put("block_name", "禁用提示弹窗");
                            paramsMap.put("block_id", "");
                            paramsMap.put("block_pos", "");
                            PluginRely.clickEvent(paramsMap, true, null);
                        }
                    }
                }
            }
        });
        // The exposure event is sent after the dialog is shown, and only when a book item exists.
        xIAlertDialog.showDialog(getActivity(), noteDesc, "", getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);
        if (bookController != null && bookController.getBookItem() != null) {
            ArrayMap<String, String> paramsMap = new ArrayMap<String, String>();
            paramsMap.put("page_type", "reading");
            paramsMap.put("page_name", bookController.getBookItem().mName);
            paramsMap.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
            paramsMap.put("cli_res_type", "expose");
            paramsMap.put("block_type", "window");
            paramsMap.put("block_name", "禁用提示弹窗");
            paramsMap.put("block_id", "");
            paramsMap.put("block_pos", "");
            PluginRely.showEvent(paramsMap, true, null);
        }
    }

    public void startTwsPlayback(int chapterIndex, int startPosition) {
        // In language mode 1, TWS playback never starts; the method shows a toast and returns. A
        // pending auto-play flag is only cleared. Otherwise an existing or newly opened relation
        // stops TTS and closes window 900000004.
        if (layoutCore.getLanguageMode() == 1) { // 繁体
            if (twsController != null) {
                if (twsController.needAutoPlay) {
                    twsController.needAutoPlay = false;
                } else if (hasTtsRelation || BookOpener.getInstance().openRelation(relation, 1, layoutCore.getPageMaxChapterIndex() + 1)) {
                    clearBookRelations(3);
                    ttsBridge.stopTtsWithReason(BID.TTSStopBy.notRecord, true);
                    if (mControl.isShowing(900000004)) {
                        mControl.dissmiss(900000004);
                    }
                }
            }
            // The toast text depends on whether a TTS relation is present.
            APP.showToast(getString(hasTtsRelation ? R.string.tws_not_support_fanti_AI : R.string.tws_not_support_fanti));
            return;
        }
        String bookIdStringValue = twsController.getBookIdStringValue();
        // An empty id or "0" is treated as unset and replaced before playback.
        if (TextUtils.isEmpty(bookIdStringValue) || TextUtils.equals("0", bookIdStringValue)) {
            twsController.updateBookId(getBookId4());
        }
        // The pause reason is set before starting so the controller sees it at start.
        twsController.setPauseReason(1);
        twsController.startTwsPlayback(chapterIndex, startPosition);
    }

    public boolean isBookFree() {
        // This is false unless both the presenter and its record exist. Either a free book or a
        // time-limited free one counts.
        return mPresenter != null && mPresenter.freeBookRecord != null
                && (mPresenter.freeBookRecord.isFreeBook() || mPresenter.freeBookRecord.isTimeFree());
    }

    public void showAutoScrollTipIfNeeded() {
        // Integer.parseInt throws NumberFormatException if Device.APP_UPDATE_VERSION is not a
        // plain integer.
        int appUpdateVersion = Integer.parseInt(Device.APP_UPDATE_VERSION);
        // The counter defaults to the current version, so with no stored value the tip shows three
        // times per version. For version 100 the stored value goes 100, 101, 102 with a toast each
        // time, reaches 103, and the check then fails.
        int savedVersion = SPHelperTemp.getInstance().getInt("AutoScrollNum", appUpdateVersion);
        if (savedVersion >= appUpdateVersion && savedVersion < appUpdateVersion + 3) {
            SPHelperTemp.getInstance().setInt("AutoScrollNum", savedVersion + 1);
            APP.showToast(R.string.tip_auto_scroll);
        }
    }

    public boolean isAtBookStart() {
        // All three must hold; a first chapter that still has a previous page is not the start.
        return layoutCore.getChapIndexCur() <= 0
                && layoutCore.getPageIndexCur() <= 0
                && !layoutCore.hasPrevPage();
    }
    
    public boolean isTtsPlaying() {
        // Only the Play status counts, so a paused player returns false.
        return ttsBridge != null && ttsBridge.getStatus() == TTSStatus.Play;
    }

    /**
     * This stores the caller's array itself. Later changes made through that array show up in
     * baseMargins.
     */
    public void setScreenPadding(final int[] margins) {
        baseMargins = margins;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.restScreenOn();
        }

        // 沉浸模式下按返回键关闭窗
        if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(900000000) && isImmersiveMode()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                mControl.dissmiss(900000000);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 100);
                return true;
            }
        }

        // While the guide is showing, back only dismisses it. Volume keys are swallowed when a TTS
        // player exists, and every other key is consumed too, so nothing reaches mControl.
        if (guideUI != null && guideUI.isShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                guideUI.dismiss();
                return true;
            }

            if (ttsBridge.hasPlayer()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                    return true;
                }
            }

            if (guideUI != null && guideUI.isShowing()) {
                return true;
            }
        }


        if (mControl.dispathKey(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isExitPending = true;
                fontScale = event.getY();
                mScrollOffset = event.getX();
                activity.restScreenOn();
                hasMoved = false;
                isTapConsumed = false;
                scheduleLongPress();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - mScrollOffset;
                float deltaY = event.getY() - fontScale;
                // Movement is measured as straight-line distance from the down point. For example,
                // deltaX 3 and deltaY 4 give 5, which still counts as a tap when touchSlop is
                // larger than 5.
                if (Math.sqrt(deltaX * deltaX + deltaY * deltaY) > touchSlop) {
                    cancelReopen();
                    hasMoved = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                isExitPending = false;
                resumePendingAction();
                cancelReopen();
                break;
            case MotionEvent.ACTION_UP:
                isExitPending = false;
                resumePendingAction();
                cancelReopen();
                // The screen is split into thirds by width. On a 1080-pixel display the middle
                // band is 360 to 720.
                float width = PluginRely.getDisplayWidth() * 1.0f / 3;
                float upX = event.getX();
                // a tap in the middle third that did not move
                boolean isTap = upX >= width && upX <= width * 2 && !hasMoved;
                // Audio is checked only for touches that were neither consumed, nor a still tap in
                // the middle band, nor made while a menu is open.
                if (!isTapConsumed && !isTap && (mControl == null || !mControl.hasShowMenu())) {
                    postCheckShowAudio();
                }
                if (mControl == null || !mControl.hasShowWindow()) {
                    sendDelayedRefresh();
                }
                break;
            default:
                break;
        }
        // This runs after the switch, so a pending 8000 message is dropped and the highlight
        // cleared on every up event.
        if (event.getAction() == MotionEvent.ACTION_UP && getHandler() != null && getHandler().hasMessages(8000)) {
            getHandler().removeMessages(8000);
            clearHighLight();
        }
        return super.dispatchTouchEvent(event);
    }


    public void showIdeaList(final ListView listView, final TextView titleView, final boolean enabled, final int stage, int parentSequence, int position, String chapterUUID, boolean needScroll, final View footerView) {
        // The flag is set before the list starts loading.
        chapterAdsShown = true;

        IdeaListLoader loader = new IdeaListLoader(listView, titleView, getResources(), footerView, enabled);
        addHighlightOrNote(enabled, stage, parentSequence, position, chapterUUID, loader);
        loader.setCallback(new FootRetryCallback() {
            @Override
            public void onRefresh() {
                getAndDecrementPageOpenCount(BookBrowserFragment.this);
                // On retry the loading image returns and the failure text is hidden. INVISIBLE
                // keeps its space, so the footer height stays the same.
                footerView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.idea_list_view_foot_fail_txt).setVisibility(View.INVISIBLE);
                // The retry reloads with exactly the parameters of the first request.
                delegateLayoutUpdate(BookBrowserFragment.this, enabled, stage, parentSequence, position, chapterUUID, loader);
            }

            @Override
            public void onListReady(ListView listView, ArrayList<IdeaItem> ideaItemList) {
                forUpdateListScroll(BookBrowserFragment.this, listView, needScroll);
            }

        });
    }

    public boolean isPatchPage() {
        // This returns false before layoutCore is set.
        return layoutCore != null && layoutCore.isPatchPageCur();
    }
}
