/*
 * Shows a popup with two text entries that switch between a local-directory mode and an
 * intelligent-import mode. initView inflates the layout, sizes the window to its content and wires
 * each entry's click to change mode, recolor the entries through updateButtons and then forward
 * the click to the ToolBarListener given to setListener. A touch outside the window closes it.
 * mode starts as MODE_LOCAL_DIR, and the two click handlers each assign a single flag to it.
 */
package com.torbedor.iReader.toolbar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;

public class ToolBarPop extends PopupWindow {
    /**
     * The modes are bit flags, 1 and 16, so checkLocalDirMode can test mode with a mask.
     */
    public final static int MODE_LOCAL_DIR = 0x0001;
    public final static int MODE_INTELLIGENT_IMPORT = 0x0010;
    public TextView intelligentImportView;
    public TextView localDirView;

    public int mode = MODE_LOCAL_DIR;
    /**
     * May be null; both click handlers check it first, so clicks still switch modes when no
     * listener is set.
     */
    public ToolBarListener listener;

    public ToolBarPop(Context context) {
        super(context);
        initView(context);
    }

    public ToolBarPop(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ToolBarPop(Context context, AttributeSet attrs,
                      int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        initView(context);
    }

    public ToolBarPop(Context context, AttributeSet attrs,
                      int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mPopLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.toolbar_pop_layout, null);
        intelligentImportView = mPopLayout.findViewById(R.id.action_mode_intelligent_import);
        localDirView = mPopLayout.findViewById(R.id.action_mode_local_dir);
        this.setContentView(mPopLayout);

        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup takes input focus, so key events such as back go to it and not to the
        // window below.
        this.setFocusable(true);
        this.setTouchable(true);


        intelligentImportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch happens only from local-dir mode. From there mode becomes intelligent
                // import, and updateButtons(false, true) greys out and disables this entry while
                // enabling the local-dir one. The listener is called either way.
                if (checkLocalDirMode()) {
                    mode = ToolBarPop.MODE_INTELLIGENT_IMPORT;
                    updateButtons(false, true);
                }

                if (listener != null) {
                    listener.onIntelligentImportClick(v);
                }
            }
        });

        localDirView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always moves to local-dir mode, which enables the intelligent entry and disables
                // this one, before the listener is told.
                mode = ToolBarPop.MODE_LOCAL_DIR;
                updateButtons(true, false);

                if (listener != null) {
                    listener.onLocalDirClick(v);
                }
            }
        });
        this.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch outside the popup triggers a click on v, closes the window and is
                // consumed. Every other event returns false, so normal touch handling goes on.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    v.performClick();
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public void setListener(ToolBarListener listener) {
        this.listener = listener;
    }

    /**
     * True when the MODE_LOCAL_DIR bit is set. With mode at MODE_INTELLIGENT_IMPORT (16), the mask
     * 16 & 1 gives 0, so this is false.
     */
    private boolean checkLocalDirMode() {
        return (mode & ToolBarPop.MODE_LOCAL_DIR) == ToolBarPop.MODE_LOCAL_DIR;
    }

    private boolean isIntelligentMode() {
        return (mode & ToolBarPop.MODE_INTELLIGENT_IMPORT) == ToolBarPop.MODE_INTELLIGENT_IMPORT;
    }

    /**
     * Each flag sets one entry. True gives it the primary text color and enables it; false gives
     * it the disabled color and disables it, so that entry stops receiving clicks until it is
     * enabled again.
     */
    public void updateButtons(boolean intelligent, boolean localDir) {
        Resources resources;
        int color;
        if (intelligent) {
            resources = APP.getAppContext().getResources();
            color = resources.getColor(R.color.color_common_text_primary);
            intelligentImportView.setTextColor(color);
            intelligentImportView.setEnabled(true);
        } else {
            resources = APP.getAppContext().getResources();
            color = resources.getColor(R.color.color_common_text_disable);
            intelligentImportView.setTextColor(color);
            intelligentImportView.setEnabled(false);
        }


        if (localDir) {
            Resources localDirResources = APP.getAppContext().getResources();
            int localDirColor = localDirResources.getColor(R.color.color_common_text_primary);
            localDirView.setTextColor(localDirColor);
            localDirView.setEnabled(true);
        } else {
            Resources localDirResources = APP.getAppContext().getResources();
            int localDirColor = localDirResources.getColor(R.color.color_common_text_disable);
            localDirView.setTextColor(localDirColor);
            localDirView.setEnabled(false);

        }
    }

    /**
     * Each callback receives the clicked entry view, after the popup has already updated mode and
     * the entries.
     */
    public interface ToolBarListener {
        void onIntelligentImportClick(View bar);

        void onLocalDirClick(View bar);
    }
}
