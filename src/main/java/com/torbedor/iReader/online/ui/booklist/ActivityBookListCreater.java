/*
 * Screen for creating a book list, in one of two modes chosen by an intent extra. Mode 0 offers a
 * typed name plus a list of the user's local shelf groups read from the database, each with its
 * own create button. Mode 1 shows a request form with a name and a description. Typed names and
 * group rows both go through createBookList, which sends the group's stored book ids when a group
 * is used and then opens the new list or the add-book screen. Errors with codes 31213 to 31220 are
 * shown inline, either under the input or on the group's row through the shared createdItems list
 * that the adapter reads on every bind.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import app.booklist.BooklistNameDialog;
import zalverel.cloudnav.BookListNavigator;
import app.booklist2.BookListManager;
import app.booklist2.ApiResponse;
import app.player.entry.PlayEntryUtils;

/**
 * Holds both the create and request layouts in one content view and makes one of them visible in
 * onCreate; the submitting flag and createdItems are shared between the click handlers and the
 * async callbacks.
 */
public class ActivityBookListCreater extends ActivityBase {

    /**
     * Per-call outcome callback for createBookList. onSuccess runs just before the activity
     * finishes. onError gets the server code and message, except for the plain network-error case,
     * which is toasted directly.
     */
    public interface ResultListener {
        void onSuccess();

        void onError(int rCode, String msg);
    }

    /**
     * 创建书单的类型。<br/>
     * 0.创建书单（手动输入或根据当前已有分组自动创建）。<br/>
     * 1.申请书单。
     */
    public static final String EXTRA_CREATE_TYPE = "CreateType";

    /**
     * Value 0 shows the create layout, value 1 shows the request layout, and any other value makes
     * onCreate finish the activity.
     */
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_REQUEST = 1;

    /**
     * Read from the intent extra with -1 as the default, and taken from saved state only when the
     * extra is missing.
     */
    private int createType;
    private View createLayout;
    private TextView createSubmitView;
    private EditText createInputView;
    private View clearView;
    private View autoCreateLayout;
    private View autoEmptyView;
    private ListView folderList;
    /**
     * Shelf group names from the database. An empty array means there are no groups, so the
     * keyboard opens on entry and the empty view replaces the group list.
     */
    private String[] folders = new String[0];
    private View requestLayout;
    private TextView requestSubmitView;
    private EditText requestNameInput;
    private EditText descriptionInput;
    private PlayTrendsView trendsView;
    private String filterText = "";
    /**
     * One entry per row position (equality is by position), created lazily in the adapter's
     * getCount and read by getView to restore per-row error state on recycled views.
     */
    private ArrayList<AutoCreateItem> createdItems = null;//自动创建失败、需要提示的分组条目

    /**
     * folderState and updateState are set equal to the row position when an error is recorded;
     * getView compares them with position, so the default -1 never matches a real row, whose
     * positions start at 0.
     */
    public class AutoCreateItem {
        public int folderState = -1; //书架标签自动创建到书单是正常还是失败状态
        public int updateState = -1; //书架标签自动创建到书单的更新书单创建的状态
        public String title = APP.getString(R.string.booklist_detail_filter_prompt);
        public int position = -1;

        /**
         * Compares only position, so createdItems.remove(item) followed by add(item) replaces
         * whatever entry that row already had.
         */
        @Override
        public boolean equals(Object o) {
            AutoCreateItem item = (AutoCreateItem) o;
            if (position == item.position) {
                return true;
            }
            return false;
        }
    }

    public ActivityBookListCreater() {

    }

    /**
     * Sets the toolbar title and adds a play-trends view sized from dimension resources. Its theme
     * application is turned off, and it is given a fixed secondary-text animation colour and a
     * theme title-colour filter before being handed to PlayEntryUtils.addView.
     */
    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.book_list_add_to_book_list_dialog__create_new);
        trendsView = new PlayTrendsView(this);
        trendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        trendsView.setApplyTheme(false);
        trendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        trendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int trendsViewPadding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        trendsView.setPadding(trendsViewPadding,trendsViewPadding,trendsViewPadding,trendsViewPadding);
        mToolbar.addCustomView(trendsView);
        PlayEntryUtils.addView(trendsView);
    }

    private void closePage() {
        finish();
    }
    /**
     * Back simply finishes; there is no draft or confirmation step.
     */
    @Override
    public void onBackPressed() {
        closePage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If getIntent() returned null, createType would keep the field default 0 (TYPE_AUTO), and
        // the saved-state branch below would be skipped because it only runs on -1.
        Intent intent = getIntent();
        if (intent != null) {
            createType = intent.getIntExtra(EXTRA_CREATE_TYPE, -1);
        }

        // Bundle.getInt returns 0 when the key is absent, so a restore without the key falls back
        // to TYPE_AUTO.
        if (createType == -1 && savedInstanceState != null) {
            createType = savedInstanceState.getInt(EXTRA_CREATE_TYPE);
        }

        setContentView(R.layout.book_list__create_book_list_view);

        //公共数据的初始化
        LinkedList<String> tempFolder = DBAdapter.getInstance().queryAllClassfy();
        // A null or empty result leaves folders as the empty array set at declaration.
        if (tempFolder != null && !tempFolder.isEmpty()) {
            folders = tempFolder.toArray(new String[]{});
        }

        // With no groups the soft keyboard opens on entry; otherwise it starts hidden. Both modes
        // pan the window rather than resize it.
        if (folders.length == 0) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        createLayout = findViewById(R.id.book_list__create_book_list_view__create_book_list);
        createInputView = (EditText) createLayout.findViewById(R.id.book_list__create_manipulative__input_view);
        createInputView.addTextChangedListener(inputWatcher);
        // The IME Done action mirrors the submit button: trimmed empty input only toasts, and
        // returning true consumes the action in both cases.
        createInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String candidate = createInputView.getText().toString().trim();
                    if (TextUtils.isEmpty(candidate)) {
                        APP.showToast(R.string.book_list_general__input_null);
                        return true;
                    }

                    UiUtil.hideVirtualKeyboard(ActivityBookListCreater.this, createInputView);
                    // The same trimmed text is both name and originData; isFolder is false, so no
                    // book ids are sent, and on success the add-book screen opens for the new
                    // list.
                    createBookList(candidate, candidate, false, new ResultListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(int code, String message) {
                            // Codes 31213 through 31220 inclusive go to the inline promptView
                            // under the input; all other codes become a toast. promptView is
                            // assigned further down in onCreate, before any callback can run.
                            if (code >= 31213 && code <= 31220) {
                                showPrompt(promptView, message);
                            } else {
                                APP.showToast(message);
                            }
                        }
                    });

                    return true;
                }
                return false;
            }
        });
        // Calls setGuestureEnable(false) when a press starts on the input and true on release;
        // returning false lets the EditText still handle the touch itself.
        createInputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setGuestureEnable(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        setGuestureEnable(true);
                        break;
                }
                return false;
            }
        });

        clearView = createLayout.findViewById(R.id.book_list__create_manipulative__clear_view);
        // Clearing the text fires inputWatcher, which then hides this clear button and any visible
        // prompt.
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createInputView.setText("");
            }
        });
        promptView = (TextView) createLayout .findViewById(R.id.booklist_filter_prompt_create_booklist);
        createSubmitView = (TextView) createLayout.findViewById(R.id.book_list__create_manipulative__submit_view);
        // Same flow as the IME Done action above.
        createSubmitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String candidate = createInputView.getText().toString().trim();
                if (TextUtils.isEmpty(candidate)) {
                    APP.showToast(R.string.book_list_general__input_null);
                    return;
                }

                UiUtil.hideVirtualKeyboard(ActivityBookListCreater.this, createInputView);
                createBookList(candidate, candidate, false, new ResultListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int code, String message) {
                        if (code >= 31213 && code <= 31220) {
                            showPrompt(promptView, message);
                        } else {
                            APP.showToast(message);
                        }
                    }
                });
            }
        });


        autoCreateLayout = findViewById(R.id.book_list__create_book_list_view__create_auto);
        autoEmptyView = findViewById(R.id.book_list__create_book_list_view__create_auto_empty);
        // folderList is looked up inside createLayout, while autoCreateLayout and autoEmptyView
        // are looked up on the whole activity.
        folderList = (ListView) createLayout.findViewById(R.id.book_list__create_book_list_view__folder_list);
        // Tapping a row (not its button) creates from that group directly. Offline taps only
        // toast; a null item from getItem counts as empty and is ignored; in-range errors mark the
        // row through replaceCreatedItem.
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                    APP.showToast(R.string.tip_net_error);
                    return;
                }
                String candidate = (String) ((BaseAdapter) folderList.getAdapter()).getItem(position);
                if (TextUtils.isEmpty(candidate)) {
                    return;
                }
                String title = candidate;

                createBookList(candidate, title, true, new ResultListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int code, String message) {
                        if (code >= 31213 && code <= 31220) {
                            replaceCreatedItem(message, position);
                        } else {
                            APP.showToast(message);
                        }
                    }
                });
            }
        });
        folderList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // createdItems is created here on the first count query; replaceCreatedItem and
                // the row button's error path dereference it without a null check.
                if (createdItems == null) {
                    createdItems = new ArrayList<AutoCreateItem>();
                }
                return folders.length;
            }

            @Override
            public Object getItem(int position) {
                // Returns null past the end, which the row click handler treats as empty input.
                if (position >= folders.length) {
                    return null;
                }
                return folders[position];
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0; no code here uses item ids.
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View current;
                // Views are recycled, so every row property (prompt visibility, button text,
                // colour, tag and listener) is reset below before any recorded state for this
                // position is applied.
                if (null == convertView) {
                    current = LayoutInflater.from(ActivityBookListCreater.this).inflate((R.layout.book_list__create_book_list__auto_create_item_view), parent, false);
                } else {
                    current = convertView;
                }

                TextView titleView = (TextView) current.findViewById(R.id.book_list__create_book_list__auto_create_item_title_text);
                titleView.setText(folders[position]);

                final TextView prompt = (TextView) current.findViewById(R.id.booklist_filter_prompt_create_booklist_folder);
                prompt.setVisibility(View.GONE);

                final TextView button = (TextView) current.findViewById(R.id.book_list__create_book_list__auto_create_item_create_button);
                button.setText(APP.getString(R.string.book_list__general__create_to_book_list));
                button.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
                // The group name is stored on the button so the default create path reads it back
                // through v.getTag().
                button.setTag(folders[position]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // If this row already has an entry whose updateState equals its position,
                        // the button acts as an update. A name dialog opens with the group name,
                        // and the typed value becomes the list name while originData stays the
                        // group name, so the book ids still come from the group. A matching entry
                        // without update state hits break and falls through to the normal create
                        // below.
                        if (createdItems != null) {
                            for (final AutoCreateItem item : createdItems) {
                                if (item.position == position) {
                                    if (item.updateState == position) {
                                        final String folder = (String) ((BaseAdapter) folderList.getAdapter()).getItem(position);
                                        final BooklistNameDialog dialogInput = new BooklistNameDialog(ActivityBookListCreater.this, null, null, folder);
                                        // The dialog is built on APP.getCurrActivity() and shown
                                        // from the bottom using the search dialog style.
                                        final ZYDialog dialog = ZYDialog.newDialog(APP.getCurrActivity())
                                                .setTheme(R.style.search_Dialog)
                                                .setAnimationId(R.style.Animation_ZYDialog_Bottom)
                                                .setGravity(Gravity.BOTTOM)
                                                .setContent(dialogInput.getContentLayout())
                                                .create();//自动创建失败部分
                                        dialogInput.setSubmitListener(new BooklistNameDialog.SubmitListener() {
                                            @Override
                                            public void onSubmit(String value) {
                                                createBookList(value, folder, true, new ResultListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        dialogInput.setSubmitListener(null);
                                                        UiUtil.hideVirtualKeyboard(APP.getAppContext(), dialogInput.getNameEditText());
                                                        dialog.dismiss();
                                                    }

                                                    @Override
                                                    public void onError(int code, String message) {
                                                        if (code >= 31213 && code <= 31220) {
                                                            showPrompt(dialogInput.getPromptText(), message);
                                                        } else {
                                                            APP.showToast(message);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        // Guards against calling show on a dialog that is already
                                        // on screen.
                                        if (!dialog.isShowing()) {
                                            dialog.show();
                                        }
                                        return;
                                    }
                                    break;
                                }
                            }
                        }

                        final String candidate = (String) v.getTag();
                        // First attempt for this group. An in-range error records the message for
                        // this position with both state fields equal to the position, so the next
                        // bind shows the prompt and relabels the button as update.
                        createBookList(candidate, candidate, true, new ResultListener() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(int code, String message) {
                                if (code >= 31213 && code <= 31220) {
                                    AutoCreateItem item = new AutoCreateItem();
                                    item.title = message;
                                    item.position = position;
                                    item.updateState = position;
                                    item.folderState = position;
                                    createdItems.remove(item);
                                    createdItems.add(item);
                                    notifyDataSetChanged();
                                    replaceCreatedItem(message, position);
                                } else {
                                    APP.showToast(message);
                                }
                            }
                        });
                    }
                });

                // Applies recorded state to this row: the prompt shows the stored message when
                // folderState matches, and the button switches to the update title in a fixed
                // green when updateState matches. Because equality is by position there is at most
                // one entry per row, and break stops at it.
                if (createdItems != null) {
                    for (AutoCreateItem item : createdItems) {
                        if (item.position == position) {
                            if (item.folderState == position) {
                                prompt.setVisibility(View.VISIBLE);
                                prompt.setText(item.title);
                            }
                            if (item.updateState == position) {
                                button.setText(APP.getString(R.string.booklist_create_booklist_update_title));
                                button.setTextColor(Color.parseColor("#8BB900"));
                            }
                            break;
                        }
                    }
                }


                return current;
            }
        });

        requestLayout = findViewById(R.id.book_list__create_book_list_view__request_book_list);
        requestNameInput = (EditText) requestLayout.findViewById(R.id.book_list__request_book_list_view__name_input_view);
        descriptionInput = (EditText) requestLayout.findViewById(R.id.book_list__request_book_list_view__description_input_view);
        requestSubmitView = (TextView) requestLayout.findViewById(R.id.book_list__request_book_list_view__submit);
        // Passes the name and description exactly as typed to submitRequest.
        requestSubmitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = requestNameInput.getText().toString();
                String description = descriptionInput.getText().toString();
                submitRequest(name, description);
            }
        });
        requestLayout.findViewById(R.id.book_list__request_book_list_view__cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // TYPE_AUTO shows the create layout with either the group section or, when folders is
        // empty, the empty view. TYPE_REQUEST shows the request layout. Any other value, including
        // -1 when no type was found, finishes at once.
        switch (createType) {
            case TYPE_AUTO:
                createLayout.setVisibility(View.VISIBLE);
                autoCreateLayout.setVisibility(View.VISIBLE);
                autoEmptyView.setVisibility(View.GONE);
                if (folders.length == 0) {
                    autoCreateLayout.setVisibility(View.GONE);
                    autoEmptyView.setVisibility(View.VISIBLE);
                }
                break;

            case TYPE_REQUEST:
                requestLayout.setVisibility(View.VISIBLE);
                break;

            default:
                finish();
                break;
        }

    }

    /**
     * name is the title sent to the server; originData is the group name used to look up ids when
     * isFolder is true. For example, a group with three stored books sends three ids, while a
     * group with none toasts and returns before the progress dialog. The typed-name path always
     * sends an empty id array.
     */
    private void createBookList(final String name, final String originData, final boolean isFolder, final ResultListener resultListener) {
        String[] ids = new String[0];
        if (isFolder) {
            ids = DBAdapter.getInstance().queryStoreBookIdsByClass(originData);

            if (ids == null || ids.length == 0) {
                APP.showToast(R.string.book_list__general__local_book_can_not_create_book_list);
                return;
            }
        }

        APP.showProgressDialog(getResources().getString(R.string.bksh_dialog_processing));
        // submitting blocks a second concurrent request. It is reset only in onCreateError; on
        // success the activity finishes instead.
        if (submitting) {
            return;
        }
        if (!isFolder) {
            // The analytics event is sent only for the typed-name path, not for group rows.
            BEvent.event("hBklist_submit");
        }
        submitting = true;
        // The first argument is 1 here and 2 in submitRequest; the description is always empty for
        // this path.
        BookListManager.getInstance().createBookList(1, name, "", ids, new BookListManager.CreateBookListCallback() {
            @Override
            public void onCreateSuccess(final ApiResponse<Integer> result) {
                APP.hideProgressDialog();
                // Both callbacks post to a Handler on the main looper, so toasts, finish and
                // navigation run on the UI thread whichever thread the callback arrives on.
                new Handler(ActivityBookListCreater.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // times of 0 or 1 gives the plain success toast; otherwise the
                        // divide-parts string is formatted with the count, for example 3.
                        if (result.times == 1 || result.times == 0)
                            APP.showToast(R.string.booklist_create_success);
                        else
                            APP.showToast(String.format(APP.getString(R.string.booklist_create_divide_parts), result.times));
                        if (resultListener != null) {
                            resultListener.onSuccess();
                        }
                        // Finishes first, then opens the new list by its id string for the group
                        // path, or the add-book screen with the id and typed name for the typed
                        // path. FLAG_ACTIVITY_FORWARD_RESULT hands any pending result target of
                        // this activity on to the add-book screen.
                        finish();

                        if (isFolder) {
                            BookListNavigator.openBookList(ActivityBookListCreater.this, result.data + "");
                        } else {
                            Intent intent = new Intent(ActivityBookListCreater.this, ActivityBookListAddBook.class);
                            intent.putExtra("BOOK_LIST_ID", (Serializable) result.data);
                            intent.putExtra("BOOK_LIST_NAME", name);
                            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent);
                            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                        }
                    }
                });
            }

            @Override
            public void onCreateError(final int code, final String message) {
                submitting = false;
                APP.hideProgressDialog();
                new Handler(ActivityBookListCreater.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A code of 0 whose message equals the network-error string is toasted
                        // directly and bypasses the listener; everything else is left to the
                        // listener's own range check.
                        if (code == 0 && APP.getString(R.string.tip_net_error).equals(message)) {
                            APP.showToast(message);
                        } else {
                            if (resultListener != null) {
                                resultListener.onError(code, message);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Request mode: sends type 2 with no book ids. Unlike createBookList, it shows no progress
     * dialog and does not use the submitting flag; success toasts and finishes, and failure toasts
     * the server message.
     */
    private void submitRequest(String name, String description) {
        String[] ids = new String[0];
        BookListManager.getInstance().createBookList(2, name, description, ids, new BookListManager.CreateBookListCallback() {
            @Override
            public void onCreateSuccess(ApiResponse<Integer> result) {
                new Handler(ActivityBookListCreater.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast(R.string.booklist_create_success);
                        finish();
                    }
                });
            }

            @Override
            public void onCreateError(int code, final String message) {
                new Handler(ActivityBookListCreater.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast(message);
                    }
                });
            }
        });
    }

    /**
     * Builds an entry for position with both state fields equal to position, replaces any earlier
     * entry for that row through the position-only equals, and rebinds the list so getView shows
     * the prompt and the update label.
     */
    private void replaceCreatedItem(String message, int position) {
        BaseAdapter adapter = (BaseAdapter) folderList.getAdapter();
        AutoCreateItem item = new AutoCreateItem();
        item.title = message;
        item.position = position;
        item.updateState = position;
        item.folderState = position;
        createdItems.remove(item);
        createdItems.add(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shared between createBookList and its error callback; see the guard there.
     */
    private boolean submitting = false;//是否提交中

    /**
     * Tolerates a null TextView, since a dialog's prompt view is passed in as well as promptView.
     */
    private void showPrompt(TextView prompt,String message){
        if (prompt != null) {
            prompt.setText(message);
            prompt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inline error under the typed-name input, filled by showPrompt and hidden again by
     * inputWatcher on the next edit.
     */
    private TextView promptView;
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // clearView is assigned after this watcher is attached in onCreate, so the guard
            // covers any text change before then.
            if (clearView == null) return;
            if (s.length() == 0) {
                clearView.setVisibility(View.GONE);
            } else {
                clearView.setVisibility(View.VISIBLE);
            }

            // Any edit hides a visible inline error, so a stale server message does not stay under
            // new input.
            if (promptView != null && promptView.getVisibility() == View.VISIBLE) {
                promptView.setVisibility(View.GONE);
            }
        }
    };
}
