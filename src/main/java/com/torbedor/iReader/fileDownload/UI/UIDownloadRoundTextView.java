package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pill-shaped status button for a skin download. It draws like the font button: label from the
 * status code, a band for progress, and the "using" state when the skin is applied.
 */
public class UIDownloadRoundTextView extends UIFontDownloadRoundTextView {

    public UIDownloadRoundTextView(Context context) {
        super(context);
    }

    public UIDownloadRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIDownloadRoundTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
