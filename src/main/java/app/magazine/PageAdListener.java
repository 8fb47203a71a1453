/*
 * Declares callbacks to draw an ad item into a given page view and to receive an ad item's
 * rectangle.
 */
package app.magazine;

import android.graphics.RectF;

import com.torbedor.iReader.JNI.controler.PageView;
import com.torbedor.iReader.JNI.ui.JNIAdItem;

public interface PageAdListener {

    /**
     * 绘制广告到pageview内
     */
    public void onDrawPageAdItem(PageView pageView, JNIAdItem adItem);

    public void onAdItemRect(RectF rect);

}
