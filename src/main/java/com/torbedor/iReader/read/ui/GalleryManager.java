/*
 * Shows a book's image gallery as an overlay on the reading activity, in one of two modes: a slide
 * strip placed inside a given screen rectangle, or a full-screen zoom view with a caption bar.
 * showGallery fetches the gallery's image paths from the native core, inflates a ViewPager layout
 * and adds it to the activity, and GalleryPagerAdaper builds one ImageView or PinchImageView per
 * page from bitmaps decoded through the core's resource streams and a shared bitmap cache. A tap
 * or a second finger on a slide page calls reset() and then showGallery again in zoom mode. When
 * paging settles, the new index is reported back to the core. The `showing`, `pageIndex`, `type`
 * and `bounds` fields are shared by all of these paths, and reset() must run before a new
 * showGallery call can take effect.
 */
package com.torbedor.iReader.read.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.PinchImageView;

import app.util2.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class GalleryManager implements View.OnClickListener {
    public static final int TYPE_SLIDE = 1;
    public static final int TYPE_ZOOM = 2;
    /**
     * Mode currently shown. Both the adapter and the key, click and touch handlers branch on it,
     * so it must be set before the adapter builds any page.
     */
    public int type = TYPE_SLIDE;
    /**
     * Page the pager is on. onPageSelected updates it, and getCurrentPinchImageView uses it to
     * find the visible zoom view by view id.
     */
    public int pageIndex = 0;
    public GalleryRelativeLayout layout;
    public ViewPager viewPager;
    public Bitmap frameBitmap;
    public int galleryId;
    public Activity_BookBrowser_TXT activity;
    public core jniCore;
    public TextView indexText;
    public View bottomLayout;
    public TextView titleText;
    public TextView countText;
    public TextView contentText;
    public ScrollView contentScroll;

    public GalleryManager(Activity_BookBrowser_TXT activity, core jniCore) {
        this.activity = activity;
        this.jniCore = jniCore;
    }

    public int imageCount;
    public boolean needAnimationOnShow = true;
    /**
     * Screen rectangle of the inline gallery. Slide mode lays the overlay out inside it, and zoom
     * mode uses it as the start rectangle and scale reference for the open animation.
     */
    public Rect bounds;
    /**
     * True until the first zoom page is built. Only that page gets the opening animation, and
     * reset() sets it back to true.
     */
    public boolean hasOpenAnim = true;
    public long lastTime = 0;
    public JNIGalleryImageInfo imageInfo;

    private void dismissZoomView() {
        // Works only while the pager exists, because the lookup goes through
        // viewPager.findViewById.
        PinchImageView m = getCurrentPinchImageView();
        if (m != null && m.isShown())
            m.dismiss();
    }

    private void initBottomViews(View rootView) {
        // Only the zoom layout has the caption bar, so slide mode leaves these views null.
        // updateBottomInfo checks bottomLayout for null before it touches any of them.
        if (type != TYPE_ZOOM)
            return;
        bottomLayout = rootView.findViewById(R.id.gallery_bottom_ll);
        titleText = rootView.findViewById(R.id.gallery_bottom_title);
        contentText = rootView.findViewById(R.id.gallery_bottom_content);
        indexText = rootView.findViewById(R.id.gallery_bottom_index);
        countText = rootView.findViewById(R.id.gallery_bottom_count);
        contentScroll = rootView.findViewById(R.id.gallery_bottom_scrollview);
        updateBottomInfo(pageIndex);
    }

    public class GalleryPagerAdaper extends PagerAdapter {

        /**
         * Views removed by destroyItem are pushed here.
         */
        public LinkedList<View> recycledViews = new LinkedList<View>();
        public List<String> mDatas;

        public GalleryPagerAdaper(List<String> list) {
            mDatas = list;
            recycledViews.clear();
        }

        /**
         * Returns POSITION_UNCHANGED for any index inside 0..getCount()-1 and POSITION_NONE
         * otherwise. For example, with 3 images, pos 3 gives POSITION_NONE.
         */
        public int findPosition(int pos, Object object) {
            if (pos >= 0 && pos < getCount()) {
            } else {
                return PagerAdapter.POSITION_NONE;
            }
            return PagerAdapter.POSITION_UNCHANGED;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            recycledViews.push(view);
        }

        @Override
        public int getCount() {
            return mDatas == null ? 0 : mDatas.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView img = null;
            Bitmap bm = null;
            if (type == TYPE_ZOOM) {
                // Zoom pages are decoded at up to screen size, not at the size of the inline
                // rectangle.
                bm = decodeFullScreenBitmap(mDatas.get(position));
                PinchImageView first = new PinchImageView(activity);
                img = first;
                first.setisHasOpenAnim(hasOpenAnim);
                // Clearing the flag here means later zoom pages skip the open animation, so only
                // the page created first animates in from bounds.
                if (hasOpenAnim) {
                    hasOpenAnim = false;
                    first.setisNeedAnimationOnShow(needAnimationOnShow);
                }
                first.setImageViewRect(bounds);
                first.setImageViewBgNinePath(frameBitmap);
                first.setStartingPosition(bounds.centerX(), bounds.centerY());
                // Starts the zoom view at the inline size: bounds 540 px wide over a 1080 px wide
                // bitmap gives an initial scale of 0.5.
                if (bm != null)
                    first.setInitalScale((float) bounds.width() / bm.getWidth());
                first.setonImageViewStateChangeListener(new PinchImageView.onImageViewStateChangeListener() {
                    @Override
                    public void onImageViewShow() {
                    }

                    @Override
                    public void onImageViewDismiss() {
                        // Dismissing the zoom view removes the whole overlay and clears `showing`,
                        // so a later showGallery call is not ignored.
                        GalleryManager.this.reset();
                    }

                    @Override
                    public void onShareHide() {
                        // Each page has its own listener, so the position check keeps pages other
                        // than the visible one from hiding the shared caption bar.
                        if (bottomLayout != null && bottomLayout.getVisibility() != View.GONE && position == pageIndex)
                            bottomLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onShareShow() {
                        if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE)
                            return;
                        if (position == pageIndex && bottomLayout != null)
                            bottomLayout.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                bm = decodeRectBitmap(mDatas.get(position));
                img = new ImageView(activity);
                img.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        int maskaction = action & MotionEvent.ACTION_MASK;
                        int pointCnt = event.getPointerCount();
                        if (pointCnt > 1) {
                            // A second finger going down switches to the zoom view
                            if (maskaction == MotionEvent.ACTION_POINTER_DOWN && pointCnt == 2) {
                                // reset() must come first, because showGallery() returns early while
                                // `showing` is still true.
                                reset();
                                showGallery(bounds, TYPE_ZOOM, pageIndex, galleryId, true);
                            }
                        }
                        // Returning false lets the ViewPager and click handling still receive the
                        // event.
                        return false;
                    }
                });

            }
            // The page index is used as the view id so that getPinchImageView can find a page
            // again with findViewById(position).
            img.setId(position);
            img.setImageBitmap(bm);
            // Does nothing in zoom mode, where bindClickListener returns early.
            bindClickListener(img, position);
            container.addView(img);
            return img;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough.
            return view == object;
        }
    }

    /**
     * Measures the image first, then decodes at full resolution, raising the sample size by one
     * after each failed attempt, up to the value calculateInSampleSize would pick for the screen.
     * Returns null if the stream cannot be opened or reports no size.
     */
    private Bitmap decodeFullScreenBitmap(String path) {
        InputStream is = null;
        try {
            is = jniCore.createResStream(path);
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: it fills outWidth and outHeight without allocating pixels, and the
        // stream is rewound before each real decode below.
        BitmapFactory.decodeStream(is, null, options);
        if (options.outWidth < 1 || options.outHeight < 1) {
            FILE.close(is);
            return null;
        }
        DisplayMetrics dm = APP.getAppContext().getResources().getDisplayMetrics();
        int i = calculateInSampleSize(options, dm.widthPixels, dm.heightPixels);
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        // Stored under the "_1" key whatever sample size finally succeeds, so a later call finds
        // it before trying to decode.
        String cachekey = buildCacheKey(path, 1);
        Bitmap bm = VolleyLoader.getInstance().get(cachekey, 0, 0);
        // Retry with growing sample sizes until a bitmap decodes
        int sampleSize = 1;
        while (BitmapUtils.isBitmapInvalid(bm) && sampleSize <= i) {
            // For example, with i = 3 it tries sample sizes 1, 2 and 3 and stops at the first
            // valid bitmap. An exception or OutOfMemoryError just moves on to the next size.
            options.inSampleSize = sampleSize++;
            try {
                is.reset();
                bm = BitmapFactory.decodeStream(is, null, options);
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
        }
        FILE.close(is);
        if (!BitmapUtils.isBitmapInvalid(bm)) {
            VolleyLoader.getInstance().addCache(cachekey, bm);
        }
        if (bm == null || bm.isRecycled()) {
            return null;
        }
        return bm;
    }

    /**
     * Decodes one image scaled to fit the inline rectangle, using a single sample size and a cache
     * key that includes it.
     */
    private Bitmap decodeRectBitmap(String path) {
        InputStream is = null;
        try {
            is = jniCore.createResStream(path);
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        if (options.outWidth < 1 || options.outHeight < 1) {
            FILE.close(is);
            return null;
        }
        // With bounds null, both requested sizes are 0 and calculateInSampleSize returns 1, so the
        // image is decoded at full size.
        options.inSampleSize = calculateInSampleSize(options, bounds == null ? 0 : bounds.width(), bounds == null ? 0 : bounds.height());
        options.inJustDecodeBounds = false;
        if (is != null) {
            try {
                // The bounds-only pass consumed the stream, so it is rewound before the real
                // decode.
                is.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String cachekey = buildCacheKey(path, options.inSampleSize);
        Bitmap bm = VolleyLoader.getInstance().get(cachekey, 0, 0);
        if (BitmapUtils.isBitmapInvalid(bm)) {
            bm = BitmapUtils.decodeStreamSafe(is, options);
        }
        FILE.close(is);
        VolleyLoader.getInstance().addCache(cachekey, bm);

        return bm == null ? null : bm;
    }

    /**
     * Returns a power-free integer sample size, not limited to powers of two. It starts from the
     * ratio of the shorter side to its requested size, then raises it until the decoded pixel
     * count fits reqWidth*reqHeight. For example, 4000x3000 against 1080x1920: round(3000/1920) =
     * 2, but 12,000,000/4 is still above 2,073,600, so the result becomes 3. A zero width or
     * height leaves the result at 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (reqHeight != 0 && reqWidth != 0) {
            if (height > reqHeight || width > reqWidth) {

                // Calculate ratios of height and width to requested height and
                // width
                if (width > height) {
                    inSampleSize = Math.round((float) height / (float) reqHeight);
                } else {
                    inSampleSize = Math.round((float) width / (float) reqWidth);
                }

                // Images with an unusual aspect ratio may still have too many
                // pixels, so the total pixel count is checked as well.
                final float totalPixels = width * height;

                // Anything more than the requested pixels is sampled down further.
                final float totalReqPixelsCap = reqWidth * reqHeight;

                while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                    inSampleSize++;
                }
            }
        }
        return inSampleSize;
    }

    /**
     * Appends the sample size to the path, so "a.jpg" with 2 becomes "a.jpg_2". An empty or null
     * path gives "".
     */
    private String buildCacheKey(String key, int type) {
        if (!TextUtils.isEmpty(key)) {
            return key + "_" + type;
        }
        return "";
    }

    public boolean onTouchViewPager(MotionEvent event) {
        // Lets the activity forward raw touch events. Returns false when no pager is showing.
        return viewPager != null && viewPager.onTouchEvent(event);
    }

    public PinchImageView getPinchImageView(int position) {
        // The instanceof check makes this return null in slide mode, where the pages are plain
        // ImageViews.
        if (viewPager != null && viewPager.findViewById(position) != null && viewPager.findViewById(position) instanceof PinchImageView)
            return (PinchImageView) viewPager.findViewById(position);
        return null;
    }

    public boolean onKeyDown(int KeyCode, KeyEvent keyEvent) {
        // In slide mode every key goes through to the reader unchanged.
        if (type != TYPE_ZOOM)
            return false;
        switch (KeyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back and Menu both close the zoom view with its dismiss animation rather than
                // removing the overlay at once. The overlay is removed when the dismiss callback
                // calls reset().
                if (showing && viewPager != null) {
                    dismissZoomView();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (showing && viewPager != null) {
                    dismissZoomView();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (showing)// 屏蔽搜索键和音量键
                    return true;
                break;
            default:
                break;
        }
        return false;
    }

    public boolean isShowing() {
        return showing;
    }

    public PinchImageView getCurrentPinchImageView() {
        return getPinchImageView(pageIndex);
    }

    @Override
    public void onClick(View v) {
        String filePath = null;
        if (imageInfo == null || imageInfo.getGalleryImages() == null) {
            return;
        }
        filePath = imageInfo.getGalleryImages().get(pageIndex);
    }

    @SuppressLint("SetTextI18n")
    private void updateBottomInfo(int position) {
        // Needs a zoom-mode caption bar and gallery info, so it does nothing in slide mode and
        // before the first showGallery.
        if (type != TYPE_ZOOM || bottomLayout == null || imageInfo == null) {
            return;
        }
        PinchImageView zoomView = getPinchImageView(position);
        if (zoomView != null) {
            // Hides the caption while the user has zoomed away from the starting scale and shows
            // it again at the starting scale.
            if (zoomView.mScaleAdjust == zoomView.mStartingScale) {
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
        }
        indexText.setText(String.valueOf(position + 1));
        countText.setText(" / " + imageInfo.getGalleryImages().size());
        String title = imageInfo.getGalleryMainTitles().get(pageIndex);
        String content = imageInfo.getGallerySubTitles().get(pageIndex);
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            title = core.convertStrFanJian(title, 1);
            content = core.convertStrFanJian(content, 1);
        }
        // The title line is shown only when both title and content exist. With content empty and
        // title present, the title text goes into the content area instead.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }
        if (TextUtils.isEmpty(content)) {
            contentScroll.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(title)) {
                contentScroll.setVisibility(View.VISIBLE);
                contentText.setText(title);
            }
        } else {
            contentScroll.setVisibility(View.VISIBLE);
            contentText.setText(content);
        }
    }

    private void bindClickListener(View v, final int position) {
        // Only slide pages respond to taps. A tap reopens the same gallery in zoom mode at the
        // tapped page.
        if (type != TYPE_SLIDE)
            return;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                showGallery(bounds, TYPE_ZOOM, position, galleryId, true);
            }
        });
    }

    public boolean showing;

    /**
     * Restores the state showGallery needs to run again. layout and viewPager are cleared only
     * when the layout is attached to a parent, so a detached layout keeps its references.
     */
    public void reset() {
        hasOpenAnim = true;
        frameBitmap = null;
        showing = false;
        if (layout != null) {
            ViewParent parent = layout.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(layout);
                layout = null;
                viewPager = null;
            }
        }
    }

    public boolean isTouchInside(MotionEvent event) {
        // Hit test for the inline strip, with strict comparisons, so points exactly on the
        // rectangle's edge count as outside. Zoom mode always returns false.
        if (type != TYPE_SLIDE)
            return false;
        float x = event.getX();
        float y = event.getY();
        return viewPager != null && x > bounds.left && x < bounds.right && y > bounds.top && y < bounds.bottom;
    }

    @SuppressLint("RtlHardcoded")
    public void showGallery(Rect bounds, int type, int pageIndex, int galleryid, boolean needAnimation) {
        // Switching to another gallery closes the current one first. Reopening the same gallery
        // while it is showing falls through to the early return below.
        if (this.galleryId != galleryid) {
            reset();
        }
        if (showing) {
            return;
        }
        // If the core has no info for this id, the call returns before any field changes, so the
        // previous gallery's state remains.
        imageInfo = jniCore.getCurGalleryInfo(galleryid);
        if (imageInfo == null) {
            return;
        }
        needAnimationOnShow = needAnimation;
        this.pageIndex = pageIndex;
        this.type = type;
        this.galleryId = galleryid;
        this.bounds = bounds;
        showing = true;
        layout = (GalleryRelativeLayout) View.inflate(activity, R.layout.gallery_viewpager, null);
        viewPager = (ViewPager) layout.findViewById(R.id.gallery_viewpager);
        List<String> tempImages = imageInfo.getGalleryImages();
        this.imageCount = tempImages.size();
        initBottomViews(layout);
        if (this.type == TYPE_SLIDE) {
            // Keeps two pages on each side alive while swiping the inline strip, so they are not
            // rebuilt on every swipe.
            viewPager.setOffscreenPageLimit(2);
            layout.setIndexVisible(true);
            layout.setIndex(pageIndex + 1, imageCount);
            layout.setBackgroundColor(0xff000000);
        } else {
            // The zoom pages receive this bitmap through setImageViewBgNinePath. reset() clears
            // it.
            frameBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.image_frame_bg);
        }

        GalleryPagerAdaper adaper = new GalleryPagerAdaper(tempImages);
        viewPager.setAdapter(adaper);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (GalleryManager.this.type == TYPE_SLIDE) {
                    // Records slide analytics only for the inline strip, not for zoom paging.
                    BEvent.event("readingSlide");
                }
                GalleryManager.this.pageIndex = position;
                layout.setIndex(GalleryManager.this.pageIndex + 1, imageCount);
                layout.postInvalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Waits until scrolling settles, then refreshes the caption, stores the new index
                // in the core and asks the core to refresh the page, so a single fling reports
                // only once.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateBottomInfo(GalleryManager.this.pageIndex);
                    jniCore.setGalleryIndex(galleryId, GalleryManager.this.pageIndex);
                    jniCore.onRefreshPage(false);

                }
            }
        });
        // Set after the adapter and listener so that the initial page is built and selected
        // through them.
        viewPager.setCurrentItem(pageIndex);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Slide mode is laid out exactly over the inline rectangle using its left and top margins.
        // Zoom mode keeps the full-screen match-parent size.
        if (type == TYPE_SLIDE) {
            params = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
            params.leftMargin = bounds.left;
            params.topMargin = bounds.top;
            params.gravity = Gravity.LEFT | Gravity.TOP;
        }
        activity.addContentView(layout, params);
    }
}
