/*
 * Shows a user's own book list in edit mode and sends the user's edits to the server. loadData
 * requests the detail through BookListApi. The HTTP listener then runs parseDetail, which rebuilds
 * beanDetail from the JSON reply, and refreshDetail, which fills the header views and the book
 * adapter on the UI thread. Taps on the name, introduction, visibility switch or replenish icon
 * open either an edit window, shown through mControl under id 900000010, or a two-choice popup;
 * each change is sent with BookListApi and mirrored into beanDetail. In finish, addBookDone and
 * the parity of changeCount decide which result code goes back to the caller.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;
import com.torbedor.iReader.ui.window.WindowBookListEdit;
import com.torbedor.iReader.ui.window.WindowControl;

import zalverel.http2.HttpEventListener;
import app.util2.StringUtils;
import zalverel.booklist.BookListApi;
import zalverel.booklist.BookListDetailAdapter;
import zalverel.booklist.BookListJsonParser;
import zalverel.booklist.BookListUtils;
import zalverel.booklist.SwitchPopupWindow;
import zalverel.cloudnav.BookListNavigator;
import zalverel.cloudnav.CommentNavigator;
import zalverel.guide.BasePopupWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit-mode book list detail screen; it reuses the list, views and fields of AbsActivityDetail and
 * adds editing, visibility and replenish controls in a list header.
 */
public class ActivityDetailEdit extends AbsActivityDetail {

    /**
     * Static, so it outlives this activity instance; set true after a successful name,
     * description, visibility or replenish change and after returning from the add-book screen.
     */
    public static boolean dataChanged = false;
    public static final String editDetailShowKey = "editDetailShow";
    /**
     * Computed once, when the class loads, as 100 dp converted to pixels for the application
     * context's display.
     */
    public static final int popMinWidth = Util.dipToPixel2(APP.getAppContext(), 100);
    public PlayTrendsView playTrendsView;
    /**
     * Set back to STATUS_NORMAR by resetToNormal.
     */
    public Status status = Status.STATUS_NORMAR;
    public EditText nameEdit;
    public EditText introduceEdit;
    public TextView introduceTv;
    public TextView addBookButton;
    public ImageMenu imageMenu;
    public ImageView switchIcon;
    public String bookListName;
    /**
     * Incremented once per successful visibility change; finish uses its parity to tell whether
     * the visibility differs from its value when the screen opened.
     */
    public int changeCount = 0;
    public TextView collectNumText;
    public TextView commentNumText;
    public TextView likeNumText;
    /**
     * Static and reset in onCreate; set by onActivityResult after the add-book screen returns, and
     * makes finish report 4359.
     */
    public static boolean addBookDone = false;
    public GuideUI guideView;
    public LinearLayout commentLayout;

    /**
     * Inflates the edit header, binds its views to the base class's shared fields and adds it to
     * the list as a header, so the book rows scroll beneath it. The adapter is set to null here;
     * refreshDetail installs the real one once data arrives.
     */
    @Override
    public void initReplenishViews() {
        super.initReplenishViews();
        emptyView = View.inflate(APP.getAppContext(), R.layout.booklist_detail_edit_head, null);
        collectNumText = (TextView) emptyView.findViewById(R.id.booklist_collect_num_tv);
        commentLayout = (LinearLayout) emptyView.findViewById(R.id.ll_comment);
        commentNumText = (TextView) emptyView.findViewById(R.id.booklist_comment_num_tv);
        likeNumText = (TextView) emptyView.findViewById(R.id.booklist_like_num_tv);
        descriptionTv = (TextView) emptyView.findViewById(R.id.booklist_tag_tv);
        nameTv = (TextView) emptyView.findViewById(R.id.booklist_name_tv);
        introduceTv = (TextView) emptyView.findViewById(R.id.booklist_intruduce_tv);
        moreTv = (TextView) emptyView.findViewById(R.id.ask_booklist_tv);
        likeTv = (TextView) emptyView.findViewById(R.id.booklist_time_tv);
        addBookButton = (TextView) emptyView.findViewById(R.id.add_book);
        switchIcon = (ImageView) emptyView.findViewById(R.id.booklist_switch_iv);
        nameEdit = (EditText) emptyView.findViewById(R.id.booklist_name_etv);
        introduceEdit = (EditText) emptyView.findViewById(R.id.booklist_intruduce_etv);
        listView.addHeaderView(emptyView);
        // Starts with the closed icon; refreshDetail switches it once the server's mCanAdd value
        // is known.
        setReplenishIcon(R.drawable.booklist_replenish_close);
        listView.setAdapter(null);
    }

    @Override
    public void initLayout() {
        setContentView(R.layout.booklist_detail_edit);
    }

    @Override
    public String getRequestParam() {
        // Asks the detail API for the edit variant of the data, the same "true" that loadData
        // passes.
        return "true";
    }

    /**
     * Puts the bitmap above an empty text as a 20 dp square compound drawable; setBounds is
     * required because setCompoundDrawables does not size the drawable itself. The three spaces
     * give the view some width without visible text.
     */
    private void setReplenishIcon(final int id) {
        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), id);
        BitmapDrawable bd = new BitmapDrawable(bitmap);
        int size = Util.dipToPixel2(getApplicationContext(), 20);
        bd.setBounds(0, 0, size, size);

        replenishMoreTv.setGravity(Gravity.CENTER_VERTICAL);
        replenishMoreTv.setText("   ");
        replenishMoreTv.setCompoundDrawables(null, bd, null, null);
    }

    /**
     * Fills the header and list from beanDetail. The work runs through runOnUiThread so the HTTP
     * listener can call it without knowing which thread it is on.
     */
    private void refreshDetail() {

        this.runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {


                // A null bean means parsing produced nothing usable, so only the no-network view
                // is shown and the header keeps its old values.
                if (beanDetail == null) {
                    noNetView.setVisibility(View.VISIBLE);
                    return;
                }

                noNetView.setVisibility(View.GONE);

                // Type 2 shows the "ask" link and type 1 hides it; any other type leaves its
                // visibility unchanged.
                if (2 == beanDetail.mType) {

                    moreTv.setVisibility(View.VISIBLE);
                } else if (1 == beanDetail.mType) {
                    moreTv.setVisibility(View.GONE);
                }

                // Counts the first page as loaded so later load-more requests continue from the
                // next page.
                ++page;
                if (beanDetail.mDetailBookList != null && beanDetail.mDetailBookList.size() > 0) {

                    updateLoadedCount(beanDetail.mDetailBookList.size());
                    listView.setVisibility(View.VISIBLE);
                    // A new adapter is created on every refresh, so a reload replaces the rows
                    // rather than appending to them.
                    bookAdapter = new BookListDetailAdapter(null, beanDetail.mDetailBookList, ActivityDetailEdit.this, true,
                            bookListId);
                    bookAdapter.setListType(beanDetail.mType);

                    listView.setILoadMoreListener(loadMoreListener);
                    listView.setAdapter(bookAdapter);
                    bookAdapter.notifyDataSetChanged();
                } else {
                    updateLoadedCount(0);
                }

                // The creation time is appended to an empty string to pass it as text to
                // toDateOnly, yet the result is shown in the field named likeTv.
                String updateTime = BookListUtils.toDateOnly(beanDetail.mCreateTime + "");
                likeTv.setText(updateTime);
                descriptionTv.setText(APP.getString(R.string.booklist_detail_tag) + beanDetail.mTag);
                collectNumText.setText(beanDetail.mFavNum + "");
                commentNumText.setText(beanDetail.mCommentNum + "");
                likeNumText.setText(beanDetail.mLikeNum + "");
                nameTv.setText(beanDetail.mBeanUpdate.mName);
                showIntroduce(beanDetail.mBeanUpdate.mDescription);
                // The server sends "yes" to allow replenishment, compared case-insensitively; any
                // other value, including null, shows the closed icon.
                boolean canAdd = "yes".equalsIgnoreCase(beanDetail.mBeanUpdate.mCanAdd);
                if (canAdd) {
                    updateReplenishIcon(ActivityDetailEdit.this, R.drawable.booklist_replenish_open);
                } else {
                    updateReplenishIcon(ActivityDetailEdit.this, R.drawable.booklist_replenish_close);
                }

                // Only "public", in any letter case, shows the share menu and the visible icon;
                // every other value hides the menu and shows the invisible icon.
                boolean canShare = "public".equalsIgnoreCase(beanDetail.mBeanUpdate.mIsPublic);
                if (canShare) {

                    if (getImageMenu(ActivityDetailEdit.this) != null
                            && getImageMenu(ActivityDetailEdit.this).getMenuView() != null) {
                        getImageMenu(ActivityDetailEdit.this).getMenuView().setVisibility(View.VISIBLE);
                    }
                    getSwitchIcon(ActivityDetailEdit.this).setImageResource(R.drawable.booklist_switch_icon_visible);
                } else {
                    if (getImageMenu(ActivityDetailEdit.this) != null
                            && getImageMenu(ActivityDetailEdit.this).getMenuView() != null) {
                        getImageMenu(ActivityDetailEdit.this).getMenuView().setVisibility(View.GONE);
                    }
                    getSwitchIcon(ActivityDetailEdit.this).setImageResource(R.drawable.booklist_switch_icon_invisible);

                }

            }
        });
    }

    /**
     * Shows the description, or an accent-colored prompt when it is null or empty, then trims the
     * text to three lines once it has been laid out.
     */
    private void showIntroduce(String introduce) {
        if (TextUtils.isEmpty(introduce)) {
            introduceTv.setText(APP.getString(R.string.booklist_detail_add_description));
            introduceTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
        } else {
            introduceTv.setText(introduce);
            introduceTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }

        // Line counts are only known after layout, so the trimming waits for the next global
        // layout pass.
        introduceTv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the setText below, which triggers another
                // layout, does not run the trim again.
                introduceTv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // cut the introduction to three lines
                if (introduceTv.getLineCount() > 3) {
                    // getLineEnd(2) is the character offset just past the third line. For example,
                    // with lines ending at offsets 10, 20 and 30, end is 30, characters 0 to 28
                    // are kept and "..." is appended.
                    int end = introduceTv.getLayout().getLineEnd(2);
                    String shortText = introduceTv.getText().subSequence(0, end - 1) + "...";
                    introduceTv.setText(shortText);
                }
            }
        });
    }

    /**
     * Guards against sending a second update while one is in flight; setSubmitting lets code
     * outside the class clear it.
     */
    public boolean isSubmitting = false;

    /**
     * Sends only the fields that changed: a name or description equal to the current bean value is
     * passed as null. For example, when only the description changes from "a" to "b", updateName
     * is null and updateIntruduce is "b". The result is handled by EditResultListener, which
     * receives this activity and the values that were submitted.
     */
    private void submitEdit(final String name, final String intruduce) {
        if (isSubmitting) return;//防抖
        // When checkNetAndTip returns true the request is dropped before isSubmitting is set, so
        // the guard is not left on.
        if (BookListUtils.checkNetAndTip()) return;
        if (beanDetail == null) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        isSubmitting = true;
        BookListApi bookListApi = new BookListApi();
        String updateName = beanDetail.mBeanUpdate.mName.equals(name) ? null : name;
        String updateIntruduce = TextUtils.equals(beanDetail.mBeanUpdate.mDescription, intruduce) ? null : intruduce;
        // An unchanged or empty description is rejected when the new text is empty, unless some
        // book in the list carries an edited text (hasModifiedBook). This lets a book-only edit
        // from showBookIntroEdit go through.
        if (StringUtils.isNullString(updateIntruduce)) {
            if (StringUtils.isNullString(intruduce) && !hasModifiedBook()) {
                APP.showToast("书单描述不能为空");
                // The flag is cleared on this early return because no request was started.
                isSubmitting = false;
                return;
            }
        }

        bookListApi.updateBookListInfo(updateName, updateIntruduce, beanDetail, new ActivityDetailEdit$EditResultListener(this, name, intruduce));
    }

    /**
     * Back first closes an open edit window with id 900000010 and only finishes the activity when
     * none is showing.
     */
    private void handleBack() {
        if (mControl != null && mControl.isShowing(900000010)) {
            dismissEditWindow();//返回键隐藏popwindow
        } else {
            finish();
        }
    }

    /**
     * Restores the gesture that showBookListEditWindow and showBookIntroEdit turn off while their
     * window is open.
     */
    private void enableGestureAndDismiss() {
        setGuestureEnable(true);
        mControl.dissmiss(900000010);
    }

    /**
     * Returns the header to display mode: shows the text views, hides the inline edit fields,
     * enables add-book, re-applies menu visibility and refreshes the rows.
     */
    public void resetToNormal() {

        status = Status.STATUS_NORMAR;

        setAddBookEnabled(true);

        nameTv.setVisibility(View.VISIBLE);
        nameEdit.setVisibility(View.GONE);
        introduceTv.setVisibility(View.VISIBLE);
        introduceEdit.setVisibility(View.GONE);


        updateMenuVisibility();
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_edit));
        notifyListChanged();
    }

    /**
     * Same public/private rule as refreshDetail, but read through the field directly and skipped
     * entirely while beanDetail is null.
     */
    private void updateMenuVisibility() {
        if (beanDetail != null) {
            if ("public".equalsIgnoreCase(beanDetail.mBeanUpdate.mIsPublic)) {
                if (imageMenu != null && imageMenu.getMenuView() != null) {
                    imageMenu.getMenuView().setVisibility(View.VISIBLE);
                }
            } else {
                if (imageMenu != null && imageMenu.getMenuView() != null) {
                    imageMenu.getMenuView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Besides toggling enabled, swaps text color and background so the disabled state is visible.
     */
    private void setAddBookEnabled(boolean enabled) {
        if (enabled) {
            addBookButton.setEnabled(true);
            addBookButton.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            addBookButton.setBackgroundResource(R.drawable.booklist_add_book_selector);
        } else {
            addBookButton.setEnabled(false);
            addBookButton.setTextColor(APP.getResources().getColor(R.color.color_dark_text_disable));
            addBookButton.setBackgroundResource(R.drawable.booklist_add_book_unalbe);
        }

    }

    /**
     * The screen's display mode; STATUS_NORMAR is the one set by resetToNormal.
     */
    public enum Status {
        STATUS_EDIT,
        STATUS_NORMAR
    }

    public void notifyListChanged() {

        if (bookAdapter != null) {
            bookAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        return super.handleMessage(msg);

    }

    /**
     * Runs before onKeyDown, so while the guide is showing, back only dismisses it and does not
     * close edit windows or the activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // the back key closes the guide first
        if (guideView != null && guideView.isShowing() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            guideView.dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Handles the detail request: only a finished string reply with a body is parsed and shown;
     * error events are ignored here.
     */
    public HttpEventListener listener = new HttpEventListener() {
        @Override
        public void onHttpEvent(int what, Object msg) {
            if (what == PluginRely.HTTP_EVENT_ON_FINISH_STRING && msg != null) {
                parseDetail((String) msg);
                refreshDetail();
            }
        }
    };

    /**
     * True when any book row in the loaded list has its temporary flag set, as showBookIntroEdit
     * does after a per-book text edit. It returns false for a missing or empty list.
     */
    private boolean hasModifiedBook() {
        if (this.beanDetail != null && this.beanDetail.mDetailBookList != null && this.beanDetail.mDetailBookList.size() > 0) {
            for (AbsBeanDetail item : this.beanDetail.mDetailBookList) {

                if (item instanceof BeanDetailBook) {
                    BeanDetailBook bookInfo = (BeanDetailBook) item;

                    if (bookInfo.temp.flag) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens the name and description editor (type 1), filled from the displayed name and the
     * bean's description, with an empty string in place of a null description.
     */
    private void showBookListEditWindow() {
        if (beanDetail == null) return;
        // Gestures stay disabled until cancel, back or a finished submit dismisses the window.
        setGuestureEnable(false);

        final WindowBookListEdit windowEdit = new WindowBookListEdit(this);
        windowEdit.setCurrentType(1);
        if (nameTv.getText() != null) {
            windowEdit.setBookListName(nameTv.getText().toString());
        }
        String intruduce = beanDetail.mBeanUpdate.mDescription;
        if (TextUtils.isEmpty(intruduce)) {
            windowEdit.setIntruduce("");
        } else {
            windowEdit.setIntruduce(intruduce);
        }
        windowEdit.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {
            @Override
            public void onClickCancel() {
                enableGestureAndDismiss();
            }

            @Override
            public void onClickComplete(WindowBookListEdit.Content content) {
                if (windowEdit.getCurrentType() == 1) {
                    WindowBookListEdit.BookListContent bookListContent = (WindowBookListEdit.BookListContent) content;
                    // A name that is empty after trimming is refused here, before any network
                    // check; the untrimmed name is what gets submitted.
                    if (TextUtils.isEmpty(bookListContent.name.trim())) {
                        APP.showToast(APP.getString(R.string.booklist_detail_name_is_empty));
                        return;
                    }
                    submitEdit(bookListContent.name, bookListContent.description);
                }
            }
        });

        // 900000010 is the id used by handleBack, enableGestureAndDismiss and dismissEditWindow to
        // find this window.
        mControl.show(900000010, windowEdit);
    }

    /**
     * Same as enableGestureAndDismiss, but posted to the UI thread so it can be called from a
     * network callback.
     */
    private void dismissEditWindow() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setGuestureEnable(true);
                mControl.dissmiss(900000010);
            }
        });
    }

    /**
     * Applies a confirmed edit locally: marks data changed, resets the header and writes the new
     * name and description into the bean and the views.
     */
    private void applyBookListEdit(String name, String intruduce) {
        dataChanged = true;
        // Turns the adapter's editable mode on now and off in a later message on the handler, so
        // the rows are redrawn once in each state.
        applyListLoading(true);
        resetToNormal();

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                applyListLoading(false);
            }
        });

        // The bean is updated after resetToNormal, so the menu visibility it applies comes from
        // the visibility value, which this edit does not change.
        beanDetail.mBeanUpdate.mName = name;
        beanDetail.mBeanUpdate.mDescription = intruduce;
        nameTv.setText(name);
        showIntroduce(intruduce);
        APP.showToast(APP.getString(R.string.booklist_detail_update_sucess));
    }

    /**
     * Despite the parameter name, the value is passed straight to the adapter's setEditable.
     */
    private void applyListLoading(boolean editable) {

        if (bookAdapter != null) {
            bookAdapter.setEditable(editable);
        }
    }

    /**
     * Left empty, so a new intent delivered to a running instance does not replace bookListId or
     * reload.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared per launch because the field is static and would otherwise keep a previous
        // instance's value.
        addBookDone = false;
        Intent intent = getIntent();
        // Read before super.onCreate, so the id and name are already set while the base class's
        // creation runs.
        bookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key except back keeps the default handling; back is consumed after handleBack.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        handleBack();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows a two-option popup above the tapped control; the same menu serves the visibility
     * switch and the replenish icon, chosen by comparing anchorView.
     */
    private void showPopupMenu(final View anchorView, String texToOff, String textToOn) {

        Paint fontPaint = new Paint();
        fontPaint.setTextSize(Util.sp2px(APP.getAppContext(), 12f));
        float maxTextWidth = Math.max(fontPaint.measureText(texToOff), fontPaint.measureText(textToOn));
        // The width is the wider label plus 15 dp on each side, but never below 100 dp. For
        // example, at 2 px per dp, labels of 40 and 60 px give max(60 + 60, 200) = 200 px.
        float viewWidth = Math.max((maxTextWidth + (Util.dipToPixel(APP.getAppContext(), 15f) * 2)), Util.dipToPixel(APP.getAppContext(), 100f));
        // A negative offset of the anchor's height moves the drop-down up so its top lines up with
        // the anchor's top instead of its bottom.
        int yOffest = -(anchorView.getMeasuredHeight());
        // A separate layout is used when night mode is on in the general config.
        int layoutId = ConfigMgr.getInstance().getGeneralConfig().mEnableNight ?
                R.layout.booklist_detail_pop_switch_night : R.layout.booklist_detail_pop_switch;
        View popupView = BasePopupWindow.inflate(IreaderApplication.getInstance(), layoutId);
        final SwitchPopupWindow popupWindow = new SwitchPopupWindow(popupView, (int) viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setCloseText(texToOff);
        popupWindow.setOpenText(textToOn);
        popupWindow.setClickListener(new SwitchPopupWindow.ClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before any check, so an early return still leaves it dismissed.
                popupWindow.dismiss();
                // Each branch returns early when the bean already holds the requested state.
                // Otherwise it changes the local bean before the request. The field is put back
                // if the request fails or the reply is not "ok"; the icon and toast wait for "ok".
                if (v == popupWindow.getOpenTextView()) {
                    if (BookListUtils.checkNetAndTip()) return;
                    if (anchorView == replenishMoreTv) {
                        if (beanDetail == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        if ("yes".equalsIgnoreCase(beanDetail.mBeanUpdate.mCanAdd)) return;
                        // The BeanUpdate object is captured, so a rollback changes the same object
                        // that was sent even if a reload has meanwhile replaced beanDetail with a
                        // new bean.
                        final BeanUpdate update = beanDetail.mBeanUpdate;
                        final String prevCanAdd = update.mCanAdd;
                        beanDetail.mBeanUpdate.mCanAdd = "yes";
                        BookListApi api = new BookListApi();
                        api.saveBookListInfo(beanDetail, new HttpEventListener() {
                            @Override
                            public void onHttpEvent(int what, Object msg) {
                                if (what == PluginRely.HTTP_EVENT_ON_ERROR) {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                    update.mCanAdd = prevCanAdd;
                                } else if (what == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                                    try {
                                        if (msg != null) {

                                            JSONObject jsonObject = new JSONObject((String) msg);
                                            // getString throws when "msg" is missing, which lands
                                            // in the catch and rolls back with a toast; a reply
                                            // with any other msg rolls back without a toast.
                                            if ("ok".equalsIgnoreCase(jsonObject.getString("msg"))) {
                                                dataChanged = true;
                                                APP.showToast(APP.getString(R.string.booklist_detail_name_can_add));
                                                // The icon change is posted to the UI thread because
                                                // the callback is not assumed to run on it.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        updateReplenishIcon(ActivityDetailEdit.this, R.drawable.booklist_replenish_open);
                                                    }
                                                });
                                            } else {
                                                update.mCanAdd = prevCanAdd;
                                            }
                                        } else {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            update.mCanAdd = prevCanAdd;
                                        }
                                    } catch (Exception jsonerr) {
                                        APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        update.mCanAdd = prevCanAdd;
                                    }
                                }

                            }
                        });
                    } else if (anchorView == getSwitchIcon(ActivityDetailEdit.this)) {
                        if (beanDetail == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Making the list public is skipped when the bean already holds "public"
                        // in any case.
                        if ("public".equalsIgnoreCase(beanDetail.mBeanUpdate.mIsPublic)) return;
                        final BeanUpdate update = beanDetail.mBeanUpdate;
                        final String prevIsPublic = update.mIsPublic;
                        beanDetail.mBeanUpdate.mIsPublic = "public";
                        BookListApi api = new BookListApi();
                        api.saveBookListInfo(beanDetail, new HttpEventListener() {
                            @Override
                            public void onHttpEvent(int what, Object msg) {
                                if (what == PluginRely.HTTP_EVENT_ON_ERROR) {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                    update.mIsPublic = prevIsPublic;
                                } else if (what == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                                    try {
                                        if (msg != null) {

                                            JSONObject jsonObject = new JSONObject((String) msg);
                                            if ("ok".equalsIgnoreCase(jsonObject.getString("msg"))) {
                                                dataChanged = true;
                                                // Counted on success only, so a rolled-back request
                                                // does not change the parity that finish checks.
                                                changeCount++;
                                                APP.showToast(APP.getString(R.string.booklist_detail_name_all_see));
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (getImageMenu(ActivityDetailEdit.this) != null
                                                                && getImageMenu(ActivityDetailEdit.this).getMenuView() != null) {
                                                            getImageMenu(ActivityDetailEdit.this).getMenuView().setVisibility(View.VISIBLE);
                                                        }
                                                        getSwitchIcon(ActivityDetailEdit.this).setImageResource(R.drawable.booklist_switch_icon_visible);
                                                    }
                                                });
                                            } else {
                                                update.mIsPublic = prevIsPublic;
                                            }
                                        } else {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            update.mIsPublic = prevIsPublic;
                                        }
                                    } catch (Exception jsonerr) {
                                        APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        update.mIsPublic = prevIsPublic;
                                    }
                                }

                            }
                        });
                    }
                } else if (v == popupWindow.getCloseTextView()) {
                    if (BookListUtils.checkNetAndTip()) return;
                    if (anchorView == replenishMoreTv) {
                        if (beanDetail == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Closing replenishment is skipped when the bean already holds "no"; any
                        // other value, including null, triggers a request.
                        if ("no".equalsIgnoreCase(beanDetail.mBeanUpdate.mCanAdd)) return;
                        final BeanUpdate update = beanDetail.mBeanUpdate;
                        final String prevCanAdd = update.mCanAdd;
                        beanDetail.mBeanUpdate.mCanAdd = "no";
                        BookListApi api = new BookListApi();
                        api.saveBookListInfo(beanDetail, new HttpEventListener() {
                            @Override
                            public void onHttpEvent(int what, Object msg) {
                                if (what == PluginRely.HTTP_EVENT_ON_ERROR) {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                    update.mCanAdd = prevCanAdd;
                                } else if (what == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                                    try {
                                        if (msg != null) {

                                            JSONObject jsonObject = new JSONObject((String) msg);
                                            if ("ok".equalsIgnoreCase(jsonObject.getString("msg"))) {
                                                dataChanged = true;
                                                APP.showToast(APP.getString(R.string.booklist_detail_name_can_not_add));
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        updateReplenishIcon(ActivityDetailEdit.this, R.drawable.booklist_replenish_close);
                                                    }
                                                });
                                            } else {
                                                update.mCanAdd = prevCanAdd;
                                            }
                                        } else {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            update.mCanAdd = prevCanAdd;
                                        }
                                    } catch (Exception jsonerr) {
                                        APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        update.mCanAdd = prevCanAdd;
                                    }
                                }
                            }
                        });
                    } else if (anchorView == getSwitchIcon(ActivityDetailEdit.this)) {
                        if (beanDetail == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Making the list private is skipped only for "private"; a value other
                        // than "public" or "private" still sends a request.
                        if ("private".equalsIgnoreCase(beanDetail.mBeanUpdate.mIsPublic)) return;
                        final BeanUpdate update = beanDetail.mBeanUpdate;
                        final String prevIsPublic = update.mIsPublic;
                        beanDetail.mBeanUpdate.mIsPublic = "private";
                        BookListApi api = new BookListApi();
                        api.saveBookListInfo(beanDetail, new HttpEventListener() {
                            @Override
                            public void onHttpEvent(int what, Object msg) {
                                if (what == PluginRely.HTTP_EVENT_ON_ERROR) {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                    update.mIsPublic = prevIsPublic;
                                } else if (what == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                                    try {
                                        if (msg != null) {

                                            JSONObject jsonObject = new JSONObject((String) msg);
                                            if ("ok".equalsIgnoreCase(jsonObject.getString("msg"))) {
                                                dataChanged = true;
                                                // A public then private change gives a count of 2,
                                                // even parity, so finish sends no visibility result.
                                                changeCount++;
                                                APP.showToast(APP.getString(R.string.booklist_detail_name_self_see));
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (getImageMenu(ActivityDetailEdit.this) != null
                                                                && getImageMenu(ActivityDetailEdit.this).getMenuView() != null) {
                                                            getImageMenu(ActivityDetailEdit.this).getMenuView().setVisibility(View.GONE);
                                                        }
                                                        getSwitchIcon(ActivityDetailEdit.this).setImageResource(R.drawable.booklist_switch_icon_invisible);
                                                    }
                                                });
                                            } else {
                                                update.mIsPublic = prevIsPublic;
                                            }
                                        } else {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            update.mIsPublic = prevIsPublic;
                                        }
                                    } catch (Exception jsonerr) {
                                        APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        update.mIsPublic = prevIsPublic;
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        // PopupWindow can throw when the anchor's window is no longer valid; the popup is then
        // simply not shown.
        try {
            popupWindow.showAsDropDown(anchorView, 0, yOffest);
        } catch (Exception e) {
            // a failure to show the popup is ignored
        }
    }

    /**
     * Replaces beanDetail with a new empty bean before parsing, so a reply whose msg is not "OK"
     * leaves that empty bean in place of the previous data.
     */
    private void parseDetail(String result) {
        beanDetail = new BeanDetail();
        try {
            JSONObject jsonObject = new JSONObject(result);

            // The check on "msg" ignores case, so "ok" and "OK" both pass.
            if ("OK".equalsIgnoreCase(jsonObject.getString("msg"))) {

                JSONObject body = jsonObject.getJSONObject("body");
                BeanDetail bookInfo = BookListJsonParser.parseBookListDetail(body);
                this.beanDetail = bookInfo;
                // A null parse result is stored as is, which makes refreshDetail show the
                // no-network view.
                if (bookInfo == null) return;
                totalCount = bookInfo.mBeanUpdate.mTotalBookCount;

                // The fields are filled in order, so a JSONException part-way through is only
                // logged and keeps whatever was parsed before it.
                JSONArray jsonArray = body.getJSONArray("books");
                this.beanDetail.mDetailBookList = BookListJsonParser.parseBookDetails(jsonArray);
                JSONObject book_additionObj = body.getJSONObject("addition_books");
                // optInt yields 0 when "total" is missing, where the getters on the neighbouring
                // lines throw instead.
                beanDetail.mBeanUpdate.mTotalRepNum = book_additionObj.optInt("total");
                JSONArray addition_booksArr = book_additionObj.getJSONArray("addition_books");
                this.beanDetail.mReplenishBookList = BookListJsonParser.parseReplenishBookList(addition_booksArr);

            }
        } catch (JSONException jsonerr) {
            LOG.e(jsonerr);
        }
    }

    /**
     * Sets the edit title and menu, then adds a play-trends view to the toolbar and registers it
     * with PlayEntryUtils.
     */
    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.booklist_detail_edit);
        mToolbar.inflateMenu(R.menu.menu_booklistdetail_edit);
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(this.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long), this.getResources()
                .getDimensionPixelSize(R.dimen.audio_play_trend_itempad), this.getResources()
                .getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addMenuView(playTrendsView);

        app.player.entry.PlayEntryUtils.addView(playTrendsView);

    }

    /**
     * Extends the base listener setup with the header controls, which all go through clickListener
     * into onViewClick.
     */
    @Override
    public void bindRetryListener() {
        super.bindRetryListener();
        commentLayout.setOnClickListener(clickListener);
        nameTv.setOnClickListener(clickListener);
        introduceTv.setOnClickListener(clickListener);
        replenishMoreTv.setOnClickListener(clickListener);
        switchIcon.setOnClickListener(clickListener);
        addBookButton.setOnClickListener(clickListener);


        // The name field accepts at most 15 characters.
        Util.limitInputLength(nameEdit, 15);
        Util.limitInputLength(introduceTv, 1000);

        // Between finger down and up the parent list may not intercept, so dragging inside the
        // description field scrolls the field and not the list. Returning false keeps the
        // EditText's own touch handling.
        introduceEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        // Hides the soft keyboard whenever list scrolling stops.
        listView.setIOnScrollIdleListener(new ViewLoadMore.ScrollIdleListener() {

            @Override
            public void onScrollIdle() {
                UiUtil.hideVirtualKeyboard(APP.getAppContext(), listView);
            }
        });
    }

    /**
     * Creates the API object lazily and reuses it for later reloads.
     */
    @Override
    public void loadData() {
        if (dataSource == null) {
            dataSource = new BookListApi();
        }
        dataSource.getBookListDetail(bookListId, "true", listener);
    }

    /**
     * Routes header taps; each branch that needs server data shows the network-error toast while
     * beanDetail is null.
     */
    @Override
    public void onViewClick(View v) {

        if (v == loadMoreView) {
            // Opening the replenish list also needs the name from the launch intent, passed
            // together with the total count and the current mCanAdd value.
            if (beanDetail == null || TextUtils.isEmpty(bookListId) || TextUtils.isEmpty(bookListName)) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            BookListNavigator.openBookListReplenish(APP.getCurrActivity(), beanDetail.mBeanUpdate.mTotalRepNum, bookListId,
                    bookListName, beanDetail.mBeanUpdate.mCanAdd);
        } else if (v == nameTv || v == introduceTv) {
            showBookListEditWindow();
        } else if (v == commentLayout) {
            if (beanDetail == null || TextUtils.isEmpty(bookListId)) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            CommentNavigator.openCommentList(this, bookListId, beanDetail.mBeanUpdate.mName, beanDetail.mBeanUpdate.mCanAdd);
        } else if (v == noNetView) {
            // A network type of -1 only shows the no-network toast; any other value retries the
            // load.
            if (DeviceInfor.getNetType(APP.getAppContext()) == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            } else {
                loadData();
            }
        } else if (v == switchIcon) {
            // The first label is used for the close option and the second for the open option, so
            // "for self" sets "private" and "for all" sets "public".
            showPopupMenu(switchIcon, APP.getString(R.string.booklist_detail_for_self), APP.getString(R.string.booklist_detail_for_all));
        } else if (v == replenishMoreTv) {
            showPopupMenu(replenishMoreTv, APP.getString(R.string.booklist_detail_close), APP.getString(R.string.booklist_detail_open));
        } else if (v == addBookButton) {
            // 4358 is the request code that onActivityResult checks for the add-book screen's
            // return.
            startAddBook(2, 4358);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the add-book screen reloads the list, whatever resultCode it carries.
        if (requestCode == 4358) {
            dataChanged = true;
            addBookDone = true;
            loadData();
            if (playTrendsView == null) {
                assembleToolbar();
            }
        }
    }


    /**
     * Picks the result before closing: 4359 when books were added; otherwise 4361 with the current
     * visibility as "canShare" when changeCount is odd; otherwise no result is set here.
     */
    @Override
    public void finish() {
        if (addBookDone) {
            ActivityDetailEdit.this.setResult(4359);
        } else if (changeCount % 2 == 1 && beanDetail != null) {
            Intent backIntent = new Intent();
            backIntent.putExtra("canShare", beanDetail.mBeanUpdate.mIsPublic);
            setResult(4361, backIntent);
        }
        super.finish();
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // A tap within the quick-click window is consumed without sharing.
        if (Util.inQuickClick()) return true;
        share();
        return super.onToolMenuItemClick(item);
    }

    @Override
    public void onNavigationClick(View v) {
        handleBack();
    }


    /**
     * Static accessors like this one take the activity as an argument, giving code outside the
     * class access to its private fields and methods.
     */
    public static ImageMenu getImageMenu(ActivityDetailEdit activityDetailEdit) {
        return activityDetailEdit.imageMenu;
    }

    public static ImageView getSwitchIcon(ActivityDetailEdit activityDetailEdit) {
        return activityDetailEdit.switchIcon;
    }

    /**
     * Returns the value it stored, so a call can be used as an expression.
     */
    public static int setChangeCount(ActivityDetailEdit activityDetailEdit, int changeCount) {
        activityDetailEdit.changeCount = changeCount;
        return changeCount;
    }

    public static int getChangeCount(ActivityDetailEdit activityDetailEdit) {
        return activityDetailEdit.changeCount;
    }

    public static boolean setSubmitting(ActivityDetailEdit activityDetailEdit, boolean isSubmitting) {
        activityDetailEdit.isSubmitting = isSubmitting;
        return isSubmitting;
    }

    public static WindowControl getWindowControl(ActivityDetailEdit activityDetailEdit) {
        return activityDetailEdit.mControl;
    }

    public static WindowControl getControl(ActivityDetailEdit activityDetailEdit) {
        return activityDetailEdit.mControl;
    }

    public static void updateIntroduce(ActivityDetailEdit activityDetailEdit, String introduce) {
        activityDetailEdit.showIntroduce(introduce);
    }

    public static void enableGestureAndDismiss(ActivityDetailEdit activityDetailEdit) {
        activityDetailEdit.enableGestureAndDismiss();
    }

    public static void dismissEditWindow(ActivityDetailEdit activityDetailEdit) {
        activityDetailEdit.dismissEditWindow();
    }

    public static void parseDetailStatic(ActivityDetailEdit activityDetailEdit, String result) {
        activityDetailEdit.parseDetail(result);
    }

    public static void submitEditFor(ActivityDetailEdit activityDetailEdit, String name, String intruduce) {
        activityDetailEdit.submitEdit(name, intruduce);
    }

    public static void applyBookListEditFor(ActivityDetailEdit activityDetailEdit, String name, String intruduce) {
        activityDetailEdit.applyBookListEdit(name, intruduce);
    }

    public static void setListLoading(ActivityDetailEdit activityDetailEdit, boolean isLoading) {
        activityDetailEdit.applyListLoading(isLoading);
    }

    public static void refreshDetail(ActivityDetailEdit activityDetailEdit) {
        activityDetailEdit.refreshDetail();
    }

    public static void updateReplenishIcon(ActivityDetailEdit activityDetailEdit, int lock_open) {
        activityDetailEdit.setReplenishIcon(lock_open);
    }

    /**
     * Opens the editor in per-book mode (type 2) with the book's current introduction.
     */
    public void showBookIntroEdit(final BeanDetailBook bookDetail) {
        setGuestureEnable(false);
        final WindowBookListEdit windowEdit = new WindowBookListEdit(ActivityDetailEdit.this);
        windowEdit.setIntruduce(bookDetail.mBookIntruduce);
        windowEdit.setCurrentType(2);
        windowEdit.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {
            @Override
            public void onClickCancel() {
                enableGestureAndDismiss();
            }

            @Override
            public void onClickComplete(WindowBookListEdit.Content content) {
                if (windowEdit.getCurrentType() == 2) {
                    // The loop checks that the book is still in the loaded list; on a match it
                    // marks the passed bookDetail with the new text.
                    for (AbsBeanDetail item : beanDetail.mDetailBookList) {
                        if (bookDetail.mBookId.equals(item.mBookId)) {
                            bookDetail.temp.flag = true;
                            bookDetail.temp.text = content.description;
                        }
                    }
                    // Resubmits the current name and description, so both update fields come out
                    // null and the request carries the book edit; the empty-description check
                    // passes because hasModifiedBook now returns true.
                    submitEditFor(ActivityDetailEdit.this, beanDetail.mBeanUpdate.mName, beanDetail.mBeanUpdate.mDescription);
                }
            }
        });

        mControl.show(900000010, windowEdit);

    }
}
