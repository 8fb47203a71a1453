package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

/**
 * The app's dialog, set up by a ZYDialogBuilder: a root view (given, or a frame around the
 * content), the window's gravity, size, offset, background, dim and animation, and the ZY
 * listeners. Views tagged with setTagOnZYClick or setTagOnZYItemClick report their clicks to the
 * builder's OnZYClickListener or OnZYItemClickListener when it has one.
 */
public class ZYDialog extends Dialog {

    public static final String TAG_ZY_CLICK = "ZYClick";
    public static final String TAG_ZY_ITEM_CLICK = "ZYItemClick";
    /**
     * Tagged views; weak, so a tag never keeps a view alive.
     */
    public static final WeakHashMap<View, String> ZY_TAGS = new WeakHashMap<>();

    public final ZYDialogBuilder builder;
    public final View rootView;
    public final View contentView;
    public boolean hideNavigationBar;
    /**
     * Set while show runs the before-show listener; a dismiss then cancels the show.
     */
    public boolean pendingShow;

    public ZYDialog(ZYDialogBuilder builder) {
        super(builder.getContext(), builder.getTheme());
        this.builder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = builder.getContentView();
        View root = builder.getRootView();
        if (root == null) {
            FrameLayout frame = new FrameLayout(builder.getContext());
            if (content != null) {
                FrameLayout.LayoutParams params = builder.getContentParams();
                if (params == null) {
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                if (builder.isSetMargin()) {
                    int[] margin = builder.getMargin();
                    params.setMargins(margin[0], margin[1], margin[2], margin[3]);
                }
                frame.addView(content, params);
            }
            root = frame;
        }
        rootView = root;
        contentView = content != null ? content : root;
        if (builder.isSetPadding()) {
            int[] padding = builder.getPadding();
            rootView.setPadding(padding[0], padding[1], padding[2], padding[3]);
        }
        setContentView(rootView);
        setCancelable(builder.isCancelable());
        setCanceledOnTouchOutside(builder.isCanceledOnTouchOutside());
        if (builder.getOnCancelListener() != null) {
            setOnCancelListener(builder.getOnCancelListener());
        }
        if (builder.getOnDismissListener() != null) {
            setOnDismissListener(builder.getOnDismissListener());
        }
        if (builder.getOnKeyListener() != null) {
            setOnKeyListener(builder.getOnKeyListener());
        }
        hideNavigationBar = builder.getHideNavigationBar();
        initWindow();
    }

    public static ZYDialogBuilder newDialog(Context context) {
        return new ZYDialogBuilder(context);
    }

    /**
     * Clicks on the view go to the dialog's OnZYClickListener.
     */
    public static void setTagOnZYClick(View view) {
        if (view != null) {
            ZY_TAGS.put(view, TAG_ZY_CLICK);
        }
    }

    /**
     * Item clicks on the list go to the dialog's OnZYItemClickListener.
     */
    public static void setTagOnZYItemClick(View view) {
        if (view != null) {
            ZY_TAGS.put(view, TAG_ZY_ITEM_CLICK);
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The content given to the builder, or the root view when only a root view was given.
     */
    public View getContentView() {
        return contentView;
    }

    public ZYDialogBuilder getBuilder() {
        return builder;
    }

    public void setHideNavigationBar(boolean hide) {
        hideNavigationBar = hide;
    }

    /**
     * Passes an event of the content on to the builder's OnZYCommonListener.
     */
    public void notifyCommonEvent(int what, Object data) {
        if (builder.getOnZYCommonListener() != null) {
            builder.getOnZYCommonListener().onCommonEvent(this, what, data);
        }
    }

    private void initWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(builder.getGravity());
        int background = builder.getBackgroundResource();
        float radius = Math.max(builder.getRadiusX(), builder.getRadiusY());
        if (radius > 0 && "color".equals(getContext().getResources().getResourceTypeName(background))) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getContext().getResources().getColor(background));
            drawable.setCornerRadius(radius);
            window.setBackgroundDrawable(drawable);
        } else {
            window.setBackgroundDrawableResource(background);
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = builder.getWindowWidth() == ZYDialogBuilder.INVALID ? ViewGroup.LayoutParams.MATCH_PARENT : builder.getWindowWidth();
        lp.height = builder.getWindowHeight() == ZYDialogBuilder.INVALID ? ViewGroup.LayoutParams.WRAP_CONTENT : builder.getWindowHeight();
        if (builder.getOffsetX() != ZYDialogBuilder.INVALID) {
            lp.x = builder.getOffsetX();
        }
        if (builder.getOffsetY() != ZYDialogBuilder.INVALID) {
            lp.y = builder.getOffsetY();
        }
        if (builder.getDimAmount() != ZYDialogBuilder.INVALID) {
            lp.dimAmount = builder.getDimAmount();
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        if (builder.getWindowFormat() != ZYDialogBuilder.INVALID) {
            lp.format = builder.getWindowFormat();
        }
        if (builder.getWindowSoftInputMode() != ZYDialogBuilder.INVALID) {
            lp.softInputMode = builder.getWindowSoftInputMode();
        }
        if (builder.windowFlags != ZYDialogBuilder.INVALID) {
            lp.flags |= builder.windowFlags;
        }
        if (builder.isImmersive()) {
            lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        lp.windowAnimations = builder.getUseAnimation() ? builder.getAnimationId() : 0;
        window.setAttributes(lp);
    }

    /**
     * Hooks the tagged views under view to the builder's click listeners.
     */
    private void bindTaggedViews(View view) {
        String tag = ZY_TAGS.get(view);
        if (TAG_ZY_CLICK.equals(tag) && builder.getOnZYClickListener() != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.getOnZYClickListener().onClick(ZYDialog.this, v);
                }
            });
        } else if (TAG_ZY_ITEM_CLICK.equals(tag) && view instanceof AdapterView && builder.getOnZYItemClickListener() != null) {
            ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    builder.getOnZYItemClickListener().onItemClick(ZYDialog.this, parent, v, position, id);
                }
            });
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindTaggedViews(group.getChildAt(i));
            }
        }
    }

    @Override
    public void show() {
        bindTaggedViews(rootView);
        OnZYShowListener showListener = builder.getOnZYShowListener();
        pendingShow = true;
        if (showListener != null) {
            showListener.onBeforeShow(this);
        }
        // The show listener may have dismissed the dialog before it appears.
        if (!pendingShow) {
            return;
        }
        pendingShow = false;
        super.show();
        if (hideNavigationBar && getWindow() != null) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        if (showListener != null) {
            showListener.onAfterShow(this);
        }
    }

    @Override
    public void dismiss() {
        pendingShow = false;
        super.dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        OnZYKeyListener keyListener = builder.getOnZYKeyDownListener();
        if (keyListener != null && keyListener.onKeyCallback(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
