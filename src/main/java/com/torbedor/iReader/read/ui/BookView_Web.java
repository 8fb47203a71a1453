/*
 * A WebView for web-format book content. It reports and restores scroll position as a fraction of
 * the scroll range. loadUrl routes URLs in three ways: a null or empty URL, or one equal to the
 * local HttpServer address, renders a placeholder page showing that text. Other URLs containing
 * the server address but not "b10/app" load in this view after a zoom is applied and UrlRewriter
 * has rewritten them. All remaining URLs go to an external ACTION_VIEW activity. setZoom stores a
 * one-shot scale that the next local load uses.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import urlrewrite.UrlRewriter;

import com.torbedor.iReader.tools.Util;
import com.torbedor.net.httpserver.HttpServer;

public class BookView_Web extends WebView {


    /**
     * Any negative value means no pending scale. The default of 0 is not negative, so the first
     * local load calls setInitialScale(0), which WebView treats as its default scale.
     */
    private int pendingScale;

    public BookView_Web(Context context) {
        super(context);
        Util.disableAccessibility(context);
    }

    public BookView_Web(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Util.disableAccessibility(context);
    }

    public BookView_Web(Context context, AttributeSet attrs) {
        super(context, attrs);
        Util.disableAccessibility(context);
    }

    // 获得水平方向滚动的列表，占总长的百分比
    public float getCurrentX() {
        float percentH = 0;
        int maxH = computeHorizontalScrollRange();
        int curr = getScrollX();
        // Returns 0 when the range or the scroll offset is not positive, which avoids dividing by
        // zero. A scrollX of 250 over a range of 1000 gives 0.25.
        if (maxH > 0 && curr > 0) {
            percentH = (float) curr / (float) maxH;
        }
        return percentH;
    }

    // 获得纵向滚动的列表，占总长的百分比
    public float getCurrentY() {
        float percent = 0;
        int currY = getScrollY();
        int maxY = computeVerticalScrollRange();
        if (currY > 0 && maxY > 0) {
            percent = (float) currY / (float) maxY;
        }
        return percent;
    }

    public void scrollToPosition(float x, float y) {
        // This reverses getCurrentX and getCurrentY using the range at call time, truncated to
        // whole pixels. For example, 0.25 of a 2000 range scrolls to 500.
        int scrollX = (int) (computeHorizontalScrollRange() * x);
        int scrollY = (int) (computeVerticalScrollRange() * y);
        scrollTo(scrollX, scrollY);
        invalidate();
    }

    public void setZoom(int pendingScale) {
        this.pendingScale = pendingScale;
    }

    @Override
    public void loadUrl(String url) {
        HttpServer hServer = HttpServer.getInstance();
        //判断URL合法性
        if (url == null || url.length() < 1 || hServer.getHttpAddr().equalsIgnoreCase(url)) {
            // String.format("%s", null) yields "null", so a null URL shows that text.
            loadDataWithBaseURL(null, "<html><body><table width='100%25' height='100%25' border=0><tr><td align=center valign=middle><b><br><br>" + String.format("%s", url) + "</b></td></tr></table></body></html>", "text/html", "UTF-8", null);
            return;
        }

        // 判断url是否在本地服务器前缀之内
        String regexB10App = "b10/app";
        // Only the URL is lower-cased, so a server address with uppercase letters never matches.
        if ((!url.toLowerCase().contains(regexB10App) && url.toLowerCase().contains(hServer.getHttpAddr()))) {
            int scale = pendingScale;
            if (scale >= 0) {
                // 使用预设的缩放率，只生效一次
                setInitialScale(scale);
                pendingScale = -1;
            } else {
                // 按当前缩放比例换算成百分比
                scale = (int) (getScale() * 100);
                setInitialScale(scale);
            }
            UrlRewriter rewriter = UrlRewriter.getInstance();
            String rewriteUrl = rewriter.rewrite(url);

            super.loadUrl(rewriteUrl);
        } else { //不在本地服务器资源范围内,直接开启浏览器访问
            try {
                Uri uriUrl = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void release() {
    }
}
