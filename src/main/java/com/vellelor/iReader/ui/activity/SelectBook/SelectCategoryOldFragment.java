/*
 * Shows a first-run reading-preference screen with two category cards and a skip option, and turns
 * a tap into a saved preference. onCreateView inflates the frame, and initViews swaps a fresh card
 * layout into the scroll view. initData then loads the strings, binds the boy and girl cards,
 * wires the clicks and loads the category list from PreferManager. A tap goes through onClick to
 * selectCategory, which records the choice, saves the preference tree and posts a message to the
 * hosting ActivityBase handler. The select button fades the scroll view out and then hands
 * selectedType to the CategorySelectListener.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import action.BookDigestManager;
import categoryconfig.CategoryItem;
import zalverel.categoryconfig.CategoryMessage;
import categoryconfig.PreferEvent;
import categoryconfig.PreferManager;
import zalverel.http2.HttpEventListener;

import java.util.ArrayList;

/**
 * The host must be an ActivityBase, because initViews, selectCategory and notifySelectionDone cast
 * getActivity() to it; any other host fails with a ClassCastException.
 */
@SuppressLint ("NewApi")
public class SelectCategoryOldFragment extends Fragment implements OnClickListener {

    public static final long ANIMATION_DURATION = 300L;

    // The category codes are distinct powers of two (1, 2, 4, 8, 16). Only TYPE_BOY and TYPE_GIRL
    // are bound to cards here, and selectCategory matches them against CategoryItem.getType() by
    // equality, not by a bit test.
    public static final int TYPE_BOY = 1;
    public static final int TYPE_GIRL = 2;
    public static final int TYPE_PUBLISH = 4;
    public static final int TYPE_CARTOON = 8;
    public static final int TYPE_MEDIA = 16;

    public ViewGroup boyLayout;
    public ViewGroup girlLayout;
    public View skipView;
    public ScrollView scrollView;
    public LinearLayout contentLayout;
    public Button selectButton;
    // titleView and contentView are overwritten on each bindCategory call, so after initData they
    // point at the girl card's text views.
    public TextView titleView;
    public TextView contentView;
    // Filled from PreferManager.getCategories() at the end of initData. selectCategory iterates it
    // without a null check, so it must be set before any card can be tapped.
    public ArrayList<CategoryItem> categoryList;

    // 0 means nothing is chosen and keeps the select button disabled. A card tap sets it to that
    // card's type, while the skip path leaves it unchanged.
    public int selectedType;

    // Set through setListener and may stay null; in that case confirming only fades the view and
    // reports nothing.
    public CategorySelectListener listener;

    public String boyTitle;
    public String girlTitle;
    public String publishTitle;
    public String cartoonTitle;
    public String mediaTitle;

    public String boyContent;
    public String girlContent;
    public String publishContent;
    public String cartoonContent;
    public String mediaContent;
    // Set to true on API 16 and above. It is read only by the default listener in
    // startFadeTranslateAnimation, which toggles a hardware layer during the animation.
    public boolean useHardwareLayer = false;

    // Receives the final selectedType once the confirm fade has finished.
    public interface CategorySelectListener {
        void onCategorySelected(int selectedType);
    }

    // Finds the views first and only then calls initData, which needs boyLayout, girlLayout,
    // skipView and selectButton already assigned. Swapping these steps would hand nulls to
    // bindCategory and to the listener wiring.
    @SuppressWarnings ("deprecation")
    @SuppressLint ("InflateParams")
    private void initViews(View v, LayoutInflater inflater) {
        scrollView = (ScrollView) v.findViewById(R.id.select_category_scroll);
        // Inflated with a null parent, so the root layout params in the XML are not applied; the
        // result becomes the scroll view's single child.
        contentLayout = (LinearLayout) inflater.inflate(R.layout.fragment_splash_girl_old_layout, null);
        // A ScrollView accepts only one direct child, so whatever the outer layout put there is
        // removed first; otherwise addView would throw.
        scrollView.removeAllViews();
        scrollView.addView(contentLayout);
        boyLayout = (ViewGroup) contentLayout.findViewById(R.id.layout_category_boy);
        girlLayout = (ViewGroup) contentLayout.findViewById(R.id.layout_category_girl);
        skipView = contentLayout.findViewById(R.id.layout_category_skip);
        selectButton = (Button) v.findViewById(R.id.btn_select);

        initData();
        // When the activity draws under a transparent status bar, the top padding equals the
        // status bar height so the content starts below it; otherwise the padding is reset to
        // zero.
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            v.setPadding(0, getStatusBarHeight(getContext()), 0, 0);
        } else {
            v.setPadding(0, 0, 0, 0);
        }

    }

    // Titles and body texts for all five types are loaded from string resources, but only the boy
    // and girl cards are bound.
    private void initData() {
        boyTitle = getResources().getString(R.string.splash_category_text_boy);
        girlTitle = getResources().getString(R.string.splash_category_text_girl);
        publishTitle = getResources().getString(R.string.splash_category_text_publish);
        cartoonTitle = getResources().getString(R.string.splash_category_text_cartoon);
        mediaTitle = getResources().getString(R.string.splash_category_text_media);

        boyContent = getResources().getString(R.string.splash_category_text_content_boy);
        girlContent = getResources().getString(R.string.splash_category_text_content_girl);
        publishContent = getResources().getString(R.string.splash_category_text_content_publish);
        cartoonContent = getResources().getString(R.string.splash_category_text_content_cartoon);
        mediaContent = getResources().getString(R.string.splash_category_text_content_media);

        // Resetting to 0 before the button's enabled state is set keeps the button disabled on
        // every freshly created view.
        selectedType = 0;
        bindCategory(boyLayout, boyTitle, boyContent, TYPE_BOY);
        bindCategory(girlLayout, girlTitle, girlContent, TYPE_GIRL);
        selectButton.setEnabled(selectedType > 0);
        selectButton.setOnClickListener(this);

        boyLayout.setOnClickListener(this);
        girlLayout.setOnClickListener(this);
        skipView.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            useHardwareLayer = true;
        }
        categoryList = PreferManager.getCategories();
    }

    // Sets a card's title, body text and background images according to its type. When
    // Util.isMiDuFree() is true, both the left and right backgrounds and a text color are set;
    // otherwise only the left background changes. A null card is ignored, and so are missing
    // background views. Types other than boy, girl and publish get text only.
    private void bindCategory(ViewGroup view, String title, String content, int type) {
        if (view == null) {
            return;
        }
        titleView = (TextView) view.findViewById(R.id.splash_category_title);
        contentView = (TextView) view.findViewById(R.id.splash_category_content);
        View view_left = view.findViewById(R.id.item_splash_bg);
        View view_right = view.findViewById(R.id.item_splash_bg_right);

        titleView.setText(title);
        contentView.setText(content);
        switch (type) {
            case TYPE_BOY:
                if (Util.isMiDuFree()) {
                    if (view_left != null) {
                        view_left.setBackgroundResource(R.drawable.bg_splash_categroy_man_left);
                    }
                    if (view_right != null) {
                        view_right.setBackgroundResource(R.drawable.bg_splash_categroy_man_right);
                    }

                    if (titleView != null) {
                        titleView.setTextColor(0xffa4825a);
                    }
                    if (contentView != null) {
                        contentView.setTextColor(0xffa4825a);
                    }
                } else {
                    if (view_left != null) {
                        view_left.setBackgroundResource(R.drawable.ic_preference_man);
                    }
                }
                break;
            case TYPE_GIRL:
                if (Util.isMiDuFree()) {
                    if (view_left != null) {
                        view_left.setBackgroundResource(R.drawable.bg_splash_categroy_woman_left);
                    }
                    if (view_right != null) {
                        view_right.setBackgroundResource(R.drawable.bg_splash_categroy_woman_right);
                    }

                    if (titleView != null) {
                        titleView.setTextColor(0xffe3617c);
                    }
                    if (contentView != null) {
                        contentView.setTextColor(0xffe3617c);
                    }
                } else {
                    if (view_left != null) {
                        view_left.setBackgroundResource(R.drawable.ic_preference_woman);
                    }
                }

                break;
            case TYPE_PUBLISH:
                if (view_left != null) {
                    view_left.setBackgroundResource(R.drawable.ic_preference_publish);
                }
                break;

            default:
                break;
        }
    }

    // Fades the scroll view from alpha 1 to 0 over 300 ms. All translation offsets are 0, so the
    // view stays in place. The listener hears selectedType only when the fade ends, and only if
    // the fragment is still attached. Because a listener is passed, the default hardware-layer
    // toggling is not used.
    private void confirmSelection() {
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        startFadeTranslateAnimation(scrollView, 300, 0, 0, 0.5f, 0.5f, 0, 0, 0, 0, 1, 0, linearInterpolator, new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null && getActivity() != null) {
                    listener.onCategorySelected(selectedType);
                }
            }
        });
    }

    private int bitCount(int t) {
        int i = 0;
        while (t > 0) {
            t = (t - 1) & t;
            ++i;
        }
        return i;
    }

    // Used by the skip path. It posts a fixed message to the host's handler, then requests digests
    // only while BookDigestManager reports it is not loading, so a second request is not started
    // on top of a running one.
    private void notifySelectionDone() {
        Message msg = Message.obtain();
        msg.what = 920020;
        msg.obj = 31;
        ((ActivityBase) getActivity()).getHandler().sendMessage(msg);
        if (BookDigestManager.getInstance().isNotLoading()) {
            BookDigestManager.getInstance().requestDigests(true);
        }
    }

    // Looks up the platform dimension named status_bar_height. getIdentifier returns 0 when no
    // such resource exists, and then the height stays 0 and no padding is added.
    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void setListener(CategorySelectListener listener) {
        this.listener = listener;
    }

    // Handles a card or skip tap. A positive type becomes selectedType, and each CategoryItem is
    // marked selected only when its getType() equals type; for example, type 2 selects every item
    // of type 2 and clears the rest. The tree is then saved, and a message built from
    // CategoryMessage is sent to the host's handler. A type of 0 or less takes the skip path
    // through notifySelectionDone. Either way an open event is reported with a label.
    public void selectCategory(View v, int type) {
        String title = "";
        if (type > 0) {
            selectedType = type;
            CategoryMessage msg = new CategoryMessage();
            msg.reset();
            msg.setType(selectedType);
            for (int i = 0; i < categoryList.size(); ++i) {
                if (categoryList.get(i).getType() == type) {
                    categoryList.get(i).setSelected(true);
                } else {
                    categoryList.get(i).setSelected(false);
                }
            }
            // The save completes through this callback. On a finished-string event it re-requests
            // digests 500 ms later on the application handler, or skips that if the handler is
            // null; all other events are ignored.
            PreferManager.savePreferenceTree(categoryList, new HttpEventListener() {

                @Override
                public void onHttpEvent(int event, Object param) {

                    switch (event) {
                        case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                            if (IreaderApplication.getInstance().getHandler() != null) {
                                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BookDigestManager.getInstance().requestDigests(true);
                                    }
                                }, 500);
                            }
                            break;
                    }

                }
            });

            // Sent right after the save starts, without waiting for the save to finish.
            Message message = Message.obtain();
            message.what = 920020;
            message.obj = msg.build();
            ((ActivityBase) getActivity()).getHandler().sendMessage(message);

            // Maps the type to the label passed to PreferEvent.reportOpenWithName. Codes 8 and 16
            // are not listed, so they would report an empty label.
            switch (type) {
                case 1:
                    title = "男生";
                    break;
                case 2:
                    title = "女生";
                    break;
                case 4:
                    title = "出版";
                    break;
                case 31:
                    title = "随便看看";
                    break;
            }
        } else {
            notifySelectionDone();
            title = "随便看看";
        }
        PreferEvent.reportOpenWithName(String.valueOf(1), title);
    }

    public int getSelectedType() {
        return selectedType;
    }

    // Ignores taps that Util.inQuickClick() flags as too quick. A card tap selects immediately,
    // and only the select button starts the confirm fade.
    @Override
    public void onClick(View v) {
        if (Util.inQuickClick()) return;
        switch (v.getId()) {
            case R.id.layout_category_boy:
                selectCategory(boyLayout, TYPE_BOY);
                break;
            case R.id.layout_category_girl:
                selectCategory(girlLayout, TYPE_GIRL);
                break;
            case R.id.layout_category_skip:
                selectCategory(skipView, -1);
                break;
            case R.id.btn_select:
                if (Util.inQuickClick()) return;
                confirmSelection();
                break;
        }
        // Runs after every click that was not rejected, so the first card tap enables
        // confirmation, while a skip leaves the button as it was.
        selectButton.setEnabled(selectedType > 0);
    }

    // Inflates without attaching to the container, because the returned view is attached by the
    // fragment manager. It then builds the content and reports that the screen was shown.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.splash_fragment_select_old_category, container, false);
        initViews(v, inflater);
        PreferEvent.reportShow(String.valueOf(1));
        return v;
    }

    // Animates the target from half to full opacity over 222 ms. It only changes how the view
    // draws during the animation, not its alpha property.
    public void fadeInView(View target) {
        AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
        anim.setDuration(222);// 设置动画显示时间
        target.startAnimation(anim);
    }

    // Runs an alpha animation and a translate animation together on the view for the given
    // duration. The X start offset is a fraction of the parent's width, while the X end and both Y
    // values are fractions of the view's own size. With a null listener, a default one puts the
    // view on a hardware layer while useHardwareLayer is set and removes the layer at the end; a
    // listener from the caller replaces that behavior entirely.
    public void startFadeTranslateAnimation(final View view, long duration, float pivotX, float pivotY, float scaleBefore, float scaleAfter, float translateXTypeFactorBefore,
                                                   float translateXPxFactorAfter, float translateYTypeFactorBefore, float translateYPxFactorAfter, float alphaBefore, float alphaAfter,
                                                   Interpolator interpolator, AnimationListener listener) {
        // true makes the set share its interpolator, so the interpolator set next drives both
        // child animations.
        AnimationSet animSet = new AnimationSet(true);
        animSet.setInterpolator(interpolator);

        AlphaAnimation alphaAnimation = new AlphaAnimation(alphaBefore, alphaAfter);
        TranslateAnimation translation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, translateXTypeFactorBefore, Animation.RELATIVE_TO_SELF, translateXPxFactorAfter,
                Animation.RELATIVE_TO_SELF, translateYTypeFactorBefore, Animation.RELATIVE_TO_SELF, translateYPxFactorAfter);
        alphaAnimation.setDuration(duration);
        translation.setDuration(duration);

        animSet.addAnimation(alphaAnimation);
        animSet.addAnimation(translation);
        if (listener != null) {
            animSet.setAnimationListener(listener);
        } else {
            animSet.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (useHardwareLayer) {
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (useHardwareLayer) {
                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                }
            });

        }
        view.startAnimation(animSet);
    }

}
