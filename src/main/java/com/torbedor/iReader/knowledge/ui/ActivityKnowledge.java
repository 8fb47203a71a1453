/*
 * Shows a knowledge page as a fragment inside a window smaller than the screen. It takes its
 * orientation and a "recover" flag from the intent extras. It sizes the window by subtracting
 * margins, then routes the extras to a plugin fragment. When recovering, a stored snapshot bitmap
 * briefly covers the new content. A handler message captures such a snapshot from the decor view.
 */
package com.torbedor.iReader.knowledge.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.plugin.PageRouter;
import app.knowledge.KnowledgeEntityHelper;

public class ActivityKnowledge extends ActivityBase {

    /**
     * Resolved once, when the class loads, from the application context, so all instances share
     * these pixel values.
     */
    public static final int PORTRAIT_HORIZONTAL_MARGIN = APP.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.dp_15);
    public static final int PORTRAIT_VERTICAL_MARGIN = APP.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.dp_30);

    public static final int LANDSCAPE_HORIZONTAL_MARGIN = APP.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.dp_128);
    public static final int LANDSCAPE_VERTICAL_MARGIN = APP.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.dp_15);

    public FrameLayout contentLayout;

    public boolean isRecover = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is used when the intent has no extras; the recover flag then stays false.
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        if (getIntent().getExtras() != null) {
            boolean isPortrait = getIntent().getExtras().getBoolean(
                    "intent_key_knowledge_is_portrait", true);

            screenOrientation =
                    isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            isRecover = getIntent().getExtras().getBoolean(
                    "intent_key_knowledge_is_recover", false);

        }
        setRequestedOrientation(screenOrientation);

        SystemBarUtil.closeNavigationBar(this);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        int with;
        int height;
        if (isScreenPortrait()) {
            // Example: on a 1080x1920 display where dp_15 is 45px and dp_30 is 90px, the window is
            // 990x1740.
            with = DeviceInfor.DisplayWidth() - PORTRAIT_HORIZONTAL_MARGIN * 2;
            height = DeviceInfor.DisplayHeight() - PORTRAIT_VERTICAL_MARGIN * 2;
        } else {
            // In landscape the width is taken from the display height and the height from the
            // display width, each less its own margin.
            with = DeviceInfor.DisplayHeight() - LANDSCAPE_HORIZONTAL_MARGIN * 2;
            height = DeviceInfor.DisplayWidth() - LANDSCAPE_VERTICAL_MARGIN * 2;
        }
        params.width = with;
        params.height = height;

        getWindow().setAttributes(params);

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Puts a FrameLayout as content, lays a NightShadowFrameLayout over the whole decor view, and
     * starts the plugin fragment in that FrameLayout with the same intent extras.
     */
    private void initView() {
        contentLayout = new FrameLayout(this);

        setContentView(contentLayout);

        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.addView(new NightShadowFrameLayout(getApplicationContext()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        BaseFragment fragment = PageRouter.createFragment(
                PageRouter.buildPluginUrl("pluginweb_bookbrowser") + "/KnowledgeFragment",
                getIntent().getExtras());
        getCoverFragmentManager().startFragment(fragment, contentLayout);

        if (isRecover) {
            // The snapshot is used only if it exists and its bitmap is not recycled. Otherwise the
            // fragment shows right away with no cover.
            if (KnowledgeEntityHelper.getInstance().getSnapshot() != null
                    && !KnowledgeEntityHelper.getInstance().getSnapshot().isRecycled()) {
                final ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                imageView.setImageBitmap(KnowledgeEntityHelper.getInstance().getSnapshot());

                // Added to the decor view after the shadow layer, so it is drawn over both the
                // shadow and the fragment.
                decorView.addView(imageView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // After 800 ms the cover is hidden and the helper releases the bitmap, so the
                // snapshot is shown only once.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(View.GONE);
                        KnowledgeEntityHelper.getInstance().releaseSnapshot();
                    }
                }, 800L);
            }
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // A message whose what is 200001 stores a snapshot of the current decor view for a later
        // recover. The base class still handles every message.
        if (msg.what == 200001) {
            KnowledgeEntityHelper.getInstance().captureSnapshot(getWindow().getDecorView());
        }
        return super.handleMessage(msg);
    }


    @Override
    public boolean isNeedShowShadow() {
        // True when there is no fragment manager or more than one fragment is stacked.
        return getCoverFragmentManager() == null || getCoverFragmentManager().getFragmentCount() > 1;
    }

}
