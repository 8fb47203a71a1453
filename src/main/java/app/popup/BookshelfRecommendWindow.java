/*
 * Builds and runs a popup over the current activity that offers up to three recommended books to
 * add to the bookshelf. checkNewBooks handles the regular task and checkOldUserWindow the one-time
 * old-user task; each reads a cached task JSON and, when the current time lies inside that task's
 * window, calls scheduleFromJson. scheduleFromJson records the task id and mode in fields and
 * calls fetchBooks, which requests the book list. The parsed WindowGroup goes to showBooks on the
 * UI thread, which stores display bookkeeping, adds the layout hidden to the activity's decor view
 * and enqueues the window. show() fades the view in, the buttons call dequeue(), and dismiss()
 * fades it out, removes it and notifies the dismiss listener.
 */
package app.popup;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AnimImageView;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.account.BaseLoginTask;
import zalverel.alarm.CachePaths;
import zalverel.dialog.BasePopupWindow;
import app.localstore.TmpBookPrefs;
import app.util2.BitmapUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds its state in instance fields that a call to scheduleFromJson sets and that showBooks reads
 * later, after the network reply arrives.
 */
public class BookshelfRecommendWindow extends BasePopupWindow {
    public static final int OLD_USER_FIRST_SHOW_TYPE = 3;
    public static final String RUN_TIMES_KEY = "RunTimes" + Device.APP_UPDATE_VERSION;
    public static final String OLD_USR_FIRST_SHOW_KEY = "oldUsrAndFirstShow";
    public static final int STATUS_NONE = 0;
    public static final int STATUS_SHOWN = 1;
    public static final int STATUS_ALREADY_DONE = 1;
    public static final String OLD_USER_KEY_SUFFIX = "oduf";
    /**
     * Bit position that marks an old-user pass inside the display flag. For example, task id 12
     * becomes 12 | (1 << 30) = 1073741836.
     */
    public static final int FLAG_SHIFT_BIT = 30;
    /**
     * The activity's decor view, so the popup overlays the whole window. It is set in
     * scheduleFromJson, and the view is added to it only when it is non-null.
     */
    public ViewGroup container;
    /**
     * Inflated popup layout. It is non-null only from showBooks until clearView runs after the
     * fade-out, so it doubles as the "popup exists" marker.
     */
    public View rootView;
    /**
     * Task id of the pending popup, copied in scheduleFromJson and turned into the stored flag in
     * showBooks.
     */
    public int displayFlags;
    public DoneCallback dismissListener;
    /**
     * Set only at the end of showBooks, once the view is built and attached.
     */
    public boolean isReady;
    /**
     * Chooses the old-user branch of showBooks.
     */
    public boolean isOldUserMode;
    public BookshelfRecommendWindow(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public int getPriority() {
        return 5;
    }

    @Override
    public boolean canShow() {
        return true;
    }

    @Override
    public void enqueue() {
        // Ignores calls that come in the same quick-click span as an earlier tap, so a rapid
        // double trigger cannot queue the window twice.
        if (Util.inQuickClick()) {
            return;
        }
        super.enqueue();
    }

    public void dismissIfReady() {
        // Enqueues the window only after showBooks has built the view.
        if (isReady) {
            enqueue();
        }
    }

    /**
     * isShown is true only when the view and every ancestor are visible and the view is attached,
     * so a view added but still GONE counts as not visible.
     */
    public boolean isVisibleNow() {
        View view = rootView;
        return view != null && view.isShown();
    }


    @Override
    public void dismiss() {
        // Acts only when the view is attached. Otherwise nothing runs, and clearView and the
        // dismiss listener are not reached on this path.
        if (container != null && rootView != null && rootView.getParent() != null) {
            Animation anim = new AlphaAnimation(1f, 0f);
            // Keeps the view at zero alpha after the fade, so it does not flash back before it is
            // removed.
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posting defers the removal until after the animation callback has returned,
                    // instead of detaching the animating view inside its own listener.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            container.removeView(rootView);
                            // Must follow removeView: clearView nulls rootView, which the removal
                            // still needs.
                            clearView();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            anim.setDuration(200);
            rootView.startAnimation(anim);
        }
    }

    @Override
    public boolean isShowing() {
        // Same test as isVisibleNow: attached and visible through all ancestors.
        return rootView != null && rootView.isShown();
    }

    /**
     * 检查是否有推荐书籍
     */
    public void checkNewBooks() {
        // The parsed task gives the display window. Trace with start 1000 and end 2000: now 1500
        // schedules the popup, now 2500 records the id as done, and now 1000 or 2000 exactly
        // matches neither branch because both comparisons are strict, so nothing happens.
        String json = CachePaths.getInstance().getCachedString("10");
        JSONObject jsonObject = RecommendPrefs.readJson(json);
        // No cached task, or text that RecommendPrefs.readJson does not turn into an object, means
        // no popup.
        if (jsonObject == null) {
            return;
        }
        WindowTask windowTask = new WindowTask();
        windowTask.parse(jsonObject);
        long nowTime = System.currentTimeMillis();
        if (nowTime > windowTask.startTime && nowTime < windowTask.endTime) {
            scheduleFromJson(jsonObject, false);
        } else if (nowTime > windowTask.endTime) {
            RecommendPrefs.saveDisplayFlags(windowTask.id);
        }
    }

    private void scheduleFromJson(JSONObject jsonObject, boolean isOldUser) {
        // Without a current activity there is no decor view to attach to, so nothing is fetched.
        if (APP.getCurrActivity() == null) {
            return;
        }
        container = (ViewGroup) APP.getCurrActivity().getWindow().getDecorView();
        WindowTask windowEntity = new WindowTask();
        windowEntity.parse(jsonObject);
        // These two fields carry the mode and the id across the asynchronous request to showBooks.
        isOldUserMode = isOldUser;
        displayFlags = windowEntity.id;
        fetchBooks(String.valueOf(windowEntity.id), windowEntity.fid);
    }

    @Override
    public void dequeue() {
        super.dequeue();
    }

    private void fetchBooks(String id, String fid) {
        // The fid gates on the free-control mode. In mode 5 only tasks with fid "73" go ahead, and
        // in every other mode tasks with that fid are skipped.
        if (FreeControl.getInstance().getCurrentMode() == 5) {
            if (!"73".equals(fid)) {
                return;
            }
        } else {
            if ("73".equals(fid)) {
                return;
            }
        }
        String url = URL.appendURLParamNoSign(URL.URL_BOOKSHELF_SEND_BOOK);
        Map<String, String> pairs = new ArrayMap<>();
        pairs.put("id", id);
        pairs.put("usr", Account.getInstance().getUserName());
        // Signing runs on the map after id and usr are added, so any entries it puts in the map
        // are appended too.
        BaseLoginTask.signParams(pairs);
        Set<String> Id = pairs.keySet();
        // Each pair, including what signParams added, is appended to the query as name=value after
        // an "&".
        for (String ids : Id) {
            String name = ids;
            String value = pairs.get(ids);
            url += "&" + name + "=" + value;
        }
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventCallback(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int type, Object obj) {
                // 5: download succeeded
                if (type == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                        if (obj == null) {
                            return;
                        }
                        try {
                            // Any parse failure lands in the empty catch below, so no popup is
                            // built. That includes a missing body, which fails on the optString
                            // call.
                            JSONObject json = new JSONObject((String) obj);
                            int code = json.optInt("code", -1);
                            if (code == 0) {
                                WindowGroup group = new WindowGroup();
                                JSONObject body = json.optJSONObject("body");
                                // The group fields are filled from body keys that differ from
                                // their names: groupName holds "id", groupType holds "title",
                                // groupId holds "desc".
                                group.groupName = body.optString("id");
                                group.groupType = body.optString("title");
                                group.groupId = body.optString("desc");
                                JSONArray bookItems = body.optJSONArray("books");
                                if (bookItems != null) {
                                    // If "books" is absent, items stays null and showBooks returns
                                    // without doing anything.
                                    group.items = new ArrayList();
                                    for (int i = 0; i < bookItems.length(); i++) {
                                        WindowGroup.WindowGroupItem twGroupItem = new WindowGroup.WindowGroupItem();
                                        JSONObject jsonItem = bookItems.optJSONObject(i);
                                        // Per item, itemUrl gets "id", itemName gets "name",
                                        // itemType gets the cover URL and itemId gets the action
                                        // string later passed to JavascriptAction.
                                        twGroupItem.itemUrl = jsonItem.optString("id", "");
                                        twGroupItem.itemName = jsonItem.optString("name");
                                        twGroupItem.itemType = jsonItem.optString("cover");
                                        twGroupItem.itemId = jsonItem.optString("action");
                                        group.items.add(twGroupItem);
                                    }
                                }
                                // The HTTP callback is not assumed to run on the UI thread, and
                                // showBooks inflates and attaches views, so it is posted there.
                                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showBooks(group);
                                    }
                                });
                            }
                        } catch (Exception e) {

                        }
                }
            }
        });
        httpChannel.get(url);
    }

    @Override
    public void show() {
        // Does nothing until showBooks has built the view. When it runs, it fades in over 200 ms,
        // makes the view visible and reports an exposure event.
        if (rootView != null) {
            Animation anim = new AlphaAnimation(0f, 1f);
            anim.setDuration(200);
            rootView.startAnimation(anim);
            rootView.setVisibility(View.VISIBLE);
            APP.sendEmptyMessage(1800000);
            Map<String, String> params = new ArrayMap<>();
            params.put("page_type", "bookshelf");
            params.put("cli_res_type", "expose");
            params.put("block_type", "window");
            params.put("block_name", "书架推荐书籍弹窗");
            BEvent.showEvent(params, true, null);
        }
    }

    private void clearView() {
        // Nulling rootView makes isShowing and isVisibleNow false and lets a later showBooks build
        // a new view.
        rootView = null;
        if (dismissListener != null) {
            // The listener is cleared after its call, so it fires at most once per registration.
            dismissListener.onDone();
            setDismissListener(null);
        }
        WindowManager2.getInstance().setMessageCallback(null);
    }

    public void setDismissListener(DoneCallback dismissCallback) {
        dismissListener = dismissCallback;
    }

    public boolean dismissIfShowing() {
        View view = rootView;
        // Returns true whenever the popup is visible, even when a quick click swallows the close,
        // so the caller still treats the event as handled.
        if (view != null && view.isShown()) {
            if (Util.inQuickClick()) {
                return true;
            }
            dequeue();
            return true;
        }
        return false;
    }

    private void showBooks(final WindowGroup group) {
        // A missing group or missing book list leaves all preferences unchanged. An empty list, by
        // contrast, still passes through the flag bookkeeping below.
        if (group == null || group.items == null) {
            return;
        }
        SPHelperTemp.getInstance().setString("window_showed_time", Util.getCurrDate() + ""); //设置弹窗弹出的时间
        // Trace with id 12: in normal mode, 12 >> 30 = 0, so the id is stored as a done flag. In
        // old-user mode, (12 | 1 << 30) >> 30 = 1, which matches STATUS_ALREADY_DONE. Ids from 0
        // up to 2^30 - 1 leave the top bits clear on their own.
        int flag = displayFlags;
        if (isOldUserMode) {
            flag = flag | (1 << FLAG_SHIFT_BIT); //最后两位字节留个弹窗类型扽，旧用户首次打开只弹一次，后面任然正常弹
        }
        if ((flag >> FLAG_SHIFT_BIT) == STATUS_ALREADY_DONE) { //只取前两位字节，前两位字节放弹窗类型，为1代表首次弹出
            // Old-user pass: stores the first-show type, drops the cached old-user task so it is
            // not offered again, and logs the pop04 event.
            SPHelperTemp.getInstance().setInt(OLD_USR_FIRST_SHOW_KEY, OLD_USER_FIRST_SHOW_TYPE);
            RecommendPrefs.remove("10oduf");
            BEvent.event("pop04", "1");
        } else {
            RecommendPrefs.putInt("pop05", flag);
            RecommendPrefs.saveDisplayFlags(flag);
        }

        // The bookkeeping above has already run, so a task with no books is still marked as
        // handled.
        if (group.items.size() <= 0) {
            return;
        }
        rootView = View.inflate(APP.getAppContext(), R.layout.bookshelf_add_book, null);
        // The empty listener makes the root clickable, so taps on the overlay are consumed instead
        // of reaching the bookshelf beneath.
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        TextView titleTv = rootView.findViewById(R.id.add_book_title);
        TextView descTv = rootView.findViewById(R.id.add_book_se_text);
        if (!TextUtils.isEmpty(group.groupType))
            titleTv.setText(group.groupType);
        if (!TextUtils.isEmpty(group.groupId))
            descTv.setText(group.groupId);

        final TextView leftNameTv = rootView.findViewById(R.id.left_book_name);
        final TextView middleNameTv = rootView.findViewById(R.id.middle_book_name);
        final TextView rightNameTv = rootView.findViewById(R.id.right_book_name);
        final AnimImageView leftIv = rootView.findViewById(R.id.left_image_view);
        final AnimImageView middleIv = rootView.findViewById(R.id.middle_image_view);
        final AnimImageView rightIv = rootView.findViewById(R.id.right_image_view);

        leftIv.setIsDrawCoverShadow(true);
        leftIv.setIsDrawAroundShadow(true);
        leftIv.setHWRatio(4 / 3f);
        middleIv.setIsDrawCoverShadow(true);
        middleIv.setIsDrawAroundShadow(true);
        middleIv.setHWRatio(4 / 3f);
        rightIv.setIsDrawCoverShadow(true);
        rightIv.setIsDrawAroundShadow(true);
        rightIv.setHWRatio(4 / 3f);

        final View knowBtn = rootView.findViewById(R.id.cloud_btn_know);
        View leftContainer = rootView.findViewById(R.id.left_book_container);
        View middleContainer = rootView.findViewById(R.id.middle_book_container);
        View rightContainer = rootView.findViewById(R.id.right_book_container);
        final ImageView leftCheckImg = rootView.findViewById(R.id.left_check_image);
        final ImageView middleCheckImg = rootView.findViewById(R.id.middle_check_image);
        final ImageView rightCheckImg = rootView.findViewById(R.id.right_check_image);
        View.OnClickListener checkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to the left check image when the id matches no case.
                ImageView cbImage = leftCheckImg;
                switch (v.getId()) {
                    case R.id.left_book_container:
                        cbImage = leftCheckImg;
                        break;
                    case R.id.right_book_container:
                        cbImage = rightCheckImg;
                        break;
                    case R.id.middle_book_container:
                        cbImage = middleCheckImg;
                        break;
                }
                // A null tag counts as unchecked. Toggling swaps both the tag and the icon, and
                // the tags are the only selection state that the confirm button reads.
                if (cbImage.getTag() != null && (Boolean) cbImage.getTag()) {
                    cbImage.setImageResource(R.drawable.bookshelf_edit_unselected);
                    cbImage.setTag(false);
                } else {
                    cbImage.setImageResource(R.drawable.bookshelf_edit_selected);
                    cbImage.setTag(true);
                }
                Boolean leftFlag = (Boolean) leftCheckImg.getTag();
                Boolean middleFlag = (Boolean) middleCheckImg.getTag();
                Boolean rightFlag = (Boolean) rightCheckImg.getTag();
                // The confirm button looks enabled while at least one book is selected, and grey
                // otherwise.
                if (leftFlag || middleFlag || rightFlag) {
                    knowBtn.setBackgroundResource(R.drawable.bg_shape_ring_blue_selector);
                } else {
                    knowBtn.setBackgroundResource(R.drawable.bg_shape_ring_cannot_click);
                }
            }
        };
        // The left book starts selected. Middle and right start unselected and are switched on
        // below only when those books exist, so every shown book starts checked and a missing slot
        // never counts.
        leftCheckImg.setTag(true);
        middleCheckImg.setTag(false);
        rightCheckImg.setTag(false);

        leftContainer.setOnClickListener(checkListener);
        leftNameTv.setText(group.items.get(0).itemName);
        // itemType carries the cover URL. The image is loaded into a local icon path, and the
        // image view is left as it is on error or an invalid bitmap.
        final String imgUrl1 = group.items.get(0).itemType;//cover
        if (!TextUtils.isEmpty(imgUrl1)) {
            final String localPath = FileDownloadConfig.getDownloadFullIconPath(imgUrl1);
            VolleyLoader.getInstance().get(imgUrl1, localPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (BitmapUtils.isBitmapInvalid(response.mBitmap)) {
                        return;
                    }
                    leftIv.setImageBitmap(response.mBitmap, true);
                }
            });
        }

        // The middle slot is shown and clickable only when a second book exists.
        if (group.items.size() > 1) {
            middleCheckImg.setTag(true);
            middleContainer.setOnClickListener(checkListener);
            middleContainer.setVisibility(View.VISIBLE);
            middleNameTv.setText(group.items.get(1).itemName);
            String imgUrl2 = group.items.get(1).itemType;//cover
            if (!TextUtils.isEmpty(imgUrl2)) {
                final String localPath2 = FileDownloadConfig.getDownloadFullIconPath(imgUrl2);
                VolleyLoader.getInstance().get(imgUrl2, localPath2, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (BitmapUtils.isBitmapInvalid(response.mBitmap)) {
                            return;
                        }
                        middleIv.setImageBitmap(response.mBitmap, true);
                    }

                });
            }
        }
        // The right slot is shown and clickable only when a third book exists.
        if (group.items.size() > 2) {
            rightCheckImg.setTag(true);
            rightContainer.setOnClickListener(checkListener);
            rightContainer.setVisibility(View.VISIBLE);
            rightNameTv.setText(group.items.get(2).itemName);
            String imgUrl3 = group.items.get(2).itemType;//cover
            if (!TextUtils.isEmpty(imgUrl3)) {
                final String localPath3 = FileDownloadConfig.getDownloadFullIconPath(imgUrl3);
                VolleyLoader.getInstance().get(imgUrl3, localPath3, new ImageListener() {

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (BitmapUtils.isBitmapInvalid(response.mBitmap)) {
                            return;
                        }
                        rightIv.setImageBitmap(response.mBitmap, true);
                    }

                });
            }
        }
        knowBtn.setOnClickListener(new View.OnClickListener() {//点击书后跳转

            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                Boolean leftFlag = (Boolean) leftCheckImg.getTag();
                Boolean middleFlag = (Boolean) middleCheckImg.getTag();
                Boolean rightFlag = (Boolean) rightCheckImg.getTag();
                // With nothing selected the tap is ignored, matching the grey button state.
                if (!leftFlag && !middleFlag && !rightFlag) {
                    return;
                }
                // With no network, nothing is opened and the popup stays up.
                if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                    APP.showToast(R.string.online_net_error_tip);
                    return;
                }

                JavascriptAction JavascriptAction = new JavascriptAction();
                // The size checks and the flags together ensure only existing, checked slots are
                // opened, in the order left, middle, right, through one JavascriptAction.
                if (group.items.size() > 0 && leftFlag) {
                    openBook(JavascriptAction, group.items.get(0));
                }
                if (group.items.size() > 1 && middleFlag) {
                    openBook(JavascriptAction, group.items.get(1));
                }
                if (group.items.size() > 2 && rightFlag) {
                    openBook(JavascriptAction, group.items.get(2));
                }
                // Closes the popup after the books are opened, then logs the join_bookshelf click.
                dequeue();
                Map<String, String> params = new ArrayMap<>();
                params.put("page_type", "bookshelf");
                params.put("cli_res_type", "join_bookshelf");
                params.put("block_type", "window");
                params.put("block_name", "书架推荐书籍弹窗");
                BEvent.clickEvent(params, true, null);
            }
        });
        View closeBtn = rootView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                dequeue();
                Map<String, String> params = new ArrayMap<>();
                params.put("page_type", "bookshelf");
                params.put("cli_res_type", "close");
                params.put("block_type", "window");
                params.put("block_name", "书架推荐书籍弹窗");
                BEvent.clickEvent(params, true, null);
            }
        });
        // Added hidden, so nothing appears until show() makes it visible.
        rootView.setVisibility(View.GONE);
        if (container != null) {
            container.addView(rootView);
        }
        // isReady is set before enqueue so that dismissIfReady can re-enqueue a built popup later.
        isReady = true;
        enqueue();
    }

    public void checkOldUserWindow() {
        // The old-user task is cached as a JSON array, and only its first element is used. A
        // missing, malformed or empty entry throws and is only logged.
        String json = CachePaths.getInstance().getCachedString("10oduf");
        try {
            JSONObject jsonObject = new JSONArray(json).getJSONObject(0);
            WindowTask windowTask = new WindowTask();
            windowTask.parse(jsonObject);
            long nowTime = System.currentTimeMillis();
            if (nowTime > windowTask.startTime && nowTime < windowTask.endTime) {
                // Uses the same strict time window as checkNewBooks, but marks the run as old-user
                // so showBooks takes its one-time branch.
                scheduleFromJson(jsonObject, true);
            } else if (nowTime > windowTask.endTime) {
                RecommendPrefs.remove("10oduf");  //过期了删掉上次的标记
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void openBook(JavascriptAction JavascriptAction, WindowGroup.WindowGroupItem item) {
        // Records a per-book marker keyed by the item's "id" value before running its action
        // string as a command.
        TmpBookPrefs.getInstance().putBoolean("sp_key_bk_wd_origin_" + item.itemUrl, true);
        JavascriptAction.do_command(item.itemId);
    }
}
