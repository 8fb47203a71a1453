package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

import app.file2.ShareStyleDrawable;

/**
 * The row of card styles under the share card: one small swatch per style, drawn with the style's
 * own ShareStyleDrawable. A tap asks the host to scroll to that page; the host tells the row which
 * page is showing (selectTab).
 */
public class ShareTabView extends LinearLayout {

    public interface ShareTabHostInterface {
        void scrollToPage(int position);
    }

    public static final int TAB_COUNT = 4;

    public ShareTabHostInterface tabHost;
    public int selectedIndex;

    public ShareTabView(Context context) {
        super(context);
        init(context);
    }

    public ShareTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int width = Util.dipToPixel(context, 36);
        int height = Util.dipToPixel(context, 48);
        int margin = Util.dipToPixel(context, 8);
        for (int i = 0; i < TAB_COUNT; i++) {
            View tab = new View(context);
            ShareStyleDrawable drawable = new ShareStyleDrawable(context);
            drawable.setStyle(i);
            if (i == 2) {
                // The cover style shows the default cover.
                drawable.setContentBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.share_book_default_cover_icon));
            }
            tab.setBackground(drawable);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabHost != null) {
                        tabHost.scrollToPage(position);
                    }
                }
            });
            LayoutParams params = new LayoutParams(width, height);
            params.leftMargin = margin;
            params.rightMargin = margin;
            addView(tab, params);
        }
        selectTab(0);
    }

    public void setOnTabClickListener(ShareTabHostInterface host) {
        tabHost = host;
    }

    /**
     * The selected swatch is drawn full, the others faded.
     */
    public void selectTab(int index) {
        selectedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(i == index);
            tab.setAlpha(i == index ? 1f : 0.4f);
        }
    }
}
