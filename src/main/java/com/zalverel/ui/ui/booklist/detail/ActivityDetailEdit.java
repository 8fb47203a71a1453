/*
 * Drives an editable book-list detail screen: it fetches the list's detail, fills a list header
 * with name, introduction, counters and two switches, and lets the owner rename the list, change
 * its description, edit per-book notes, change who may see it, change whether others may add
 * books, and add books. Detail replies arrive on detailListener, are parsed into detail by
 * parseDetailResponse and drawn on the UI thread by updateHeader. Text edits go through a
 * WindowBookListEdit shown in mControl under one window id and are sent by submitBookListEdit. The
 * switch popups write the new value into detail.mBeanUpdate before the request and put the old one
 * back on failure. The static flags hasChanged and hasAddedBook and the counter modifyCount
 * decide, in finish, which result goes back to the caller.
 */
package com.zalverel.ui.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;
import com.torbedor.iReader.ui.window.WindowBookListEdit;
import com.torbedor.iReader.ui.window.WindowControl;

import java.util.ArrayList;
import java.util.Iterator;

import booklist.BookAdapter;
import booklist.CommentActionHelper;
import booklist.CommentJsonParser;
import booklist.OptionPopupWindow;
import booklist.TextUtil;

import router.BookListNavigator;
import router.CommentNavigator;

import util.StringUtils;

import layout.ViewInflater;

import net.HttpEventListener;

import theme.ThemeApplier;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetailEdit extends AbsActivityDetail {
    public static final String EDIT_DETAIL_SHOW = "editDetailShow";
    /**
     * Computed once, when the class loads, as 100 dp in pixels from the application context.
     */
    public static final int DP_100 = Util.dipToPixel2(APP.getAppContext(), 100);
    /**
     * Static, so every instance shares it and it outlives this screen. It is set true after a
     * successful name, introduction, visibility, add-permission or book change, and nothing in
     * this class clears it.
     */
    public static boolean hasChanged = false;
    /**
     * Static flag set when the add-book screen returns. onCreate resets it for each new screen,
     * and finish gives it priority over every other result.
     */
    public static boolean hasAddedBook = false;
    public EditText nameEditText;
    public ImageMenu titleMenu;
    public EditText introEditText;
    public ImageView switchImage;
    public TextView addBookText;
    public TextView commentNumTv;
    public TextView likeNumTv;
    public LinearLayout commentLayout;
    public String bookListName;
    public PlayTrendsView playTrendsView;
    public GuideUI guideUI;
    public TextView collectNumTv;
    /**
     * Starts in normal mode. resetToNormal puts it back there, and getStatus exposes it to other
     * code.
     */
    public Status status = Status.STATUS_NORMAR;
    /**
     * Counts successful visibility changes, and finish reads its parity. One public-to-private
     * switch gives 1 and a result is returned. Switching back again gives 2, and no visibility
     * result is set.
     */
    public int modifyCount = 0;
    /**
     * Only message type 5 with a non-null payload is handled: the payload is read as the JSON
     * reply string, parsed into detail, and the header is then redrawn. Any other type, or a null
     * payload, leaves the screen as it was.
     */
    public HttpEventListener detailListener = new HttpEventListener() {
        @Override
        public void onHttpEvent(int msgType, Object msgObj) {
            if (msgType != 5) {
                return;
            }
            if (msgObj != null) {
                String obj = (String) msgObj;
                parseDetailResponse(obj);
                updateHeader();
            }
        }
    };
    /**
     * Blocks a second submitBookListEdit while one request is in flight. The type 0 and type 5
     * response branches set it back to false.
     */
    public boolean isSubmitting = false;

    public enum Status {
        STATUS_EDIT,
        STATUS_NORMAR
    }

    /**
     * Does the same steps as dismissEditWindow but posts them through runOnUiThread, so network
     * callbacks can call it. It turns the back gesture on again and closes the window shown under
     * id 900000010.
     */
    private void restoreEditWindow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityDetailEdit.this.setGuestureEnable(true);
                ActivityDetailEdit.this.mControl.dissmiss(900000010);
            }
        });
    }

    /**
     * Shared by the hardware back key and the toolbar's navigation button. When the edit window is
     * showing, back only closes it. Otherwise, or when mControl is null, the activity finishes.
     */
    private void handleBack() {
        WindowControl windowControl = this.mControl;
        if (windowControl == null || !windowControl.isShowing(900000010)) {
            finish();
        } else {
            restoreEditWindow();
        }
    }

    /**
     * Runs on the caller's thread, so the edit windows use it from their own cancel callbacks.
     */
    private void dismissEditWindow() {
        setGuestureEnable(true);
        this.mControl.dissmiss(900000010);
    }

    /**
     * Returns true at the first BeanDetailBook whose temp.flag is set; showBookIntroEdit sets that
     * flag for the edited book. Entries of other bean types are skipped. A null detail, null list
     * or empty list give false.
     */
    private boolean hasEditedBook() {
        if (this.detail == null) {
            return false;
        }
        ArrayList arrayList = this.detail.mDetailBookList;
        if (arrayList == null || arrayList.size() <= 0) {
            return false;
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            AbsBeanDetail absBeanDetail = (AbsBeanDetail) it.next();
            if ((absBeanDetail instanceof BeanDetailBook) && ((BeanDetailBook) absBeanDetail).temp.flag) {
                return true;
            }
        }
        return false;
    }

    /**
     * detail is replaced by an empty bean before parsing, so a reply whose msg is not OK leaves
     * that empty bean, not null and not the earlier detail. A null result from parseBeanDetail
     * leaves detail null, and updateHeader then shows the no-network view. A JSONException is only
     * logged, and any fields assigned before it stay set.
     */
    private void parseDetailResponse(String str) {
        this.detail = new BeanDetail();
        try {
            JSONObject jSONObject = new JSONObject(str);
            if ("OK".equalsIgnoreCase(jSONObject.getString("msg"))) {
                JSONObject jSONObject2 = jSONObject.getJSONObject("body");
                BeanDetail beanDetail = CommentJsonParser.parseBeanDetail(jSONObject2);
                this.detail = beanDetail;
                if (beanDetail != null) {
                    // The total book count read from the update bean becomes replenishThreshold
                    // for the base class.
                    this.replenishThreshold = beanDetail.mBeanUpdate.mTotalBookCount;
                    this.detail.mDetailBookList = CommentJsonParser.parseBookList(jSONObject2.getJSONArray("books"));
                    // addition_books is read twice: as an object inside body, then as an array
                    // inside that object. The object's total becomes mTotalRepNum, which
                    // onLoadMoreClick later passes to the addition list screen.
                    JSONObject jSONObject3 = jSONObject2.getJSONObject("addition_books");
                    this.detail.mBeanUpdate.mTotalRepNum = jSONObject3.optInt("total");
                    this.detail.mReplenishBookList = CommentJsonParser.parseReplenishList(jSONObject3.getJSONArray("addition_books"));
                }
            }
        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    /**
     * An empty or null introduction shows a placeholder prompt in the accent colour; other text is
     * shown in the primary colour. Cutting the text must wait for a layout pass, because
     * getLineCount and getLayout only hold valid values after the text view has been laid out.
     */
    private void showIntro(String str) {
        if (TextUtils.isEmpty(str)) {
            this.userNameTv.setText(APP.getString(R.string.booklist_detail_add_description));
            this.userNameTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
        } else {
            this.userNameTv.setText(str);
            this.userNameTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }
        this.userNameTv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first. The cut then runs once per showIntro call,
                // and setting the shortened text does not start it again.
                ActivityDetailEdit.this.userNameTv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Cut the introduction down to three lines
                if (ActivityDetailEdit.this.userNameTv.getLineCount() > 3) {
                    StringBuilder sb = new StringBuilder();
                    // getLineEnd(2) is the character offset where the third line ends, and one
                    // more character is dropped before the ellipsis is added. If the third line
                    // ends at offset 90, characters 0 to 88 are kept and three dots appended.
                    sb.append(ActivityDetailEdit.this.userNameTv.getText().subSequence(0, ActivityDetailEdit.this.userNameTv.getLayout().getLineEnd(2) - 1));
                    sb.append("...");
                    ActivityDetailEdit.this.userNameTv.setText(sb.toString());
                }
            }
        });
    }

    /**
     * The title menu view is shown only for a public list, compared without case, and hidden for
     * any other value of mIsPublic. Nothing happens while detail is null or the menu view is
     * absent.
     */
    private void updateMenuVisibility() {
        if (this.detail != null) {
            if ("public".equalsIgnoreCase(this.detail.mBeanUpdate.mIsPublic)) {
                ImageMenu imageMenu = this.titleMenu;
                if (imageMenu != null && imageMenu.getMenuView() != null) {
                    this.titleMenu.getMenuView().setVisibility(View.VISIBLE);
                }
            } else {
                ImageMenu imageMenu2 = this.titleMenu;
                if (imageMenu2 != null && imageMenu2.getMenuView() != null) {
                    this.titleMenu.getMenuView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs on the UI thread after the server accepts a text edit. Edit mode is switched on before
     * resetToNormal, so the adapter refresh inside it happens in edit mode. The switch back to
     * false is posted and runs on a later turn of the handler's queue. The new name and
     * introduction are then stored in detail.mBeanUpdate, where later submits compare against
     * them, and shown in the header.
     */
    private void applyBookListUpdate(String name, String intro) {
        hasChanged = true;
        setAdapterEnabled(true);
        resetToNormal();
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                ActivityDetailEdit.this.setAdapterEnabled(false);
            }
        });
        BeanUpdate beanUpdate = this.detail.mBeanUpdate;
        beanUpdate.mName = name;
        beanUpdate.mDescription = intro;
        this.descTv.setText(name);
        showIntro(intro);
        APP.showToast(APP.getString(R.string.booklist_detail_update_sucess));
    }

    /**
     * Switches the add-book text between an enabled look with the accent colour and selector
     * background and a disabled look with the disable colour. In this class only resetToNormal
     * calls it, and always with true.
     */
    private void setAddButtonState(boolean enable) {
        if (enable) {
            this.addBookText.setEnabled(true);
            this.addBookText.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            this.addBookText.setBackgroundResource(R.drawable.booklist_add_book_selector);
            return;
        }
        this.addBookText.setEnabled(false);
        this.addBookText.setTextColor(APP.getResources().getColor(R.color.color_dark_text_disable));
        this.addBookText.setBackgroundResource(R.drawable.booklist_add_book_unalbe);
    }

    /**
     * Posted to the UI thread because detailListener calls it. A null detail shows only the
     * no-network view. Otherwise it increments pageNum, builds a new book adapter from
     * mDetailBookList on every reply, and fills the header's counters, tag, creation time, name
     * and introduction.
     */
    private void updateHeader() {
        runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("SetTextI18n")
            public void run() {
                if (ActivityDetailEdit.this.detail == null) {
                    ActivityDetailEdit.this.noNetView.setVisibility(View.VISIBLE);
                    return;
                }
                ActivityDetailEdit.this.noNetView.setVisibility(View.GONE);
                // mType 2 shows the status label and 1 hides it. Any other value leaves its
                // visibility unchanged.
                if (2 == ActivityDetailEdit.this.detail.mType) {
                    ActivityDetailEdit.this.statusTv.setVisibility(View.VISIBLE);
                } else if (1 == ActivityDetailEdit.this.detail.mType) {
                    ActivityDetailEdit.this.statusTv.setVisibility(View.GONE);
                }
                ActivityDetailEdit.this.pageNum++;
                // A new BookAdapter replaces any earlier one on each reply and is wired to the
                // load-more listener. A null or empty list only reports zero books.
                if (ActivityDetailEdit.this.detail.mDetailBookList != null && ActivityDetailEdit.this.detail.mDetailBookList.size() > 0) {
                    ActivityDetailEdit.this.onBooksAdded(ActivityDetailEdit.this.detail.mDetailBookList.size());
                    ActivityDetailEdit.this.loadMoreListView.setVisibility(View.VISIBLE);
                    ActivityDetailEdit activityDetailEdit = ActivityDetailEdit.this;
                    activityDetailEdit.recommendAdapter = new BookAdapter(null, activityDetailEdit.detail.mDetailBookList, ActivityDetailEdit.this, true, ActivityDetailEdit.this.bookListId);
                    ActivityDetailEdit.this.recommendAdapter.setType(ActivityDetailEdit.this.detail.mType);
                    ActivityDetailEdit.this.loadMoreListView.setILoadMoreListener(ActivityDetailEdit.this.loadMoreListener);
                    ActivityDetailEdit.this.loadMoreListView.setAdapter(ActivityDetailEdit.this.recommendAdapter);
                    ActivityDetailEdit.this.recommendAdapter.notifyDataSetChanged();
                } else {
                    ActivityDetailEdit.this.onBooksAdded(0);
                }
                // The creation time is turned into a string by concatenation before TextUtil
                // formats it.
                ActivityDetailEdit.this.loadingTipTv.setText(TextUtil.formatTime(ActivityDetailEdit.this.detail.mCreateTime + ""));
                ActivityDetailEdit.this.bookCountTv.setText(APP.getString(R.string.booklist_detail_tag) + ActivityDetailEdit.this.detail.mTag);
                ActivityDetailEdit.this.collectNumTv.setText(ActivityDetailEdit.this.detail.mFavNum + "");
                ActivityDetailEdit.this.commentNumTv.setText(ActivityDetailEdit.this.detail.mCommentNum + "");
                ActivityDetailEdit.this.likeNumTv.setText(ActivityDetailEdit.this.detail.mLikeNum + "");
                ActivityDetailEdit.this.descTv.setText(ActivityDetailEdit.this.detail.mBeanUpdate.mName);
                ActivityDetailEdit.this.showIntro(ActivityDetailEdit.this.detail.mBeanUpdate.mDescription);
                // An mCanAdd of yes, in any case, shows the open icon. Every other value, null
                // included, shows the closed one.
                if ("yes".equalsIgnoreCase(ActivityDetailEdit.this.detail.mBeanUpdate.mCanAdd)) {
                    ActivityDetailEdit.this.showReplenishIcon(R.drawable.booklist_replenish_open);
                } else {
                    ActivityDetailEdit.this.showReplenishIcon(R.drawable.booklist_replenish_close);
                }
                // A public list shows the menu and the visible switch icon, then returns. Any
                // other value falls through to the hidden menu and the invisible icon.
                if ("public".equalsIgnoreCase(ActivityDetailEdit.this.detail.mBeanUpdate.mIsPublic)) {
                    if (ActivityDetailEdit.this.titleMenu != null && ActivityDetailEdit.this.titleMenu.getMenuView() != null) {
                        ActivityDetailEdit.this.titleMenu.getMenuView().setVisibility(View.VISIBLE);
                    }
                    ActivityDetailEdit.this.switchImage.setImageResource(R.drawable.booklist_switch_icon_visible);
                    return;
                }
                if (ActivityDetailEdit.this.titleMenu != null && ActivityDetailEdit.this.titleMenu.getMenuView() != null) {
                    ActivityDetailEdit.this.titleMenu.getMenuView().setVisibility(View.GONE);
                }
                ActivityDetailEdit.this.switchImage.setImageResource(R.drawable.booklist_switch_icon_invisible);
            }
        });
    }

    /**
     * Loads the bitmap for drawableId through VolleyLoader and sets it as a 20 dp square drawable
     * above rightContentTv's text. Gravity 16 is Gravity.CENTER_VERTICAL, and the text itself
     * becomes three spaces.
     */
    private void showReplenishIcon(int drawableId) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(VolleyLoader.getInstance().get(APP.getAppContext(), drawableId));
        int dipToPixel2 = Util.dipToPixel2(getApplicationContext(), 20);
        bitmapDrawable.setBounds(0, 0, dipToPixel2, dipToPixel2);
        this.rightContentTv.setGravity(16);
        this.rightContentTv.setText("   ");
        this.rightContentTv.setCompoundDrawables(null, bitmapDrawable, null, null);
    }

    /**
     * Nothing opens while detail is null. Back gestures stay off while the window is up, until
     * dismissEditWindow or restoreEditWindow turns them on again. The window opens in type 1,
     * filled with the name shown in the header and the stored description, or an empty string when
     * that is null or empty.
     */
    private void showEditDialog() {
        if (this.detail != null) {
            setGuestureEnable(false);
            final WindowBookListEdit windowBookListEdit = new WindowBookListEdit(this);
            windowBookListEdit.setCurrentType(1);
            if (this.descTv.getText() != null) {
                windowBookListEdit.setBookListName(this.descTv.getText().toString());
            }
            String str = this.detail.mBeanUpdate.mDescription;
            if (TextUtils.isEmpty(str)) {
                windowBookListEdit.setIntruduce("");
            } else {
                windowBookListEdit.setIntruduce(str);
            }
            windowBookListEdit.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {
                @Override
                public void onClickCancel() {
                    ActivityDetailEdit.this.dismissEditWindow();
                }

                @Override
                public void onClickComplete(WindowBookListEdit.Content content) {
                    // Completion is handled only while the window is still in type 1. A name that
                    // is blank after trimming shows a toast and leaves the window open. Otherwise
                    // the untrimmed name and the description are submitted.
                    if (windowBookListEdit.getCurrentType() == 1) {
                        WindowBookListEdit.BookListContent bookListContent = (WindowBookListEdit.BookListContent) content;
                        if (TextUtils.isEmpty(bookListContent.name.trim())) {
                            APP.showToast(APP.getString(R.string.booklist_detail_name_is_empty));
                        } else {
                            ActivityDetailEdit.this.submitBookListEdit(bookListContent.name, bookListContent.description);
                        }
                    }
                }
            });
            this.mControl.show(900000010, windowBookListEdit);
        }
    }

    /**
     * Builds a two-option popup for one of two anchors. Both labels are measured at 12 sp. The
     * width is the wider label plus 15 dp on each side, but never less than 100 dp. At density 2,
     * a 60 px label gives 60 + 60 = 120 px, which is below the 200 px minimum, so the popup is 200
     * px wide.
     */
    private void showSwitchPopup(final View anchorView, String str, String str2) {
        Paint paint = new Paint();
        paint.setTextSize((float) Util.sp2px(APP.getAppContext(), 12.0f));
        int max = (int) Math.max(Math.max(paint.measureText(str), paint.measureText(str2)) + ((float) (Util.dipToPixel(APP.getAppContext(), 15.0f) * 2)), (float) Util.dipToPixel(APP.getAppContext(), 100.0f));
        // A y offset of minus the anchor's measured height moves the popup's top from the anchor's
        // bottom edge up to its top edge when showAsDropDown places it.
        int i = -anchorView.getMeasuredHeight();
        int i2 = R.layout.booklist_detail_pop_switch;
        // The night layout is picked when the general reading config has night mode enabled.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            i2 = R.layout.booklist_detail_pop_switch_night;
        }
        final OptionPopupWindow optionPopupWindow = new OptionPopupWindow(ViewInflater.inflate(IreaderApplication.getInstance(), i2), max, -2);
        optionPopupWindow.setFirstOption(str);
        optionPopupWindow.setSecondOption(str2);
        optionPopupWindow.setOnOptionClickListener(new OptionPopupWindow.OnOptionClickListener() {
            @Override
            public void onClick(View view) {
                // The popup closes before any check, so a fast click or a missing detail still
                // dismisses it.
                optionPopupWindow.dismiss();
                if (view == optionPopupWindow.getFirstOptionView()) {
                    if (TextUtil.isFastClick()) {
                        return;
                    }
                    // For rightContentTv, the first option sets mCanAdd to yes. No request is sent
                    // if it is already yes, in any case.
                    if (anchorView == ActivityDetailEdit.this.rightContentTv) {
                        if (ActivityDetailEdit.this.detail == null) {
                            APP.showToast(R.string.tip_net_error);
                        } else if (!"yes".equalsIgnoreCase(ActivityDetailEdit.this.detail.mBeanUpdate.mCanAdd)) {
                            // The old value is saved and the new one is written into detail before
                            // the request, because updateSettings is given detail itself. Type 0,
                            // a null payload, a reply whose msg is not ok, and any exception each
                            // restore the saved value.
                            final BeanUpdate canAddUpdate = ActivityDetailEdit.this.detail.mBeanUpdate;
                            final String prevCanAdd = canAddUpdate.mCanAdd;
                            ActivityDetailEdit.this.detail.mBeanUpdate.mCanAdd = "yes";
                            new CommentActionHelper().updateSettings(ActivityDetailEdit.this.detail, new HttpEventListener() {
                                @Override
                                public void onHttpEvent(int msgType, Object msgObj) {
                                    // Type 0 counts as failure, and type 5 carries the reply text.
                                    // Any other type leaves the new value in place with no toast.
                                    if (msgType != 0) {
                                        if (msgType == 5) {
                                            try {
                                                if (msgObj != null) {
                                                    JSONObject jSONObject = new JSONObject((String) msgObj);
                                                    if ("ok".equalsIgnoreCase(jSONObject.getString("msg"))) {
                                                        // Only an ok msg, compared without case, sets
                                                        // hasChanged and swaps the icon. The icon change is
                                                        // posted to the UI thread because it happens inside
                                                        // a network callback.
                                                        ActivityDetailEdit.hasChanged = true;
                                                        APP.showToast(APP.getString(R.string.booklist_detail_name_can_add));
                                                        ActivityDetailEdit.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ActivityDetailEdit.this.showReplenishIcon(R.drawable.booklist_replenish_open);
                                                            }
                                                        });
                                                    } else {
                                                        canAddUpdate.mCanAdd = prevCanAdd;
                                                    }
                                                } else {
                                                    canAddUpdate.mCanAdd = prevCanAdd;
                                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                                }
                                            } catch (Exception unused) {
                                                canAddUpdate.mCanAdd = prevCanAdd;
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        }
                                    } else {
                                        canAddUpdate.mCanAdd = prevCanAdd;
                                        APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                    }
                                }
                            });
                        }
                    } else if (anchorView == ActivityDetailEdit.this.switchImage) {
                        if (ActivityDetailEdit.this.detail == null) {
                            APP.showToast(R.string.tip_net_error);
                        } else if (!"public".equalsIgnoreCase(ActivityDetailEdit.this.detail.mBeanUpdate.mIsPublic)) {
                            final BeanUpdate visUpdate = ActivityDetailEdit.this.detail.mBeanUpdate;
                            final String prevIsPublic = visUpdate.mIsPublic;
                            ActivityDetailEdit.this.detail.mBeanUpdate.mIsPublic = "public";
                            new CommentActionHelper().updateSettings(ActivityDetailEdit.this.detail, new HttpEventListener() {
                                @Override
                                public void onHttpEvent(int msgType, Object msgObj) {
                                    if (msgType != 0) {
                                        if (msgType == 5) {
                                            try {
                                                if (msgObj != null) {
                                                    JSONObject jSONObject = new JSONObject((String) msgObj);
                                                    if ("ok".equalsIgnoreCase(jSONObject.getString("msg"))) {
                                                        ActivityDetailEdit.hasChanged = true;
                                                        // Only visibility changes increase modifyCount.
                                                        // Add-permission changes leave it alone.
                                                        ActivityDetailEdit.this.modifyCount++;
                                                        APP.showToast(APP.getString(R.string.booklist_detail_name_all_see));
                                                        ActivityDetailEdit.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (ActivityDetailEdit.this.titleMenu != null && ActivityDetailEdit.this.titleMenu.getMenuView() != null) {
                                                                    ActivityDetailEdit.this.titleMenu.getMenuView().setVisibility(View.VISIBLE);
                                                                }
                                                                ActivityDetailEdit.this.switchImage.setImageResource(R.drawable.booklist_switch_icon_visible);
                                                            }
                                                        });
                                                    } else {
                                                        visUpdate.mIsPublic = prevIsPublic;
                                                    }
                                                } else {
                                                    visUpdate.mIsPublic = prevIsPublic;
                                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                                }
                                            } catch (Exception unused) {
                                                visUpdate.mIsPublic = prevIsPublic;
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        }
                                    } else {
                                        visUpdate.mIsPublic = prevIsPublic;
                                        APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                    }
                                }
                            });
                        }
                    }
                } else if (view == optionPopupWindow.getSecondOptionView()) {
                    if (TextUtil.isFastClick()) {
                        return;
                    }
                    if (anchorView == ActivityDetailEdit.this.rightContentTv) {
                        if (ActivityDetailEdit.this.detail == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Any value other than no, null included, sends the request.
                        if (!"no".equalsIgnoreCase(ActivityDetailEdit.this.detail.mBeanUpdate.mCanAdd)) {
                            final BeanUpdate canAddUpdate = ActivityDetailEdit.this.detail.mBeanUpdate;
                            final String prevCanAdd = canAddUpdate.mCanAdd;
                            ActivityDetailEdit.this.detail.mBeanUpdate.mCanAdd = "no";
                            new CommentActionHelper().updateSettings(ActivityDetailEdit.this.detail, new HttpEventListener() {
                                @Override
                                public void onHttpEvent(int msgType, Object msgObj) {
                                    if (msgType != 0) {
                                        if (msgType == 5) {
                                            try {
                                                if (msgObj != null) {
                                                    JSONObject jSONObject = new JSONObject((String) msgObj);
                                                    if ("ok".equalsIgnoreCase(jSONObject.getString("msg"))) {
                                                        ActivityDetailEdit.hasChanged = true;
                                                        APP.showToast(APP.getString(R.string.booklist_detail_name_can_not_add));
                                                        ActivityDetailEdit.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ActivityDetailEdit.this.showReplenishIcon(R.drawable.booklist_replenish_close);
                                                            }
                                                        });
                                                    } else {
                                                        canAddUpdate.mCanAdd = prevCanAdd;
                                                    }
                                                } else {
                                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                                    canAddUpdate.mCanAdd = prevCanAdd;
                                                }
                                            } catch (Exception unused) {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                                canAddUpdate.mCanAdd = prevCanAdd;
                                            }
                                        }
                                    } else {
                                        APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        canAddUpdate.mCanAdd = prevCanAdd;
                                    }
                                }
                            });
                        }
                    } else if (anchorView == ActivityDetailEdit.this.switchImage) {
                        if (ActivityDetailEdit.this.detail == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // A null mIsPublic also passes this check and is changed to private.
                        if (!"private".equalsIgnoreCase(ActivityDetailEdit.this.detail.mBeanUpdate.mIsPublic)) {
                            final BeanUpdate visUpdate = ActivityDetailEdit.this.detail.mBeanUpdate;
                            final String prevIsPublic = visUpdate.mIsPublic;
                            ActivityDetailEdit.this.detail.mBeanUpdate.mIsPublic = "private";
                            new CommentActionHelper().updateSettings(ActivityDetailEdit.this.detail, new HttpEventListener() {
                                @Override
                                public void onHttpEvent(int msgType, Object msgObj) {
                                    if (msgType != 0) {
                                        if (msgType == 5) {
                                            try {
                                                if (msgObj != null) {
                                                    JSONObject jSONObject = new JSONObject((String) msgObj);
                                                    if ("ok".equalsIgnoreCase(jSONObject.getString("msg"))) {
                                                        ActivityDetailEdit.hasChanged = true;
                                                        ActivityDetailEdit.this.modifyCount++;
                                                        APP.showToast(APP.getString(R.string.booklist_detail_name_self_see));
                                                        ActivityDetailEdit.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (ActivityDetailEdit.this.titleMenu != null && ActivityDetailEdit.this.titleMenu.getMenuView() != null) {
                                                                    ActivityDetailEdit.this.titleMenu.getMenuView().setVisibility(View.GONE);
                                                                }
                                                                ActivityDetailEdit.this.switchImage.setImageResource(R.drawable.booklist_switch_icon_invisible);
                                                            }
                                                        });
                                                    } else {
                                                        visUpdate.mIsPublic = prevIsPublic;
                                                    }
                                                } else {
                                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                                    visUpdate.mIsPublic = prevIsPublic;
                                                }
                                            } catch (Exception unused) {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                                visUpdate.mIsPublic = prevIsPublic;
                                            }
                                        }
                                    } else {
                                        APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        visUpdate.mIsPublic = prevIsPublic;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        // Showing the popup can throw. Any exception is swallowed, and then no popup appears.
        try {
            optionPopupWindow.showAsDropDown(anchorView, 0, i);
        } catch (Exception unused) {
        }
    }

    /**
     * Does nothing until updateHeader has created an adapter.
     */
    private void setAdapterEnabled(boolean canAdd) {
        BookAdapter bookAdapter = this.recommendAdapter;
        if (bookAdapter != null) {
            bookAdapter.setEditMode(canAdd);
        }
    }

    /**
     * Sends an edit of the name, the introduction and any flagged book notes. Calls are dropped
     * while a request is in flight or during TextUtil's fast-click window, and a null detail only
     * shows a network-error toast. The list edit window calls it with the typed values.
     * showBookIntroEdit calls it with the stored values, so that only book notes differ.
     */
    private void submitBookListEdit(final String name, final String intro) {
        if (!this.isSubmitting) {
            if (!TextUtil.isFastClick()) {
                BeanDetail beanDetail = this.detail;
                if (beanDetail == null) {
                    APP.showToast(R.string.tip_net_error);
                    return;
                }
                this.isSubmitting = true;
                CommentActionHelper commentActionHelper = new CommentActionHelper();
                // Only changed fields are sent, the others stay null
                String str = !this.detail.mBeanUpdate.mName.equals(name) ? name : null;
                // With stored name A and description B, submitting A and C sends null for the name
                // and C for the description.
                String str2 = !this.detail.mBeanUpdate.mDescription.equals(intro) ? intro : null;
                // str2 can only be empty when intro is, so this rejects any empty introduction
                // unless a book note was edited. A book-note submit with an empty stored
                // description still goes through, because hasEditedBook is true. isSubmitting is
                // cleared so the user can try again.
                if (StringUtils.isEmpty(str2) && StringUtils.isEmpty(intro) && !hasEditedBook()) {
                    APP.showToast("书单描述不能为空");
                    this.isSubmitting = false;
                    return;
                }
                commentActionHelper.updateBookList(str, str2, beanDetail, new HttpEventListener() {
                    @Override
                    public void onHttpEvent(int msgType, Object msgObj) {
                        if (msgType != 0) {
                            if (msgType == 5) {
                                try {
                                    if (msgObj != null) {
                                        final JSONObject jSONObject = new JSONObject((String) msgObj);
                                        // A non-zero code keeps the edit window open: the branch
                                        // returns before the restoreEditWindow at the end, so the
                                        // server message can appear next to the field.
                                        final int i = jSONObject.getInt("code");
                                        if (i != 0) {
                                            final WindowBookListEdit windowBookListEdit = (WindowBookListEdit) ActivityDetailEdit.this.mControl.getWindow(900000010);
                                            final String string = jSONObject.getString("msg");
                                            ActivityDetailEdit.this.isSubmitting = false;
                                            ActivityDetailEdit.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // 31213 puts the server message under the title
                                                    // field, 31214 and 31216 under the introduction, and
                                                    // 31215 under both. Any other non-zero code shows
                                                    // the message as a toast.
                                                    if (i == 31213) {
                                                        windowBookListEdit.getTitlefilterPromptTv().setVisibility(View.VISIBLE);
                                                        windowBookListEdit.getTitlefilterPromptTv().setText(string);
                                                    } else if (i == 31214) {
                                                        windowBookListEdit.getContentfilterPromptTv().setVisibility(View.VISIBLE);
                                                        windowBookListEdit.getContentfilterPromptTv().setText(string);
                                                    } else if (i == 31215) {
                                                        windowBookListEdit.getContentfilterPromptTv().setVisibility(View.VISIBLE);
                                                        windowBookListEdit.getTitlefilterPromptTv().setVisibility(View.VISIBLE);
                                                        windowBookListEdit.getContentfilterPromptTv().setText(string);
                                                        windowBookListEdit.getTitlefilterPromptTv().setText(string);
                                                    } else if (i == 31216) {
                                                        windowBookListEdit.getContentfilterPromptTv().setVisibility(View.VISIBLE);
                                                        windowBookListEdit.getContentfilterPromptTv().setText(string);
                                                    } else {
                                                        APP.showToast(string);
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                        // Code 0 applies the update and clears isSubmitting on the
                                        // UI thread. restoreEditWindow below then closes the
                                        // window.
                                        ActivityDetailEdit.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ActivityDetailEdit.this.applyBookListUpdate(name, intro);
                                                ActivityDetailEdit.this.isSubmitting = false;
                                            }
                                        });
                                    } else {
                                        // A null payload clears the flag and shows the failure
                                        // toast; the final restoreEditWindow still runs.
                                        ActivityDetailEdit.this.isSubmitting = false;
                                        APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                    }
                                } catch (Exception unused) {
                                    // A parse failure closes the window here, and the final
                                    // restoreEditWindow below runs as well.
                                    ActivityDetailEdit.this.restoreEditWindow();
                                    ActivityDetailEdit.this.isSubmitting = false;
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        } else {
                            ActivityDetailEdit.this.isSubmitting = false;
                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                        }
                        // Reached after success, a null payload, a caught exception, type 0 or any
                        // type other than 5, but never after a non-zero code.
                        ActivityDetailEdit.this.restoreEditWindow();
                    }
                });
                return;
            }
        }
    }

    /**
     * Inflates the edit header and binds its views to fields shared with the base class: descTv
     * holds the list name, userNameTv the introduction, bookCountTv the tag and loadingTipTv the
     * creation time. The header is added before setAdapter(null), because ListView on older
     * Android releases rejects headers added after an adapter is set. The closed add icon shows
     * until a reply says otherwise.
     */
    @Override
    public void findReplenishViews() {
        super.findReplenishViews();
        this.headerView = View.inflate(APP.getAppContext(), R.layout.booklist_detail_edit_head, null);
        this.collectNumTv = (TextView) this.headerView.findViewById(R.id.booklist_collect_num_tv);
        this.commentLayout = (LinearLayout) this.headerView.findViewById(R.id.ll_comment);
        this.commentNumTv = (TextView) this.headerView.findViewById(R.id.booklist_comment_num_tv);
        this.likeNumTv = (TextView) this.headerView.findViewById(R.id.booklist_like_num_tv);
        this.bookCountTv = (TextView) this.headerView.findViewById(R.id.booklist_tag_tv);
        this.descTv = (TextView) this.headerView.findViewById(R.id.booklist_name_tv);
        this.userNameTv = (TextView) this.headerView.findViewById(R.id.booklist_intruduce_tv);
        this.statusTv = (TextView) this.headerView.findViewById(R.id.ask_booklist_tv);
        this.loadingTipTv = (TextView) this.headerView.findViewById(R.id.booklist_time_tv);
        this.addBookText = (TextView) this.headerView.findViewById(R.id.add_book);
        this.switchImage = (ImageView) this.headerView.findViewById(R.id.booklist_switch_iv);
        this.nameEditText = (EditText) this.headerView.findViewById(R.id.booklist_name_etv);
        this.introEditText = (EditText) this.headerView.findViewById(R.id.booklist_intruduce_etv);
        this.loadMoreListView.addHeaderView(this.headerView);
        showReplenishIcon(R.drawable.booklist_replenish_close);
        this.loadMoreListView.setAdapter(null);
    }

    /**
     * Creates the CommentActionHelper on first use and reuses it for retries from the no-network
     * view. Replies go to detailListener, and the "true" argument is the value getSortType
     * returns.
     */
    @Override
    public void requestDetail() {
        if (this.requester == null) {
            this.requester = new CommentActionHelper();
        }
        this.requester.requestDetail(this.bookListId, "true", this.detailListener);
    }

    /**
     * One click handler for the header views, chosen by identity. The addition list needs detail,
     * bookListId and bookListName, and the comments screen needs detail and bookListId. A missing
     * one shows a network-error toast. The no-network view retries only when DeviceInfor reports a
     * network type other than -1.
     */
    @Override
    public void onLoadMoreClick(View view) {
        if (view == this.loadMoreLayout) {
            BeanDetail beanDetail = this.detail;
            if (beanDetail == null || TextUtils.isEmpty(this.bookListId) || TextUtils.isEmpty(this.bookListName)) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            BookListNavigator.openReplenishList(APP.getCurrActivity(), this.detail.mBeanUpdate.mTotalRepNum, this.bookListId, this.bookListName, beanDetail.mBeanUpdate.mCanAdd);
        } else if (view == this.descTv || view == this.userNameTv) {
            showEditDialog();
        } else if (view == this.commentLayout) {
            BeanDetail beanDetail2 = this.detail;
            if (beanDetail2 == null || TextUtils.isEmpty(this.bookListId)) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            String str = this.bookListId;
            BeanUpdate beanUpdate = this.detail.mBeanUpdate;
            CommentNavigator.openComments(this, str, beanUpdate.mName, beanUpdate.mCanAdd);
        } else if (view == this.noNetView) {
            if (DeviceInfor.getNetType(APP.getAppContext()) == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
                return;
            }
            requestDetail();
        } else if (view == this.switchImage) {
            // Each anchor gets its own pair of labels, and showSwitchPopup branches on which
            // anchor it was given.
            showSwitchPopup(this.switchImage, APP.getString(R.string.booklist_detail_for_self), APP.getString(R.string.booklist_detail_for_all));
        } else if (view == this.rightContentTv) {
            showSwitchPopup(this.rightContentTv, APP.getString(R.string.booklist_detail_close), APP.getString(R.string.booklist_detail_open));
        } else if (view == this.addBookText) {
            // Request code 4358 comes back through onActivityResult, which reloads the detail.
            startAddBook(2, 4358);
        }
    }

    @Override
    public void requestReplenish() {
        // Sets the edit screen's layout as the activity's content view.
        setContentView(R.layout.booklist_detail_edit);
    }

    @Override
    public void bindNoNetListener() {
        // All clickable header views share loadMoreClickListener. Util.limitInputLength is applied
        // with 15 to the name editor and 1000 to the introduction text view.
        super.bindNoNetListener();
        this.commentLayout.setOnClickListener(this.loadMoreClickListener);
        this.descTv.setOnClickListener(this.loadMoreClickListener);
        this.userNameTv.setOnClickListener(this.loadMoreClickListener);
        this.rightContentTv.setOnClickListener(this.loadMoreClickListener);
        this.switchImage.setOnClickListener(this.loadMoreClickListener);
        this.addBookText.setOnClickListener(this.loadMoreClickListener);
        Util.limitInputLength(this.nameEditText, 15);
        Util.limitInputLength(this.userNameTv, 1000);
        // Keep the list from stealing the scroll gesture while the introduction is edited
        this.introEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                // Action 0 is MotionEvent.ACTION_DOWN and 1 is ACTION_UP. The parent may not
                // intercept from down until up, and false is always returned, so the EditText
                // still handles the touch itself.
                if (action == 0) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                } else if (action != 1) {
                    return false;
                } else {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            }
        });
        // When the list comes to rest after a scroll, the soft keyboard is hidden.
        this.loadMoreListView.setIOnScrollIdleListener(new ViewLoadMore.OnScrollIdleListener() {
            @Override
            public void onScrollIdle() {
                UiUtil.hideVirtualKeyboard(APP.getAppContext(), ActivityDetailEdit.this.loadMoreListView);
            }
        });
    }

    /**
     * Puts the header back in display mode. The add button is enabled, the plain name and
     * introduction views are shown and their editors hidden, the menu follows the public flag, the
     * toolbar title is reset and the adapter is refreshed.
     */
    public void resetToNormal() {
        this.status = Status.STATUS_NORMAR;
        setAddButtonState(true);
        this.descTv.setVisibility(View.VISIBLE);
        this.nameEditText.setVisibility(View.GONE);
        this.userNameTv.setVisibility(View.VISIBLE);
        this.introEditText.setVisibility(View.GONE);
        updateMenuVisibility();
        this.mToolbar.setTitle((CharSequence) APP.getString(R.string.booklist_detail_edit));
        notifyAdapterChanged();
    }

    public Status getStatus() {
        return this.status;
    }

    /**
     * Does nothing until an adapter exists.
     */
    public void notifyAdapterChanged() {
        BookAdapter bookAdapter = this.recommendAdapter;
        if (bookAdapter != null) {
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Edits one book's note in a type 2 window, filled with its current introduction. Back
     * gestures stay off until the window closes.
     */
    public void showBookIntroEdit(final BeanDetailBook bean) {
        setGuestureEnable(false);
        final WindowBookListEdit windowBookListEdit = new WindowBookListEdit(this);
        windowBookListEdit.setIntruduce(bean.mBookIntruduce);
        windowBookListEdit.setCurrentType(2);
        windowBookListEdit.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {
            @Override
            public void onClickCancel() {
                ActivityDetailEdit.this.dismissEditWindow();
            }

            @Override
            public void onClickComplete(WindowBookListEdit.Content content) {
                if (windowBookListEdit.getCurrentType() == 2) {
                    // The loop only checks that the bean's id is still in the loaded list. On a
                    // match it flags the passed bean and stores the new text in its temp, where
                    // hasEditedBook later finds it.
                    for (AbsBeanDetail absBeanDetail : ActivityDetailEdit.this.detail.mDetailBookList) {
                        if (bean.mBookId.equals(absBeanDetail.mBookId)) {
                            bean.temp.flag = true;
                            BeanDetailBook beanDetailBook = bean;
                            beanDetailBook.temp.text = content.description;
                        }
                    }
                    ActivityDetailEdit activityDetailEdit = ActivityDetailEdit.this;
                    BeanUpdate beanUpdate = activityDetailEdit.detail.mBeanUpdate;
                    // Passing the stored name and description makes submitBookListEdit send null
                    // for both text fields.
                    activityDetailEdit.submitBookListEdit(beanUpdate.mName, beanUpdate.mDescription);
                }
            }
        });
        this.mControl.show(900000010, windowBookListEdit);
    }

    @Override
    public void assembleToolbar() {
        // Sets the title and menu, then adds a PlayTrendsView sized from three dimensions and
        // padded equally on every side. Its own theme handling is turned off, it gets an explicit
        // colour filter from ThemeManager, and ThemeApplier runs on it last.
        this.mToolbar.setTitle(R.string.booklist_detail_edit);
        this.mToolbar.inflateMenu(R.menu.menu_booklistdetail_edit);
        this.playTrendsView = new PlayTrendsView(this);
        this.playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        this.playTrendsView.setApplyTheme(false);
        this.playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        this.playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int dimension = (int) getResources().getDimension(R.dimen.play_icon_padding);
        this.playTrendsView.setPadding(dimension, dimension, dimension, dimension);
        this.mToolbar.addMenuView(this.playTrendsView);
        ThemeApplier.apply(this.playTrendsView);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        GuideUI guide = this.guideUI;
        // Key code 4 is KeyEvent.KEYCODE_BACK. While the guide is showing, back only dismisses it,
        // and the event is consumed before onKeyDown can treat it as a back press.
        if (guide != null && guide.isShowing() && keyEvent.getKeyCode() == 4) {
            this.guideUI.dismiss();
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public String getSortType() {
        return "true";
    }

    @Override
    public void finish() {
        // An added book takes priority and returns 4359 with no data. Otherwise, an odd
        // modifyCount with detail present returns 4361 with the current mIsPublic under canShare.
        // An even count and no added book set no result here.
        if (hasAddedBook) {
            setResult(4359);
        } else if (this.modifyCount % 2 == 1) {
            BeanDetail beanDetail = this.detail;
            if (beanDetail != null) {
                Intent intent = new Intent();
                intent.putExtra("canShare", beanDetail.mBeanUpdate.mIsPublic);
                setResult(4361, intent);
            }
        }
        super.finish();
    }

    @Override
    public boolean handleMessage(Message message) {
        return super.handleMessage(message);
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Any return from request code 4358 sets both flags, reloads the detail and rebuilds the
        // toolbar, whatever the result code or data.
        if (i == 4358) {
            hasChanged = true;
            hasAddedBook = true;
            refreshDetail();
            initToolbar();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The static flag is reset and the extras are read before super.onCreate, so they are in
        // place for anything the base class does during creation. A missing extra leaves
        // bookListId or bookListName null, and the click handlers treat that as a network error.
        hasAddedBook = false;
        Intent intent = getIntent();
        this.bookListId = intent.getStringExtra("bookListId");
        this.bookListName = intent.getStringExtra("bookListName");
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK. It is always consumed and sent through handleBack; other
        // keys go to the base class.
        if (i != 4) {
            return super.onKeyDown(i, keyEvent);
        }
        handleBack();
        return true;
    }

    @Override
    public void onNavigationClick(View view) {
        // The toolbar's navigation button behaves the same as the back key.
        handleBack();
    }

    /**
     * Left empty without calling super, so a new intent for a running instance changes neither
     * bookListId nor the list shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem menuItem) {
        // A click within Util's quick-click window is consumed and ignored. Otherwise any menu
        // item shares the list, and the base class then still handles the item.
        if (Util.inQuickClick()) {
            return true;
        }
        shareBookList();
        return super.onToolMenuItemClick(menuItem);
    }
}
