/*
 * Builds the bookshelf header view: it inflates its layout into itself, binds the child views, and
 * shows sign-in state, today's read time and a scrolling ticker of recommended book descriptions.
 * Recommended books arrive through setData and sign-in info through setSignData or loadSignData;
 * both call setupPushList, which reads the shared books list, so the ticker is only filled once
 * setData has stored books. Clicks on the sign container, login text, time layout and sign view
 * are all forwarded to one outside listener. The daily hint animation and the read-time tip are
 * gated by values stored through BookShelfPopHelper.
 */
package com.torbedor.iReader.sign;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import app.localstore.BookShelfPopHelper;
import action.ReadActivityInfo;
import action.BookDigestManager;
import app.bookshelf.links.BookshelfSyncManager;
import zalverel.bookshelf.ShelfPopWindow;
import app.adsdk.RewardVideoPreloader;

import java.util.ArrayList;
import java.util.List;

public class DigestLayoutNew extends RelativeLayout implements View.OnClickListener {
    public float scale = 1f;
    public Context context;
    public AutoScrollTextView pushTextView;
    public TextView loginPushUnloginText;
    public View rightArrow;
    public RelativeLayout signContainer;
    public TextView signText;
    public TextView readTimeText, loginText;
    /**
     * Receives every click that onClick forwards; while null, clicks on the bound views do
     * nothing.
     */
    public View.OnClickListener viewClickListener;
    public View signView;
    public Typeface numberTypeface;
    public LinearLayout timeLayout;
    public ImageView backgroundImage;
    public ShelfPopWindow tipPopup;
    /**
     * Flattened recommended books; setupPushList builds one ticker string per entry in the same
     * order, so ticker index i maps to books.get(i) in the click handler.
     */
    public List<ShelfRecBookData.BooksBean> books;
    public ImageView signAnimImage;

    /**
     * Only the Context constructor exists, so the view is built in code; all inflation and binding
     * happens in init.
     */
    public DigestLayoutNew(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    private void loadSignData() {
        setSignData(BookDigestManager.getInstance().getSignData());
    }

    /**
     * Must run after inflation, because findViewById searches the children that init has just
     * attached.
     */
    private void bindViews() {
        readTimeText = (TextView) findViewById(R.id.tv_read_time);
        loginText = (TextView) findViewById(R.id.tv_login);
        rightArrow = findViewById(R.id.iv_right_arrow);
        signText = (TextView) findViewById(R.id.bookshelf_viewhead_sign);
        signContainer = (RelativeLayout) findViewById(R.id.rl_bookshelf_viewhead_sign);
        signView = findViewById(R.id.view_sign);
        pushTextView = (AutoScrollTextView) findViewById(R.id.tv_login_push);
        loginPushUnloginText = (TextView) findViewById(R.id.tv_login_push_unlogin);
        timeLayout = (LinearLayout) findViewById(R.id.ll_time);
        backgroundImage = (ImageView) findViewById(R.id.view_bg);
        signAnimImage = (ImageView) findViewById(R.id.iv_sign_amin);
        pushTextView.setWindowsFocusAmin(true);
        signContainer.setOnClickListener(this);
        loginText.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        signView.setOnClickListener(this);
        pushTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // When the welfare feature is off, the sign entry is removed from the layout entirely.
        if (!FreeControl.getInstance().isShowWelfare()) {
            signContainer.setVisibility(View.GONE);
        }
        // A failed font load is swallowed; numberTypeface stays null and the read-time text keeps
        // its default font.
        try {
            numberTypeface = Typeface.createFromAsset(getContext().getAssets(), "Number.ttf");
        } catch (Exception e) {
        }
        if (numberTypeface != null) {
            readTimeText.setTypeface(numberTypeface);
        }
    }

    private void init(Context context) {
        // With this view as the root, View.inflate attaches the layout and returns this view
        // itself, so hiding v hides the whole header.
        View v = View.inflate(context, R.layout.bookshelf_viewhead, this);
        if (Util.needFirstEditionPingBi()) {
            v.setVisibility(View.GONE);
        }
        bindViews();
    }

    /**
     * Runs only when logged in and books is non-null; each call replaces the ticker strings and
     * its click listener.
     */
    private void setupPushList() {
        if (PluginRely.isLoginSuccess()) {
            List<String> strList = new ArrayList<>();
            if (books != null) {
                for (ShelfRecBookData.BooksBean book : books) {
                    strList.add(book.getDesc());
                }
                pushTextView.setStrList(strList);
                pushTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rapid repeat taps are ignored.
                        if (PluginRely.inQuickClick()) {
                            return;
                        }
                        int currentIndex = pushTextView.getCurrentIndex();
                        String url = books.get(currentIndex).getUrl();
                        // The context is cast to Activity, so this view must be created with an
                        // Activity context; when the helper does not open a read detail, the
                        // generic opener handles the URL.
                        if (!Util.isGoToReadDetail(url, (Activity) context, Util.getMoreJson("书架推荐"))) {
                            PluginRely.startActivityOrFragment((Activity) context, url, null);
                        }
                        // 书架-点击走马灯广告位
                        EventMapData showMsgGainRed = new EventMapData();
                        showMsgGainRed.page_type = "bookshelf";
                        showMsgGainRed.page_name = "书架页";
                        showMsgGainRed.cli_res_type = "trotting_adpos";
                        showMsgGainRed.cli_res_name = "书架点击走马灯广告位";
                        showMsgGainRed.station_uid = "S162481175724512";
                        // The fields mark the page and the clicked resource for this tracking
                        // event.
                        Util.clickEvent(showMsgGainRed);
                    }
                });
            }
        }
    }

    /**
     * Shelf sync is only started for a logged-in user; the two flags are passed as false.
     */
    private void refreshShelfData() {
        if (PluginRely.isLoginSuccess()) {
            //sync shelf data
            BookshelfSyncManager.getInstance().syncInternal(false, false);
        }

    }

    /**
     * Stores today's date before starting, so the first call of a day shows the hint and later
     * calls that day fall into the empty branch and do nothing.
     */
    public void showTodayAnimation() {
        if (Util.isToday(BookShelfPopHelper.getInstance().getInt("show_today_amin", 0))) {
        } else {
            BookShelfPopHelper.getInstance().putInt("show_today_amin", Util.getCurrDate());
            signAnimImage.setVisibility(VISIBLE);
            TranslateAnimation animation = new TranslateAnimation(0, Util.dipToPixel(context, 79), 0, 0);
            animation.setDuration(1000);
            // The hint slides 79dp to the right over one second and restarts until the view
            // clears the animation.
            animation.setRepeatCount(Animation.INFINITE);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            animation.setRepeatMode(Animation.RESTART);
            signAnimImage.startAnimation(animation);
        }


    }

    /**
     * Bitmask: bit 4 reloads sign data and bit 2 refreshes read time; e.g. flag 6 does both, flag
     * 1 does neither. A missing ReadActivityInfo shows "0".
     */
    public void updateByFlags(int flag) {
        // 签到数据
        if ((flag & 4) == 4) {
            loadSignData();
        }
        // 阅读时长
        if ((flag & 2) == 2) {
            ReadActivityInfo info = BookDigestManager.getInstance().getRecDataPublic();
            if (info == null) {
                readTimeText.setText("0");
            } else {
                readTimeText.setText(info.todayReadTime + "");
            }
        }
    }

    public TextView getLoginText() {
        return loginText;
    }

    public View getSignView() {
        return signView;
    }

    /**
     * Reloads sign data and, when logged in, starts a shelf sync; read time is not touched here.
     */
    public void refreshAll() {
        loadSignData();
        refreshShelfData();
    }

    @Override
    public void onClick(View v) {
        if (viewClickListener != null) {
            viewClickListener.onClick(v);
        }
    }

    public RelativeLayout getSignContainer() {
        return signContainer;
    }

    /**
     * The tip needs a non-zero scale, tab index 0 and an unset "read_time" flag; the flag is
     * written before the popup is shown, so it is never offered again even if showing it fails.
     */
    public void showReadTimeTip(final ShelfPopWindow.DismissListener listener) {
        if (scale != 0 && MainTabConfig.currentTabIndex == 0 && !BookShelfPopHelper.getInstance().getBoolean("read_time", false)) {
            BookShelfPopHelper.getInstance().putBoolean("read_time", true);
            tipPopup = new ShelfPopWindow(getContext(), 1, "点击这里显示阅读进度", listener);
            tipPopup.setOffset(1);
            // Anchored to timeLayout, shifted 70dp horizontally and 40dp upward.
            tipPopup.showAsDropDown(timeLayout, Util.dipToPixel(getContext(), 70), -Util.dipToPixel(getContext(), 40));
        }
    }

    /**
     * Nested book lists from all groups are merged into one list, skipping groups whose list is
     * null; e.g. groups with 3 books and a null list give 3 entries.
     */
    public void setData(List<ShelfRecBookData> data) {
        // The list is rebuilt from the given data on each call, so repeated calls replace
        // earlier entries.
        books = new ArrayList<>();
        for (ShelfRecBookData recBookData : data) {
            if (recBookData.getBooks() != null) {
                for (ShelfRecBookData.BooksBean bookData : recBookData.getBooks()) {
                    if (books == null) {
                        books = new ArrayList<>();
                    }
                    books.add(bookData);
                }
            }
        }

        // Logged in, an empty result shows the network-error text instead of the ticker; logged
        // out, sign data is reloaded, which shows the login prompt.
        if (PluginRely.isLoginSuccess()) {
            setupPushList();
            if (books == null || books.size() == 0) {
                loginPushUnloginText.setText("网络异常，请稍后再试");
                loginPushUnloginText.setVisibility(View.VISIBLE);
                pushTextView.stopScroll();
                pushTextView.setVisibility(View.GONE);
            } else {
                pushTextView.setVisibility(View.VISIBLE);
                loginPushUnloginText.setVisibility(View.GONE);
            }
        } else {
            loadSignData();
        }
    }

    /**
     * Null data is ignored; a non-empty server buttonText wins over the default signed or unsigned
     * string.
     */
    public void setSignData(SignData data) {
        if (data == null) {
            return;
        }
        if (data.is_signed) {
            signText.setText(TextUtils.isEmpty(data.buttonText) ? APP.getString(R.string.sign_signed) : data.buttonText);
        } else {
            signText.setText(TextUtils.isEmpty(data.buttonText) ? APP.getString(R.string.sign_unsigned) : data.buttonText);
        }
        setupPushList();
        if (PluginRely.isLoginSuccess()) {
            loginText.setVisibility(View.GONE);
            rightArrow.setVisibility(View.VISIBLE);
            if (books == null || books.size() == 0) {
                pushTextView.stopScroll();
                pushTextView.setVisibility(View.GONE);
                loginPushUnloginText.setVisibility(View.VISIBLE);
                loginPushUnloginText.setText("网络异常，请稍后再试");
            } else {
                pushTextView.setVisibility(View.VISIBLE);
                loginPushUnloginText.setVisibility(View.GONE);
            }
            backgroundImage.setBackgroundResource(R.drawable.bookshelf_reward_book_icon);
        } else {
            loginText.setVisibility(View.VISIBLE);
            // The ticker list is replaced by one empty entry, dropping earlier descriptions,
            // before it is stopped and hidden.
            List<String> strList = new ArrayList<>();
            strList.add("");
            pushTextView.setStrList(strList);
            pushTextView.stopScroll();
            pushTextView.setVisibility(View.GONE);
            loginPushUnloginText.setVisibility(VISIBLE);
            loginPushUnloginText.setText("登录后书籍存在云端，永不丢失");
            backgroundImage.setBackgroundResource(R.drawable.bookshelf_reword_lightning);
            rightArrow.setVisibility(View.INVISIBLE);

        }
        // Runs after every non-null sign update, whether or not the user is logged in.
        RewardVideoPreloader.getInstance().preloadRewardVideo("video_bookshelf");
    }

    public LinearLayout getTimeLayout() {
        return timeLayout;
    }

    public void setViewClickListener(OnClickListener viewClickListener) {
        this.viewClickListener = viewClickListener;
    }

    /**
     * Only read by showReadTimeTip, where a value of 0 blocks the tip.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }
}
