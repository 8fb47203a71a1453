/*
 * Shows a full-width, full-height dialog anchored to the bottom of the screen, where the user
 * writes a note about some text and picks whether only they can see it. Callers build a Bundle
 * with createArguments or createHintArguments, may add book details with putBookInfo, and pass it
 * to the constructor. The constructor inflates and binds the views; onCreate then reads the bundle
 * to fill in the summary, hint, existing text and visibility state. The editor's send action leads
 * to submit2, which hands over private notes at once and sends public ones through LoginHelper
 * first. submitContent dismisses the dialog and passes the trimmed text, the summary and the final
 * visibility flag to the SubmitListener.
 */
package zalverel.idea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;

import zalverel.account.LoginHelper;
import app.util2.CartoonConfig;
import app.util2.StringUtils;

import java.util.HashMap;

public class IdeaDialog extends Dialog {
    /**
     * Starting value of permissionEnabled; onCreate replaces it with the online-book flag from the
     * arguments.
     */
    public static final boolean enableFlag = true;
    /**
     * Read once, when the class is first loaded, from the reading config; it is the fallback
     * visibility both for the field and for bundles without onlyForSelfKey.
     */
    public static final boolean defaultOnlyForSelf = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;// 进入弹窗后默认是否开启“仅对自出可见”
    /**
     * Bundle keys written by createArguments, createHintArguments and putBookInfo and read back by
     * the getters below; Bundle keys are case-sensitive, so these must match exactly.
     */
    public static final String contentKey = "Content";
    public static final String summaryKey = "Summary";
    public static final String hintKey = "Hint";
    public static final String onlyForSelfKey = "OnlyForSelf";
    public static final String onlineBookKey = "onlineBook";
    public static final String bookIdKey = "bookID";
    public static final String bookNameKey = "bookName";

    /**
     * srcText receives the summary taken from the arguments, not the text being edited; notes is
     * the editor text, trimmed when submitContent runs.
     */
    public interface SubmitListener{
        void onSubmit(String notes, String srcText, boolean onlyForSelf);
    }

    /**
     * Shared by the close button and the permission row; any click first hides the popup layout if
     * it is showing.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
                popupLayout.setVisibility(View.INVISIBLE);
            }
            if (v == closeButton) {
                onCloseRequested();
            } else if (v == permissionLayout) {
                // Flips visibility, redraws the row, then logs privState with tg "1" for private
                // and "0" for public.
                onlyForSelf = !onlyForSelf;
                updatePermissionView();
                HashMap<String, String> arr = new HashMap<>();
                arr.put("tg", onlyForSelf ? "1" : "0");
                BEvent.event("privState", arr);
            }
        }
    };

    /**
     * Of these callbacks only submit does anything here: it sends the editor's send action into
     * submit2.
     */
    public ZyEditorHelper.IInteractListener interactListener = new ZyEditorHelper.IInteractListener() {
        @Override
        public void insertBook(ZyEditorView editorView, String text) {

        }

        @Override
        public void insertImg(ZyEditorView editorView) {
        }

        @Override
        public void submit(ZyEditorView editorView, String text) {
            submit2();
        }

    };
    public RelativeLayout rootLayout;
    public ImageView closeButton, permissionIcon;
    public TextView tintText, permissionText, summaryText;
    public ViewGroup summaryLayout, headLayout, permissionLayout;
    public ViewGroup popupLayout, bottomLayout;
    public ZyEditText editText;
    public ZyEditorView editorView;
    public ScrollView scrollView;

    /**
     * Label colours for the public and private states of the permission row, loaded in initViews.
     */
    public int publicColor, privateColor;

    /**
     * originalText is the starting content from the arguments and is compared with the editor text
     * on close to detect edits; summary is what the listener receives as srcText.
     */
    public String originalText, hint, summary;
    /**
     * Set true by submit2 and cleared by every touch that reaches the dialog.
     */
    public boolean submitted;
    public boolean onlyForSelf = defaultOnlyForSelf, permissionEnabled = enableFlag;
    public SubmitListener submitListener;
    public int gravity;
    public int animationRes;
    public Activity activity;
    public Bundle arguments;

    /**
     * Views are inflated here, so every view field is bound before onCreate runs; the arguments
     * are only read later, in onCreate.
     */
    public IdeaDialog(Activity activity, SubmitListener listener, Bundle arguments) {
        super(activity, R.style.DialogYesDimEnabled);
        this.activity = activity;
        animationRes = R.style.Animation_menuAnim;
        gravity = Gravity.BOTTOM;
        this.submitListener = listener;
        this.arguments = arguments;
        initViews(activity);
    }

    @SuppressLint("InflateParams")
    private void initViews(Context context) {
        rootLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_idea, null);
        // Left and right padding come from indices 0 and 2 of the CartoonConfig padding array; top
        // and bottom padding are zero.
        rootLayout.setPadding(CartoonConfig.getPaddingArray()[0], 0, CartoonConfig.getPaddingArray()[2], 0);
        setContentView(rootLayout);

        closeButton = (ImageView) findViewById(R.id.iv_idea_close);
        tintText = (TextView) findViewById(R.id.tv_content_tint);
        permissionIcon = (ImageView) findViewById(R.id.iv_for_permission);
        editText = (ZyEditText) findViewById(R.id.share_edit_note);
        editorView = (ZyEditorView) findViewById(R.id.zyeditor_view);
        permissionText = (TextView) findViewById(R.id.tv_for_permission);
        summaryText = (TextView) findViewById(R.id.tv_edit_summary);
        summaryLayout = (ViewGroup) findViewById(R.id.ll_edit_summary);
        headLayout = (ViewGroup) findViewById(R.id.ll_head);
        permissionLayout = (ViewGroup) findViewById(R.id.ll_for_permission);
        scrollView = (ScrollView) findViewById(R.id.center_layout);
        bottomLayout = (ViewGroup) findViewById(R.id.ll_bottom);
        closeButton.setOnClickListener(clickListener);
        permissionLayout.setOnClickListener(clickListener);
        privateColor = context.getResources().getColor(R.color.color_A6222222);
        publicColor = context.getResources().getColor(R.color.color_FF60a6f8);
    }

    /**
     * When permission is disabled, this forces onlyForSelf to true, shows the private label and
     * icon, and disables the row so clicks cannot toggle it; in that branch the text colour is
     * left as it was.
     */
    private void updatePermissionView() {
        if (permissionEnabled) {
            if (onlyForSelf) {
                permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
                permissionText.setTextColor(privateColor);
                permissionIcon.setImageResource(R.drawable.icon_for_self);
            } else {
                permissionText.setText(APP.getString(R.string.booklist_detail_for_all));
                permissionText.setTextColor(publicColor);
                permissionIcon.setImageResource(R.drawable.icon_for_all);
            }
        } else {
            onlyForSelf = true; // permissionEnabled为false时，一律使用私有的权限
            permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
            permissionIcon.setImageResource(R.drawable.icon_for_self);
        }
        permissionLayout.setEnabled(permissionEnabled);
    }

    /**
     * If the popup is showing, a close request only hides it; otherwise the dialog checks for
     * edits before closing.
     */
    private void onCloseRequested() {
        BEvent.event("idear_close");
        if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
            popupLayout.setVisibility(View.INVISIBLE);
        } else {
            // Only the editor text is trimmed: with original "abc" and editor "abc ", the trimmed
            // text equals "abc", so the dialog closes without asking; "abd" would open the
            // confirmation alert, and dismiss runs only on its right button.
            if (!originalText.equals(editText.getTextFormated().trim())) {
                showAlert(APP.getString(R.string.abandon_change), APP.getString(R.string.dialog_idea_content_close),
                        R.array.alert_btn_d, new Runnable() {
                            @Override
                            public void run() {
                                IdeaDialog.this.dismiss();
                            }
                        });
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Key, touch and trackball events are passed to the host activity's onUserInteraction, so the
     * activity still sees user activity while the dialog has focus.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        notifyUserInteraction();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch resets the submitted flag before the event is handled.
        submitted = false;
        notifyUserInteraction();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        notifyUserInteraction();
        return super.dispatchTrackballEvent(event);
    }

    /**
     * With no bundle or no entry, the result is an empty string.
     */
    private String getBookName(Bundle arguments) {
        return arguments != null ? arguments.getString(bookNameKey, "") : "";
    }

    private String getBookId(Bundle arguments) {
        return arguments != null ? arguments.getString(bookIdKey, "") : "";
    }

    /**
     * Defaults to true, so a bundle without the flag leaves the permission toggle enabled.
     */
    public boolean isOnlineBook(Bundle arguments) {
        return arguments != null ? arguments.getBoolean(onlineBookKey, true) : true;
    }

    /**
     * A null bundle gives "", but a bundle without the key gives null from Bundle.getString;
     * bundles built by createArguments always contain the content and summary keys, but contain
     * the hint key only when built by createHintArguments.
     */
    public String getHint(Bundle arguments) {
        return arguments == null ? "" : arguments.getString(hintKey);
    }

    public String getSummary(Bundle arguments) {
        return arguments == null ? "" : arguments.getString(summaryKey);
    }

    public String getContent(Bundle arguments) {
        return arguments == null ? "" : arguments.getString(contentKey);
    }

    /**
     * Falls back to the config default both when there is no bundle and when the key is absent.
     */
    public boolean readOnlyForSelf(Bundle arguments) {
        return arguments == null ? defaultOnlyForSelf : arguments.getBoolean(onlyForSelfKey, defaultOnlyForSelf);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            LayoutParams l = getWindow().getAttributes();
            // FLAG_LAYOUT_IN_SCREEN and FLAG_LAYOUT_INSET_DECOR place the window relative to the
            // whole screen while keeping the system decorations in mind.
            l.flags |= (LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            getWindow().setAttributes(l);
        }
        // The summary gets one line in landscape and two in portrait.
        summaryText.setMaxLines(ZyEditorHelper.isLandscape() ? 1 : 2);
        editorView.initControlBar(4, editText, 500, tintText, interactListener, true);
        editorView.initBEvent(getBookId(arguments), getBookName(arguments), 4);
        editorView.setVisibility(View.VISIBLE);

        summary = getSummary(arguments);
        // An empty summary hides its whole row.
        if (StringUtils.isNullString(summary)) {
            summaryLayout.setVisibility(View.GONE);
        } else {
            summaryLayout.setVisibility(View.VISIBLE);
            summaryText.setText(summary);
        }

        hint = getHint(arguments);
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }
        originalText = getContent(arguments);
        if (!TextUtils.isEmpty(originalText)) {
            editText.setTextFormated(originalText);
            // Waits 400 ms after filling in existing text before scrolling to the bottom, so the
            // end of the text is in view once layout has had time to run.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 400);
        }

        // Both fields must be set before updatePermissionView, because it reads both and may
        // override onlyForSelf when permission is disabled.
        permissionEnabled = isOnlineBook(arguments);
        onlyForSelf = readOnlyForSelf(arguments);
        updatePermissionView();
    }

    private void notifyUserInteraction() {
        activity.onUserInteraction();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the same unsaved-changes check as the close button, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCloseRequested();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * pauseEditor, resumeEditor and onMultiWindowChanged only pass the host's lifecycle events on
     * to the editor; the host must call them.
     */
    public void pauseEditor() {
        editorView.onPause();
    }

    public void resumeEditor() {
        editorView.onResume();
    }

    public void onMultiWindowChanged(boolean multi) {
        editorView.onMultiWindowModeChanged(multi);
    }

    /**
     * Only an ActivityBase host can show the alert; with any other host nothing appears and the
     * callback never runs. The callback runs only for the right-hand button event.
     */
    public void showAlert(String title, String content, int style, final Runnable callback) {
        if (activity != null && activity instanceof ActivityBase) {
            ((ActivityBase) activity).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object object) {
                    if (callback != null && which == AlertDialogController.EVENT_RIGHT) {
                        callback.run();
                    }
                }
            });
            ((ActivityBase) activity).getAlertDialogController().showDialog(activity, content, title, style);
        }
    }

    /**
     * 提交按钮被点击，检测是否需要登录
     */
    public void submit2() {
        submitted = true;
        HashMap<String, String> arr = new HashMap<>();
        // tg is "1" when the trimmed text is not empty and "0" otherwise; the account user name is
        // logged with it.
        arr.put("tg", editText.getTextFormated().trim().length() > 0 ? "1" : "0");
        arr.put("uname", Account.getInstance().getUserName());
        BEvent.event("idear_complete", arr);
        if (onlyForSelf) { // 如果选中了“仅对自己可见”，则表示不需要登陆，直接提交内容即可。
            submitContent();
        } else {
            // LoginHelper decides which of these three actions runs; the login-for-others path and
            // the phone-alert confirmation both switch to private before submitting.
            Runnable loginFinishedAction = new Runnable() {
                @Override
                public void run() {
                    submitContent();
                }
            };
            Runnable loginFinishedWhenForOtherAction = new Runnable() {
                @Override
                public void run() {
                    onlyForSelf = true;
                    submitContent();
                }
            };
            Runnable phoneNetAlertAction = new Runnable() {
                @Override
                public void run() {
                    showAlert(APP.getString(R.string.ask_tital),
                            APP.getString(R.string.dialog_idea_content_phone_net),
                            R.array.alert_btn_d, new Runnable() {
                                @Override
                                public void run() {
                                    onlyForSelf = true;
                                    submitContent();
                                }
                            });
                }
            };
            String notes = editText.getTextFormated().trim();
            LoginHelper.checkAndSubmitTopic("idea", loginFinishedAction, phoneNetAlertAction, APP.getString(R.string.dialog_idea_content_login),
                    APP.getString(R.string.dialog_idea_content_phone), notes, loginFinishedWhenForOtherAction);
        }
    }

    /**
     * The dialog is dismissed before the listener is called; the text is read and trimmed again at
     * this moment.
     */
    private void submitContent() {
        dismiss();
        if (submitListener != null) {
            submitListener.onSubmit(editText.getTextFormated().trim(), summary, onlyForSelf);
        }
    }

    @Override
    public void show() {
        // Window size, gravity and animation are applied only when the dialog is not already
        // showing; the listeners below are replaced on every call.
        if (!isShowing()) {
            LayoutParams l = getWindow().getAttributes();
            l.height = LayoutParams.MATCH_PARENT;
            l.width = LayoutParams.MATCH_PARENT;
            l.gravity = gravity;
            getWindow().setAttributes(l);
            if (animationRes != 0) {
                getWindow().setWindowAnimations(animationRes);
            }
        }
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // In the TXT reader activity, both cancel and dismiss hide the navigation bar
                // again.
                if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        // A failure inside Dialog.show is logged, not thrown, so callers get no exception when the
        // window cannot be shown.
        try {
            super.show();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 初始化IdeaDialog的入参
     *
     * @param summary     主题摘要，可空
     * @param hint        输入框的提示文案
     * @param content     输入框原有的文案
     * @param onlyForSelf 是否仅对自己可见
     * @param isOnlineBook 是否是选自在线书籍
     */
    public static Bundle createHintArguments(String summary, String hint, String content, boolean onlyForSelf, boolean isOnlineBook) {
        // Builds the base bundle, then adds the hint, storing "" for a null hint.
        Bundle arguments = createArguments(summary, content, onlyForSelf, isOnlineBook);
        arguments.putString(hintKey, StringUtils.isNullString(hint) ? "" : hint);
        return arguments;
    }

    /**
     * Null content or summary is stored as "", so getContent and getSummary return "" rather than
     * null for bundles built here; enablePermission is stored under onlineBookKey, which onCreate
     * reads into permissionEnabled.
     */
    public static Bundle createArguments(String summary, String content, boolean onlyForSelf, boolean enablePermission) {
        Bundle arguments = new Bundle();
        arguments.putString(contentKey, StringUtils.isNullString(content) ? "" : content);
        arguments.putString(summaryKey, StringUtils.isNullString(summary) ? "" : summary);
        arguments.putBoolean(onlyForSelfKey, onlyForSelf);
        arguments.putBoolean(onlineBookKey, enablePermission);
        return arguments;
    }

    /**
     * A null bundle is ignored; the ID and name are stored as given, including null.
     */
    public static void putBookInfo(Bundle arguments, String bookID, String bookName) {
        if (arguments != null) {
            arguments.putString(bookIdKey, bookID);
            arguments.putString(bookNameKey, bookName);
        }
    }

    /**
     * Replaces the listener given to the constructor; submitContent uses whichever listener is set
     * when it runs.
     */
    public void setSubmitListener(SubmitListener submitListener) {
        this.submitListener = submitListener;
    }
}
