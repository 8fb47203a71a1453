/*
 * Tracks and shows the pay, retry, back-to-audio, relation-error and to-audio dialogs of the
 * listen-and-read flow, with the open one recorded in dialogState. Each show method works only on
 * an ActivityBase. When the activity has an alert dialog controller, it first hides the progress
 * indicators. It then opens the dialog through APP.showDialogCompat, tagged with its STATE_*
 * constant, and installs a dismiss listener that resets dialogState to -1 for that tag. Button
 * callbacks check the same tag, then drive the TWSManager reached through a weak reference and log
 * click events. The query methods read dialogState, and dismissDialog clears it.
 */
package app.tts;

import android.content.Context;
import android.content.DialogInterface;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 *  听读一体相关弹窗状态管理控制器
 */
public class TwsDialogController {
    // 听读一体相关弹窗状态：
    // 有声付费弹窗
    public static final int STATE_LISTEN = 1;
    // 电子书付费跳转有声弹窗
    public static final int STATE_BOOK = 2;
    // 自动转有声弹窗
    public static final int STATE_TO_AUDIO = 3;
    // 电子书付费弹窗
    public static final int STATE_BOOK_FEE = 4;
    // 重试弹窗
    public static final int STATE_RETRY = 5;
    // 返回有声弹窗
    public static final int STATE_BACK_TO_AUDIO = 6;
    // 关联错误弹窗
    public static final int STATE_RELATION_ERROR = 7;

    /**
     * Held weakly so this controller does not keep the manager reachable; every use re-checks
     * get() for null, and a cleared reference turns the manager calls into no-ops.
     */
    public WeakReference<TWSManager> managerRef;

    /**
     * Holds the STATE_* tag of the dialog last shown, or -1 after a matching dismissal; as an int
     * field it starts at 0, so "no dialog" can be 0 or -1 and callers test for a positive value.
     */
    public int dialogState;

    /**
     * Only the reference is stored; no dialog state is set here, so dialogState keeps its default
     * of 0 until a show method runs.
     */
    public TwsDialogController(TWSManager manager) {
        this.managerRef = new WeakReference<TWSManager>(manager);
    }

    /**
     * Uses the passed manager when it is non-null and otherwise falls back to the weak reference;
     * if that is cleared as well, nothing happens. The cancel branch of showBookFeeDialog passes
     * null to use this fallback.
     */
    private void updatePlayState(TWSManager manager, boolean isPlaying) {
        if(manager != null) {
            manager.setPlaying(isPlaying);
        } else if(managerRef != null && managerRef.get() != null) {
            managerRef.get().setPlaying(isPlaying);
        }
    }

    /**
     * Builds an exposure event with fixed page fields and a single ext entry, pay_type. The show
     * methods pass "both", "bk_fee", "listen" or "bk" so the logs can tell which dialog appeared.
     */
    private void reportExposeEvent(String pay_type) {
        EventMapData map = new EventMapData();
        map.page_type = "window";
        map.page_name = "听读一体付费弹窗";
        map.cli_res_type = "expose";
        Map<String, String> extMap = new HashMap<>();
        extMap.put("pay_type", pay_type);
        map.ext = extMap;
        Util.showEvent(map);
    }

    /**
     * Uses the same page fields as the exposure event but sends through Util.clickEvent, with the
     * button type and name supplied by each dialog's callback.
     */
    private void sendClickEvent(String cli_res_type, String cli_res_name, String pay_type) {
        EventMapData map = new EventMapData();
        map.page_type = "window";
        map.page_name = "听读一体付费弹窗";
        map.cli_res_type = cli_res_type;
        map.cli_res_name = cli_res_name;
        Map<String, String> extMap = new HashMap<>();
        extMap.put("pay_type", pay_type);
        map.ext = extMap;
        Util.clickEvent(map);
    }

    /**
     * messageResId is a string resource chosen by the caller. A context that is not an
     * ActivityBase shows nothing and leaves dialogState unchanged.
     */
    public void showRelationErrorDialog(Context context, int messageResId) {
        if (context instanceof ActivityBase) {
            ActivityBase activity = (ActivityBase) context;
            // Progress is hidden only when the activity has an alert dialog controller; without
            // one, the dialog is still requested and the spinner may stay up.
            if (activity.getAlertDialogController() != null) {
                activity.hideProgressDialog();
                if (managerRef != null && managerRef.get() != null) {
                    managerRef.get().hideProgress();
                }
            }

            String message = context.getResources().getString(messageResId);

            APP.showDialogCompat(activity,
                    context.getResources().getString(R.string.ask_tital),
                    message,
                    R.array.alert_btn_tws_relation_error,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int position, Object object) {
                            // The tag object is compared against STATE_RELATION_ERROR, the same
                            // value passed as the last argument below, so a callback carrying any
                            // other tag is ignored.
                            if (object instanceof Integer
                                    && (int) object == TwsDialogController.this.STATE_RELATION_ERROR) {
                                // Only position 11 switches the manager to machine playback; every
                                // other position takes no manager action here.
                                if (11 == position) {
                                    if (managerRef != null && managerRef.get() != null) {
                                        managerRef.get().switchToMachine();
                                    }
                                }
                            }
                        }},
                    STATE_RELATION_ERROR
            );

            ((ActivityBase) context).getAlertDialogController().setDismissListener(new IDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog, Object obj) {
                    // The state resets only when the dismissed dialog's tag matches, so a
                    // dismissal reported with another dialog's tag leaves dialogState alone.
                    if (obj instanceof Integer) {
                        if ((int) obj == TwsDialogController.this.STATE_RELATION_ERROR) {
                            dialogState = -1;
                        }
                    }
                }
            });
            // The state is recorded after the dialog and listener are set up, so while
            // showDialogCompat runs, dialogState still holds the previous dialog's tag.
            dialogState = TwsDialogController.this.STATE_RELATION_ERROR;
        }
    }

    /**
     * Shows a fixed back-to-audio message; position 11 calls backToAudio on the manager, and no
     * analytics events are logged for this dialog.
     */
    public void showBackToAudioDialog(Context context) {
        if (context instanceof ActivityBase) {
            ActivityBase activity = (ActivityBase) context;
            if (activity.getAlertDialogController() != null) {
                activity.hideProgressDialog();
                if (managerRef != null && managerRef.get() != null) {
                    managerRef.get().hideProgress();
                }
            }

            String message = context.getResources().getString(R.string.tws_back_to_audio);

            APP.showDialogCompat(activity,
                    context.getResources().getString(R.string.ask_tital),
                    message,
                    R.array.alert_btn_tws_back_to_audio,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int position, Object object) {
                            if (object instanceof Integer
                                    && (int) object == TwsDialogController.this.STATE_BACK_TO_AUDIO) {
                                // Other positions only close the dialog; the reset to -1 comes
                                // from the dismiss listener, not from here.
                                if (11 == position) {
                                    if (managerRef != null && managerRef.get() != null) {
                                        managerRef.get().backToAudio();
                                    }
                                }
                            }
                        }},
                    STATE_BACK_TO_AUDIO
            );

            ((ActivityBase) context).getAlertDialogController().setDismissListener(new IDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog, Object obj) {
                    if (obj instanceof Integer) {
                        if ((int) obj == TwsDialogController.this.STATE_BACK_TO_AUDIO) {
                            dialogState = -1;
                        }
                    }
                }
            });
            dialogState = TwsDialogController.this.STATE_BACK_TO_AUDIO;
        }
    }

    /**
     * Groups the two audio-related states: a dialogState of 1 or 3 gives true, while 2, 4 or -1
     * give false.
     */
    public boolean isListenOrToAudioState() {
        return dialogState == STATE_LISTEN || dialogState == STATE_TO_AUDIO;

    }

    public int getDialogState() {
        return dialogState;
    }

    public boolean isBookState() {
        return dialogState == STATE_BOOK;
    }

    /**
     * Closes through dismissDialogWithoutNegativeCk and clears the state at once rather than
     * waiting for the dismiss listener; a non-ActivityBase context leaves both untouched.
     */
    public void dismissDialog(Context context) {
        if (context instanceof ActivityBase) {
            ((ActivityBase) context).dismissDialogWithoutNegativeCk();
            dialogState = -1;
        }
    }

    /**
     * Both the recorded state and the activity must agree. For example, -1 returns false without
     * asking the activity, and 4 with the activity reporting no dialog also returns false.
     */
    public boolean isDialogShowing(Context context) {
        if(dialogState <= 0) {
            return false;
        }
        if (context instanceof ActivityBase
                && ((ActivityBase) context).isShowDialog()
                && dialogState > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void showToAudioDialog(Context context) {
        if (context instanceof ActivityBase) {
            ActivityBase activity = (ActivityBase) context;
            if (activity.getAlertDialogController() != null) {
                // Skips a second copy when this same dialog is already up. Any other showing
                // dialog is replaced, because the checks below only hide progress.
                if (activity.getAlertDialogController().isShowing()
                        && dialogState == STATE_TO_AUDIO) {
                    return;
                }
                activity.hideProgressDialog();
                if (managerRef != null && managerRef.get() != null) {
                    managerRef.get().hideProgress();
                }
            }

            // The null title gives this prompt only a message, unlike the pay dialogs, which use
            // ask_tital.
            APP.showDialogCompat(activity,
                    null,
                    context.getResources().getString(
                            R.string.tws_audio_need_fee_auto),
                    R.array.alert_btn_tws_to_audio,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int position, Object object) {
                            if (object instanceof Integer
                                    && (int) object == TwsDialogController.this.STATE_TO_AUDIO) {
                                // For any position with the matching tag, TWS is stopped unless
                                // the manager is in reading mode; position 11 then also opens the
                                // player.
                                if (managerRef != null && managerRef.get() != null) {
                                    if(!managerRef.get().isReadingMode()) {
                                        managerRef.get().stopTwsWithMessage(null);
                                    }
                                    if (11 == position) {
                                        managerRef.get().openClubPlayer();
                                        sendClickEvent("to_listen", "到有声", "both");
                                    }
                                }
                            }
                        }},
                    STATE_TO_AUDIO
            );

            ((ActivityBase) context).getAlertDialogController().setDismissListener(new IDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog, Object obj) {
                    if (obj instanceof Integer) {
                        // The cancel click is logged from the dismiss listener, not from a button,
                        // so it is sent on every dismissal reported with this tag.
                        if ((int) obj == STATE_TO_AUDIO) {
                            dialogState = -1;
                            sendClickEvent("cancel", "取消", "both");
                        }
                    }
                }
            });
            dialogState = TwsDialogController.this.STATE_TO_AUDIO;
            // The exposure event is logged only after the state is set, once per show that passes
            // the duplicate guard.
            reportExposeEvent("both");
        }
    }

    /**
     * readChapterAndPlay is run only on position 11, and only when it and the manager are both
     * non-null.
     */
    public void showRetryDialog(Context context, String str,
                                Runnable readChapterAndPlay) {
        if (context instanceof ActivityBase) {
            ActivityBase activity = (ActivityBase) context;
            if (activity.getAlertDialogController() != null) {
                activity.hideProgressDialog();
                if (managerRef != null && managerRef.get() != null) {
                    managerRef.get().hideProgress();
                }
            }

            String message = context.getResources().getString(R.string.tws_retry);

            APP.showDialogCompat(activity,
                    context.getResources().getString(R.string.ask_tital),
                    message,
                    R.array.alert_btn_tws_retry,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int position, Object object) {
                            if (object instanceof Integer
                                    && (int) object == STATE_RETRY) {
                                if (11 == position) {
                                    if (managerRef != null && managerRef.get() != null
                                            && readChapterAndPlay != null) {
                                        // Playing is marked true before the runnable runs, so code
                                        // inside it already sees the manager in the playing state.
                                        updatePlayState(managerRef.get(), true);
                                        readChapterAndPlay.run();
                                    }
                                } else if ((12 == position || 1 == position)
                                        && managerRef != null && managerRef.get() != null) {
                                    managerRef.get().stopTwsWithMessage(null);
                                    updatePlayState(managerRef.get(), false);
                                }
                            }
                        }},
                    STATE_RETRY
            );

            ((ActivityBase) context).getAlertDialogController().setDismissListener(new IDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog, Object obj) {
                    if (obj instanceof Integer) {
                        if ((int) obj == STATE_RETRY) {
                            dialogState = -1;
                        }
                    }
                }
            });
            dialogState = TwsDialogController.this.STATE_RETRY;
        }
    }

    /**
     * chapterIndex is captured by the callback and handed to retryBuyChapter, so it must name the
     * chapter that triggered the fee prompt.
     */
    public void showBookFeeDialog(Context context, final int chapterIndex) {
        if (context instanceof ActivityBase) {
            ActivityBase activity = (ActivityBase) context;
            if (activity.getAlertDialogController() != null) {
                // The same duplicate guard as the other fee dialogs: returns only when the
                // controller is showing and the recorded state is STATE_BOOK_FEE.
                if (activity.getAlertDialogController().isShowing()
                        && dialogState == STATE_BOOK_FEE) {
                    return;
                }
                activity.hideProgressDialog();
                if (managerRef != null && managerRef.get() != null) {
                    managerRef.get().hideProgress();
                }
            }
            String message = context.getResources().getString(R.string.tws_book_need_fee_start);

            APP.showDialogCompat(activity,
                    context.getResources().getString(R.string.ask_tital),
                    message,
                    R.array.alert_btn_tws_book_need_fee,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int position, Object object) {
                            if (object instanceof Integer
                                    && (int) object == STATE_BOOK_FEE) {
                                // Position 11 retries the purchase and marks playing; 13 opens the
                                // player and marks stopped. The else branch covers all remaining
                                // positions, including 12 and 1.
                                if (11 == position) {
                                    if (managerRef != null && managerRef.get() != null) {
                                        managerRef.get().retryBuyChapter(chapterIndex);
                                        updatePlayState(managerRef.get(), true);
                                        sendClickEvent("buy_bk", "购买电子书", "bk_fee");
                                    }
                                } else if (13 == position) {
                                    if (managerRef != null && managerRef.get() != null) {
                                        managerRef.get().openClubPlayer();
                                        updatePlayState(managerRef.get(), false);
                                        sendClickEvent("to_listen", "到有声", "bk_fee");
                                    }
                                } else { // 取消
                                    // Passing null makes updatePlayState use the weak reference,
                                    // and the cancel click is logged even when the manager is
                                    // gone.
                                    updatePlayState(null, false);
                                    sendClickEvent("cancel", "退出", "bk_fee");
                                }
                            }
                        }},
                    STATE_BOOK_FEE
            );

            ((ActivityBase) context).getAlertDialogController().setDismissListener(new IDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog, Object obj) {
                    if (obj instanceof Integer) {
                        if ((int) obj == STATE_BOOK_FEE) {
                            dialogState = -1;
                        }
                    }
                }
            });
            dialogState = TwsDialogController.this.STATE_BOOK_FEE;
            // Marks this exposure as "bk_fee", separating it from the listen and to-audio fee
            // prompts.
            reportExposeEvent("bk_fee");
        }
    }

    public void showListenFeeDialog(Context context) {
        if (context instanceof ActivityBase) {
            ActivityBase activity = (ActivityBase) context;
            if (activity.getAlertDialogController() != null) {
                // Returns early only for a listen-fee dialog already open; any other dialog is
                // overwritten by this one.
                if (activity.getAlertDialogController().isShowing()
                        && dialogState == STATE_LISTEN) {
                    return;
                }
                activity.hideProgressDialog();
                if (managerRef != null && managerRef.get() != null) {
                    managerRef.get().hideProgress();
                }
            }
            String message = context.getResources().getString(R.string.tws_audio_need_fee);

            APP.showDialogCompat(activity,
                    context.getResources().getString(R.string.ask_tital),
                    message,
                    R.array.alert_btn_tws_audio_need_fee,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int position, Object object) {
                            if (object instanceof Integer
                                    && (int) object == STATE_LISTEN) {
                                // The click events sit outside the manager null checks, so they
                                // are logged even when the manager has been collected; positions
                                // outside 11, 13, 12 and 1 do nothing.
                                if (11 == position) {
                                    if (managerRef != null && managerRef.get() != null) {
                                        managerRef.get().retryOrder();
                                        updatePlayState(managerRef.get(), true);
                                    }
                                    sendClickEvent("buy_listen", "购买有声", "listen");
                                } else if (13 == position) {
                                    if (managerRef != null && managerRef.get() != null) {
                                        // Position 13 switches to machine playback and marks it
                                        // not playing, leaving the paid audio unbought.
                                        managerRef.get().switchToMachine();
                                        updatePlayState(managerRef.get(), false);
                                    }
                                    sendClickEvent("to_machine", "切换到机器", "listen");
                                } else if (12 == position
                                        || 1 == position) {
                                    if (managerRef != null && managerRef.get() != null) {
                                        managerRef.get().stopTwsWithMessage(null);
                                        updatePlayState(managerRef.get(), false);
                                    }
                                    sendClickEvent("cancel", "退出", "listen");
                                }
                            }
                        }},
                    STATE_LISTEN
            );

            ((ActivityBase) context).getAlertDialogController().setDismissListener(new IDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog, Object obj) {
                    if (obj instanceof Integer) {
                        if ((int) obj == STATE_LISTEN) {
                            dialogState = -1;
                        }
                    }
                }
            });
            dialogState = TwsDialogController.this.STATE_LISTEN;
            reportExposeEvent("listen");
        }
    }

    public void showBookToAudioDialog(Context context) {
        // Checked before the context, so while the auto to-audio dialog is recorded as open, this
        // book prompt is never shown, even if that dialog is no longer on screen.
        if (dialogState == STATE_TO_AUDIO) {
            return;
        }
        if (context instanceof ActivityBase) {
            ActivityBase activity = (ActivityBase) context;
            if (activity.getAlertDialogController() != null) {
                // A book-to-audio dialog already showing is not stacked again; a different
                // recorded state lets this one replace it.
                if (activity.getAlertDialogController().isShowing()
                        && dialogState == STATE_BOOK) {
                    return;
                }
                activity.hideProgressDialog();
                if (managerRef != null && managerRef.get() != null) {
                    managerRef.get().hideProgress();
                }
            }
            String message = context.getResources().getString(R.string.tws_book_need_fee_jump_to_audio);

            // It shares the to-audio button array and null title with showToAudioDialog, but
            // carries a different message and tag.
            APP.showDialogCompat(activity,
                    null,
                    message,
                    R.array.alert_btn_tws_to_audio,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int position, Object object) {
                            if (object instanceof Integer
                                    && (int) object == STATE_BOOK) {
                                // Unlike the other dialogs, the state is cleared inside the button
                                // callback itself, so any position returns dialogState to -1
                                // whether or not a dismissal follows.
                                dialogState = -1;
                                // TWS is stopped for every position unless the manager is in
                                // reading mode, before the per-position branches run.
                                if (managerRef != null && managerRef.get() != null
                                        && !managerRef.get().isReadingMode()) {
                                    managerRef.get().stopTwsWithMessage(null);
                                }
                                if (11 == position) {
                                    if (managerRef != null && managerRef.get() != null) {
                                        managerRef.get().openClubPlayer();
                                    }
                                    sendClickEvent("to_listen", "到有声", "bk");
                                } else if (12 == position
                                        || 1 == position) {
                                    // Positions 12 and 1 are logged as cancel; any other position
                                    // except 11 logs nothing.
                                    sendClickEvent("cancel", "取消", "bk");
                                }
                            }
                        }},
                    STATE_BOOK
            );

            ((ActivityBase) context).getAlertDialogController().setDismissListener(new IDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog, Object obj) {
                    if (obj instanceof Integer) {
                        if ((int) obj == STATE_BOOK) {
                            dialogState = -1;
                        }
                    }
                }
            });
            // The state is set to STATE_BOOK only after the listener is installed, so isBookState
            // becomes true from here until a matching dismissal or button press.
            dialogState = TwsDialogController.this.STATE_BOOK;
            reportExposeEvent("bk");
        }
    }
}
