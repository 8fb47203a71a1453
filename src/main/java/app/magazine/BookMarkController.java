/*
 * Drives the pull gesture on a TXT reading page: dragging the page down past PULL_MIN offers to
 * add or remove a bookmark, and dragging it up past RELEASE_DISTANCE offers to close the reader.
 * The constructor looks up the overlay views once, and onMove is then fed each drag delta to move
 * bookView and the mark or back overlay, switching labels, arrow rotation and icon as the offset
 * crosses thresholds. onRelease picks the outcome from the final offset: finish the activity,
 * spring back, or pass the offset to a ViewAnimationListener. The highlighter's bookmark-animating
 * flag is shared state that is set during a downward pull and cleared when the gesture settles;
 * resetPosition springs back an upward offset outside a gesture.
 */
package app.magazine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ReadCloseAnimView;

import app.chm.reader.BaseBookReader;
import app.util2.CartoonConfig;
import app.util2.StringUtils;
import zalverel.animation.AnimationUtils2;
import zalverel.cloud.CloudBookUtils;
import zalverel.cloud.CloudManager;

import java.util.ArrayList;

/**
 * 用于控制rootview添加或者删除书签的UI，暂时只支持TXT书
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BookMarkController {


    /** 释放回阅读书签动画时间 */
    public static final int ANIM_DURATION = 150;


    /** 返回书架小动画开始的阈值 */
    public static final float HIDE_THRESHOLD = Util.dipToPixel3(APP.getAppContext(), 36);
    /** 释放与移除距离 */
    public static final float RELEASE_DISTANCE = Util.dipToPixel3(APP.getAppContext(), 60);
    /** 下拉时，1/4处的距离 */
    public static final int PULL_MIN = Util.dipToPixel(APP.getAppContext(), 30);
    /** 释放回阅读动画距离 */
    public static final float BACK_RANGE = RELEASE_DISTANCE - HIDE_THRESHOLD;


    /** 箭头 */
    public View markArrow;
    /** 书签与文字的容器 */
    public View markLayout;
    /** 书签与icon的容器 */
    public View markBody;
    /** 书签的icon */
    public ImageView markIcon;
    /**
     * Shown together with markText while the page is pulled down, and hidden again after release.
     */
    public View sloganText; //推荐词文字
    public View slogan; //推荐词

    /** 显示，添加书签的文字 */
    public TextView markText;
    /** 返回书架的容器 */
    public View backLayout;
    /** 返回书架的文字 */
    public TextView backText;
    /** 返回书架的小动画 */
    public ReadCloseAnimView backAnimView;
    /** 箭头向上动画 */
    public Animation arrowUpAnim;
    /** 箭头向下动画 */
    public Animation arrowDownAnim;

    /**
     * Collaborators handed in by the reader activity; the gesture methods read bookView's
     * translation as the single source of the current pull offset.
     */
    public Activity_BookBrowser_TXT browser;
    public BookView bookView;
    public HighLighter highLighter;
    public core jniCore;
    public BaseBookReader reader;
    public Drawable bookmarkDrawable;
    public Drawable bookmarkNightDrawable;

    public BookMarkController(Activity_BookBrowser_TXT browser, BookView bookView, HighLighter highLighter, core jniCore,
                              BaseBookReader reader) {
        this.browser = browser;
        this.bookView = bookView;
        this.highLighter = highLighter;
        this.jniCore = jniCore;
        this.reader = reader;

        // Views must be found before any gesture call, because onMove and onRelease dereference
        // them without null checks.
        initViews();
    }

    private void initViews() {
        // A finishing activity leaves every view field null; every public method repeats this same
        // check before touching the views.
        if (browser == null || browser.isFinishing()) {
            return;
        }

        markArrow = browser.findViewById(R.id.read_mark_arrow);
        markLayout = browser.findViewById(R.id.read_mark_ll);
        markBody = browser.findViewById(R.id.read_mark1);
        markIcon = (ImageView) browser.findViewById(R.id.read_mark2);
        sloganText = browser.findViewById(R.id.book_read_slogan_text);
        slogan = browser.findViewById(R.id.book_read_slogan);
        markText = (TextView) browser.findViewById(R.id.read_mark_text);
        backLayout = browser.findViewById(R.id.read_back_bookshelf_ll);
        backText = (TextView) browser.findViewById(R.id.read_back_bookshelf_text);
        backAnimView = (ReadCloseAnimView) browser.findViewById(R.id.read_back_anim_view);

        // Both rotations pivot at the same point (3.75dp, 5.25dp), so the arrow flips in place
        // between pointing down and pointing up.
        arrowUpAnim = new RotateAnimation(0, 180, Util.dipToPixel(browser, 3.75f), Util.dipToPixel(browser, 5.25f));
        arrowDownAnim = new RotateAnimation(180, 0, Util.dipToPixel(browser, 3.75f), Util.dipToPixel(browser, 5.25f));
        arrowUpAnim.setDuration(200);
        // Fill-after keeps the arrow in its rotated pose after the 200 ms run, so it stays up or
        // down until the opposite animation starts.
        arrowUpAnim.setFillAfter(true);
        arrowDownAnim.setDuration(200);
        arrowDownAnim.setFillAfter(true);

        bookmarkDrawable = browser.getResources().getDrawable(R.drawable.bookmark2);
        bookmarkNightDrawable = browser.getResources().getDrawable(R.drawable.bookmark2_night);

        // With the indent option on, the bookmark body is shifted right by a 5-unit left margin.
        if(CartoonConfig.indentBookmark){
            ((LinearLayout.LayoutParams)markBody.getLayoutParams()).leftMargin = (Util.dipToPixel2(5));
        }
    }

    /**
     * Queues one cloud key per given bookmark, each built from the book fingerprint and the
     * bookmark's position; a null or empty list still calls the cloud manager with an empty key
     * list.
     */
    void syncBookMarks(ArrayList<BookMark> bookMarks) {
        if (browser == null || browser.isFinishing()) {
            return;
        }

        // Books of types 3 and 4 are never synced.
        if (reader.getBookItem().mType == 3 || reader.getBookItem().mType == 4) {
            return;
        }

        //string of book fingerprint
        String fp = CloudBookUtils.computeBookFingerprint(reader.getBookItem());
        // Without a fingerprint no key can be built, so nothing is queued.
        if (StringUtils.isBlank(fp)) {
            return;
        }
        //book type, fixed to 1
        final int bookType = 1;
        ArrayList<String> markList = new ArrayList<>();

        int bookMarksCount = bookMarks == null ? 0 : bookMarks.size();

        for (int i = 0; i < bookMarksCount; i++) {
            markList.add(CloudBookUtils.buildPairKey(fp, bookMarks.get(i).mPositon));
        }

        CloudManager.getInstance().queueIdsUnconditional(bookType, fp, markList);
    }

    /**
     * Picks the night or day bookmark image from the current general config each time, so a theme
     * change between pulls is picked up.
     */
    private void updateMarkIcon() {
        markIcon.setVisibility(View.VISIBLE);
        markIcon.setImageResource(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.drawable.bookmark2_night : R.drawable.bookmark2);
    }

    /**
     * Called for each move event with the change in Y; positive offsets mean the page is pulled
     * down (bookmark side), negative ones pulled up (close side).
     */
    public void onMove(int pointerId, int detalY, float toe) {
        if (browser == null || browser.isFinishing()) {
            return;
        }

        // Fee pages and chapter-patch-only pages ignore the gesture entirely.
        if (jniCore.isHtmlFeePageCur() || jniCore.isOnlyContainChapterPatchCur()) {
            return;
        }

        // Moves are ignored until toe reaches PULL_MIN.
        if(toe < PULL_MIN){
            return;
        }

        // The offset is truncated to int. Integer division also truncates, so a detalY of 1 adds
        // nothing at half speed; a detalY of 10 adds 5 at half speed and 2 at quarter speed. The
        // result goes below 0 when the page is dragged upward.
        int mark = (int) bookView.getTranslationY();
        // Half speed applies from the close threshold up to PULL_MIN; beyond PULL_MIN downward or
        // beyond RELEASE_DISTANCE upward the page moves at quarter speed, giving a heavier feel
        // past each threshold.
        if (mark <= PULL_MIN && !(mark < -RELEASE_DISTANCE)) {
            // 未超过阈值时按一半的速度移动
            bookView.setTranslationY(mark + (detalY / 2));
        } else {
            // 超过阈值时按四分之一的速度移动
            bookView.setTranslationY(mark + (detalY / 4));
        }

        mark = (int) bookView.getTranslationY();
        // The offset is reread after the move so all later decisions use the updated position.
        boolean currPageIsHasBookMark = highLighter.currPageIsHasBookMark();

        // The animating flag makes this block run once per downward pull: the icon state and page
        // refresh are not repeated on every move event.
        if(mark > 0 && highLighter != null&& !highLighter.getBookMarkAniming()){ //防止抖动 加标识避免反复刷新
            highLighter.setBookMarkAniming(true);
            if (currPageIsHasBookMark) {
                updateMarkIcon();
            }else{
                if (markIcon != null)
                    markIcon.setVisibility(View.INVISIBLE);
            }
            jniCore.onRefreshPage(false);
        }
        // Each branch below compares the current label with its target text, so the arrow
        // animation and visibility changes run only when the offset crosses into a new zone, not
        // on every move.
        if (mark > PULL_MIN) {

            if (!currPageIsHasBookMark) {
                if (!APP.getString(R.string.book_release_add_bookmark).equals(markText.getText().toString())) {
                    markText.setText(APP.getString(R.string.book_release_add_bookmark));
                    markArrow.startAnimation(arrowUpAnim);
                    // Pins the overlay at PULL_MIN once the release zone is entered; in the pull
                    // zone it instead follows the finger at half speed.
                    markLayout.setTranslationY(PULL_MIN);
                    updateMarkIcon();
                    markBody.setVisibility(View.INVISIBLE);
                }
            }

            if (currPageIsHasBookMark) {
                if (!APP.getString(R.string.book_release_remove_bookmark).equals(markText.getText().toString())) {
                    markText.setText(APP.getString(R.string.book_release_remove_bookmark));
                    markArrow.startAnimation(arrowUpAnim);
                    markLayout.setTranslationY(PULL_MIN);
                    markBody.setVisibility(View.VISIBLE);
                    markIcon.setVisibility(View.INVISIBLE);
                }
            }
        } else if (mark > 0 && mark <= PULL_MIN) {

            if (!currPageIsHasBookMark) {
                if (!APP.getString(R.string.book_pull_down_add_bookmark).equals(markText.getText().toString())) {
                    markText.setText(APP.getString(R.string.book_pull_down_add_bookmark));
                    markArrow.startAnimation(arrowDownAnim);
                    markIcon.setVisibility(View.INVISIBLE);
                    markBody.setVisibility(View.VISIBLE);
                    sloganText.setVisibility(View.VISIBLE);
                    slogan.setVisibility(View.VISIBLE);
                }
            }

            if (currPageIsHasBookMark) {
                if (!APP.getString(R.string.book_pull_down_remove_bookmark).equals(markText.getText().toString())) {
                    markText.setText(APP.getString(R.string.book_pull_down_remove_bookmark));
                    markArrow.startAnimation(arrowDownAnim);
                    markBody.setVisibility(View.INVISIBLE);
                    updateMarkIcon();
                    sloganText.setVisibility(View.VISIBLE);
                    slogan.setVisibility(View.VISIBLE);
                }
            }
            // Tracks the finger at half the delta, matching the page's half-speed movement in this
            // zone.
            markLayout.setTranslationY(((int) markLayout.getTranslationY()+detalY/2));
        }

        // Past RELEASE_DISTANCE upward the close animation is shown complete and the back overlay
        // is pinned at the threshold.
        if (mark < -RELEASE_DISTANCE) {
            if (!APP.getString(R.string.book_release_back).equals(backText.getText().toString())) {
                backText.setText(APP.getString(R.string.book_release_back));
                // 小动画进度
                backAnimView.setRate(1);
                // 大动画效果
                backLayout.setTranslationY(-RELEASE_DISTANCE);
            }
        } else if (mark < 0 && mark >= -RELEASE_DISTANCE) {
            if (!APP.getString(R.string.book_pull_up_back).equals(backText.getText().toString())) {
                backText.setText(APP.getString(R.string.book_pull_up_back));
            }

            // The rate grows linearly once the back overlay is past HIDE_THRESHOLD; e.g. at 48dp
            // of travel with HIDE_THRESHOLD 36dp and BACK_RANGE 24dp it is (48−36)/24 = 0.5,
            // reaching 1 at RELEASE_DISTANCE (60dp).
            float translation = backLayout.getTranslationY();
            if (Math.abs(translation) > HIDE_THRESHOLD) {
                backAnimView.setRate((Math.abs(translation) - HIDE_THRESHOLD) / BACK_RANGE);
            } else {
                backAnimView.setRate(0);
            }
            // The rate above uses the overlay's position before this move, so it lags one event
            // behind the finger.
            backLayout.setTranslationY(translation + detalY / 2);
        }
    }

    /**
     * Decides the gesture outcome from the final page offset: below −RELEASE_DISTANCE closes the
     * reader, between that and 0 springs back, and 0 or above springs back and hands the offset on
     * for a bookmark toggle.
     */
    public void onRelease(int pointerId) {
        if (browser == null || browser.isFinishing()) {
            return;
        }

        float mark = bookView.getTranslationY();
        if (mark < -RELEASE_DISTANCE) {
            // finish is posted to the handler rather than called inside the touch callback.
            browser.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    browser.finish();
                }
            });
        } else if (mark < 0) {

            // Clearing the flag lets the next downward pull redo the icon setup in onMove.
            if (highLighter.getBookMarkAniming()) {
                highLighter.setBookMarkAniming(false);
            }
            // Page and back overlay are each given their current offset and 0 with the same
            // ANIM_DURATION, so they settle together.
            AnimationUtils2.startViewAlphaAnimation(bookView, mark, 0, ANIM_DURATION, false, null);
            AnimationUtils2.startViewAlphaAnimation(backLayout, backLayout.getTranslationY(), 0, ANIM_DURATION, false, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The refresh runs after the spring-back ends, and the overlay is hidden 100
                    // ms later so the icon does not vanish before the refreshed page is drawn.
                    browser.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            jniCore.onRefreshPage(false);
                            browser.mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != markIcon) {
                                        markIcon.setVisibility(View.INVISIBLE);
                                        sloganText.setVisibility(View.INVISIBLE);
                                        slogan.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }, 100);
                        }
                    });
                }

            });
        } else {
            // This branch also handles an offset of exactly 0; the listener receives the offset
            // and decides whether a bookmark toggle applies.
            AnimationUtils2.startViewAlphaAnimation(bookView, mark, 0, ANIM_DURATION, false, null);
            // markLayout is null-checked here although onMove uses it unchecked.
            AnimationUtils2.startViewAlphaAnimation(markLayout, markLayout != null ? markLayout.getTranslationY() : 0, 0, ANIM_DURATION, false, new ViewAnimationListener(this, mark));
        }
    }

    /**
     * 复位bookView的位置
     */
    public void resetPosition() {
        if (browser == null || browser.isFinishing()) {
            return;
        }

        // Only an upward offset is sprung back here; a downward offset is left untouched.
        float mark = bookView.getTranslationY();
        if (mark < 0) {
            if (highLighter.getBookMarkAniming()) {
                highLighter.setBookMarkAniming(false);
            }
            AnimationUtils2.startViewAlphaAnimation(bookView, mark, 0, ANIM_DURATION, false, null);
            AnimationUtils2.startViewAlphaAnimation(backLayout, backLayout.getTranslationY(), 0, ANIM_DURATION, false, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    browser.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Same refresh-then-hide sequence as the upward branch of onRelease,
                            // but only the icon is hidden; the slogan views keep their state.
                            jniCore.onRefreshPage(false);
                            browser.mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != markIcon) {
                                        markIcon.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }, 100);
                        }
                    });
                }

            });
        }
    }


}
