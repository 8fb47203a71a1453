/*
 * Concrete window that inflates a title bar, close icon, title text and WindowWebView into itself.
 * It slides up from the bottom on show and down on dismiss. windowSize, set through setSize, picks
 * both the animation length and the web view's height. dispatchTouchEvent checks each touch
 * against maskArea, the window's own region, and a touch outside it is either swallowed or turned
 * into a close request. The close icon and mask taps only call closeIconListener, so whether the
 * window actually closes depends on that callback.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;

import app.popup.DismissCallback;

public class CommonWindow extends AbsCommonWindow {

    public RelativeLayout titleBar;
    public ImageView closeIcon;
    public TextView titleView;
    public WindowWebView webView;

    /**
     * 0 until setSize runs; 1 gives a 500 ms animation, 2 gives 400 ms, and any other value gives
     * 300 ms.
     */
    public int windowSize;
    // 蒙层
    public boolean showMask = true;

    // 点击窗口区域外时是否关闭窗口
    public boolean dismissByTouchMask;

    // 是否穿透蒙层
    public boolean penetrateMask;

    // 窗口区域，区域外视为蒙层
    public Rect maskArea;
    // 是否显示title
    public boolean showTitleBar = true;

    // 是否显示关闭icon
    public boolean showCloseBtn = true;

    public int tagId = 0;

    public LayoutInflater inflater;

    /**
     * Set in init to the value inflate returns; with attachToRoot true that is this window itself,
     * not the XML root.
     */
    public RelativeLayout rootLayout;

    public CommonWindow(Context context) {
        super(context);
    }

    public CommonWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * （可选）窗口显示前的动画设置
     */
    @Override
    public Animation createShowAnimation() {
        // Y moves from one parent height below (1.0) to its laid-out place (0), so the window
        // rises from the bottom edge while X stays put.
        TranslateAnimation tempAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        // Example: size 2 gives 400 ms; size 3, or 0 before setSize, gives 300 ms.
        tempAnimation.setDuration(windowSize == 1 ? 500 : windowSize == 2 ? 400 : 300);
        return tempAnimation;
    }


    /**
     * Needs init to have run, since webView comes from the inflated layout; one call sets both the
     * animation time and the web view height.
     */
    public void setSize(int size) {
        windowSize = size;
        webView.setSize(size);
    }

    public WindowWebView getWebView() {
        return webView;
    }

    /**
     * 添加窗口内容，布局使用XML文件
     */

    @Override
    public void init(Context context) {
        // 接收事件
        setClickable(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.common_window, this, true);
        titleBar = (RelativeLayout) rootLayout.findViewById(R.id.rl_window_title);
        closeIcon = (ImageView) rootLayout.findViewById(R.id.iv_window_close);
        titleView = (TextView) rootLayout.findViewById(R.id.tv_title);
        webView = (WindowWebView) rootLayout.findViewById(R.id.window_webview);
        // Bound last because it uses closeIcon and titleView found just above.
        bindListeners();
    }

    private void bindListeners() {
        closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeIconListener != null) closeIconListener.onDismiss();
            }
        });

        // Even an empty listener makes the title clickable, so taps on it are consumed there and
        // do nothing.
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    /**
     * 是否显示背景，默认显示，true
     */
    public boolean isShowMask() {
        return showMask;
    }

    /**
     * Whether the page behind may be dimmed, which is when the window shows its mask.
     */
    public boolean isTransparentEnabled() {
        // Reads the same showMask flag as isShowMask.
        return showMask;
    }

    public boolean isPenetrateMask() {
        return penetrateMask;
    }

    public boolean isDismissByTouchMask() {
        return dismissByTouchMask;
    }

    /**
     * 是否把touch事件穿透到当前windows窗口下面的控件上面
     *
     * @param isPenetrateMask
     */
    public void setPenetrateMask(boolean isPenetrateMask) {
        penetrateMask = isPenetrateMask;
    }

    /**
     * 点击windows外面区域，是否隐藏浮窗，默认不隐藏
     *
     * @param isDissmissByTouchMask
     */
    public void setDismissByTouchMask(boolean isDissmissByTouchMask) {
        dismissByTouchMask = isDissmissByTouchMask;
    }

    /**
     * 是否显示背景，默认显示
     *
     * @param showMask
     */
    public void setShowMask(boolean showMask) {
        this.showMask = showMask;
    }

    /**
     * 设置区域外蒙层大小
     *
     * @param height
     */
    public void setMaskArea(int height) {
        // A new Rect on each call replaces the old area; the region spans the full display width
        // from maskHeight down to the display height.
        maskArea = new Rect();
        int maskHeight = height;
        // With the title bar shown, its height is subtracted so the top moves up to include the
        // bar. Example: height 900 with a title dimension of 120 px gives an area from y 780 down;
        // a tap at y 700 counts as mask. Call setShowTitleBar first, since its flag is read here.
        if (showTitleBar) {
            int titleHeight = (int) APP.getResources()
                    .getDimension(R.dimen.default_public_top_hei);
            maskHeight = height - titleHeight;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, RelativeLayout.TRUE);

        maskArea.set(0, maskHeight, DeviceInfor.DisplayWidth(), DeviceInfor.DisplayHeight());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks BACK as handled, so it is not passed to super and the window does
        // not react to it; other keys take the default path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no maskArea, or a touch inside it, events reach the children as usual. Outside it
        // there are three cases, and they are checked for every event of a gesture, not only the
        // down.
        if (maskArea != null) {
            if (!maskArea.contains((int) ev.getX(), (int) ev.getY())) {  // 如果点击的位置不属于windows父view的事件，就统一处理
                if (dismissByTouchMask) {
                    // Dismiss with penetrate: request closing, then fall through to the normal
                    // dispatch below instead of consuming the event.
                    if (penetrateMask) {
                        // Clearing showAnimation makes a following dismiss skip the slide-out and
                        // report onDismiss at once; the flag stays false, so later shows are
                        // unanimated too.
                        showAnimation = false;
                        if (closeIconListener != null) closeIconListener.onDismiss();
                    } else {
                        // Dismiss without penetrate: request closing and consume the event so
                        // nothing else sees it.
                        if (!penetrateMask) {
                            if (dismissByTouchMask) {
                                showAnimation = false;
                                if (closeIconListener != null) closeIconListener.onDismiss();
                            }
                            return true;
                        }
                    }
                } else {
                    return true;  // 事件只让windows父view消费，不处理
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * 设置夜间主题
     *
     * @param isNight
     */
    public void setNightSwith(boolean isNight) {
        // Delegates to the base layout's setSwitch.
        setSwitch(isNight);
    }

    /**
     * windows上面的事件消费事件统一放在onclick里面，如果windows上面有button，处理各自的事件
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * set title
     *
     * @param showTitle
     * @param title
     */
    public void setShowTitle(boolean showTitle, String title) {
        // With showTitle false, the text and visibility are left unchanged.
        if (showTitle) {
            titleView.setText(title);
        }
    }

    public void setShowTitleBar(boolean showTitleBar) {
        this.showTitleBar = showTitleBar;
        if (showTitleBar) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the bar's space in the layout, unlike GONE.
            titleBar.setVisibility(View.INVISIBLE);
        }
    }

    public void setShowCloseBtn(boolean showCloseBtn) {
        this.showCloseBtn = showCloseBtn;
        if (!showCloseBtn) {
            // INVISIBLE keeps the icon's space in the layout.
            closeIcon.setVisibility(View.INVISIBLE);
        } else {
            closeIcon.setVisibility(View.VISIBLE);
        }
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    /**
     * 隐藏动画接口回调
     */
    @Override
    public Animation createDismissAnimation() {
        // Reverse of the show animation: Y goes from 0 to one parent height, sliding the window
        // down out of view over the same windowSize-based duration.
        TranslateAnimation tempAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 1.0f);
        tempAnimation.setDuration(windowSize == 1 ? 500 : windowSize == 2 ? 400 : 300);
        return tempAnimation;
    }

    /**
     * The window never calls dismiss itself for close-icon or mask taps; this callback decides
     * what happens.
     */
    public void setIClickCloseIconListener(DismissCallback closeIconListener) {
        this.closeIconListener = closeIconListener;
    }
}
