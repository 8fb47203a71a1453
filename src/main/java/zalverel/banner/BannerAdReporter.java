package zalverel.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Map;

import adview.AdReporter;
import app.device.DeviceUtils;
import zalverel.ad3.AdResource;
import adview.AdEventListener;

/**
 * A picture ad of one position (the splash is position 6): shows the ad file the ad service
 * downloaded for it in the container, and reports its show and click.
 */
public class BannerAdReporter extends AdReporter {

    public static final int REPORT_SHOW = 0;
    public static final int REPORT_CLICK = 1;

    public Activity activity;
    public String positionId;
    public ViewGroup container;
    public ImageView imageView;
    public boolean loaded;

    public BannerAdReporter(Activity activity, String positionId, ViewGroup container, AdResource adSlot) {
        super(adSlot);
        this.activity = activity;
        this.positionId = positionId;
        this.container = container;
    }

    public void setAdListener(AdEventListener listener) {
        setCallback(listener);
    }

    /**
     * Decodes the downloaded ad picture into the container; the listener hears onAdShow, or
     * onLoadFailed when the file is not there yet.
     */
    public void load() {
        String path = DeviceUtils.getCachePath(adSlot.getUrl(), adSlot.getType());
        Bitmap bitmap = path.length() == 0 ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            if (callback != null) {
                callback.onLoadFailed();
            }
            return;
        }
        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
        loaded = true;
        if (callback != null) {
            callback.onAdShow();
        }
    }

    public boolean isLoaded() {
        return loaded && imageView != null;
    }

    /** Puts the picture on screen. */
    public void show() {
        if (!loaded || imageView == null || container == null) {
            return;
        }
        if (imageView.getParent() == null) {
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        container.setVisibility(View.VISIBLE);
    }

    public void destroy() {
        if (imageView != null && imageView.getParent() != null) {
            ((ViewGroup) imageView.getParent()).removeView(imageView);
        }
        imageView = null;
        loaded = false;
    }

    public void report(int type, Map<String, String> params) {
        reportWithParams(type, params);
    }

    @Override
    public void reportWithParams(int type, Map<String, String> map) {
        if (type == REPORT_SHOW) {
            reportShow();
        } else if (type == REPORT_CLICK) {
            reportClick();
        }
    }

    @Override
    public Context getContext() {
        return activity;
    }
}
