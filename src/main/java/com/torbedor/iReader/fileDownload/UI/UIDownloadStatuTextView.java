package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import zalverel.c7JatnSX4O.ColorUtils2;

/**
 * Status text of a download row: the text for the status code, with the percentage while
 * downloading and a progress line under it. Callers may replace the text of a status with
 * setStatusText.
 */
public class UIDownloadStatuTextView extends TextView {

    public static final int STATUS_DOWNLOAD = 10000;

    public SparseArray<String> statusTexts;
    public int status;
    public double progress;
    public boolean inUse;
    public Paint progressPaint;

    public UIDownloadStatuTextView(Context context) {
        super(context);
        initView();
    }

    public UIDownloadStatuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UIDownloadStatuTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setGravity(Gravity.CENTER);
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);

        Context c = getContext();
        // keys are the download status codes passed to setDownload
        statusTexts = new SparseArray<String>();
        statusTexts.put(4, c.getString(R.string.skin_list_use));
        statusTexts.put(2, c.getString(R.string.theme_list_resume));
        statusTexts.put(1, c.getString(R.string.skin_list_pause));
        statusTexts.put(6, c.getString(R.string.plugin_installed));
        statusTexts.put(7, c.getString(R.string.plugin_Update));
        statusTexts.put(5, c.getString(R.string.plugin_install));
        statusTexts.put(STATUS_DOWNLOAD, c.getString(R.string.skin_download_now));
    }

    public void setStatusText(int status, String text) {
        statusTexts.put(status, text);
    }

    /**
     * progress is a fraction from 0 to 1; inUse shows the "in use" text for a finished file.
     */
    public void setDownload(int status, double progress, boolean inUse) {
        this.status = status;
        this.progress = progress;
        this.inUse = inUse;
        String label;
        if (status == 4 && inUse) {
            label = APP.getString(R.string.skin_list_useing);
        } else if (status == 1) {
            label = statusTexts.get(1) + " " + (int) (Math.min(1.0, progress) * 100) + "%";
        } else if (status == 2 || status == 4 || status == 5 || status == 6 || status == 7) {
            label = statusTexts.get(status);
        } else {
            label = statusTexts.get(STATUS_DOWNLOAD);
        }
        setText(label);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ((status == 1 || status == 2) && progress > 0) {
            int lineHeight = Util.dipToPixel(getContext(), 2);
            progressPaint.setColor(ColorUtils2.getAccentColor(1.0f));
            canvas.drawRect(0, getHeight() - lineHeight, (float) (getWidth() * Math.min(1.0, progress)), getHeight(),
                    progressPaint);
        }
    }
}
