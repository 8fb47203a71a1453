package com.torbedor.iReader.ui.view.discover;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.view.widget.ItemLineView;

/**
 * A row of the discover page, whose icon may come from the net.
 */
public class DiscoverItemLineView extends ItemLineView {

    public String iconUrl;

    public DiscoverItemLineView(Context context) {
        super(context);
    }

    public DiscoverItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the icon; it replaces the current one when it arrives, unless another was asked for
     * meanwhile.
     */
    public void setLeftIcon(final String url) {
        iconUrl = url;
        VolleyLoader.getInstance().get(url, PluginRely.getDownloadFullIconPathHashCode(url), new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (response.mBitmap != null && !response.mBitmap.isRecycled() && url.equals(iconUrl)) {
                    setIconDrawable(new BitmapDrawable(getResources(), response.mBitmap));
                }
            }
        });
    }
}
