package com.torbedor.iReader.read.TtsNew.floatView;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The small floating panel of the read-aloud player over the reading screen: its cover opens the
 * player, its status button plays or pauses, its close button hides it.
 */
public class TTSFloatingView extends FrameLayout {

    public interface OnFloatClickListener {
        void onFloatCloseClick();

        /** True when the click was handled. */
        boolean onFloatCoverClick();

        boolean onFloatStatusClick();
    }

    public OnFloatClickListener mListener;
    public View mCoverView;
    public View mStatusView;
    public View mCloseView;

    public TTSFloatingView(Context context) {
        super(context);
        mCoverView = new View(context);
        mStatusView = new View(context);
        mCloseView = new View(context);
        addView(mCoverView);
        addView(mStatusView);
        addView(mCloseView);
        mCoverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFloatCoverClick();
                }
            }
        });
        mStatusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFloatStatusClick();
                }
            }
        });
        mCloseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
                if (mListener != null) {
                    mListener.onFloatCloseClick();
                }
            }
        });
    }

    public void setOnFloatClickListener(OnFloatClickListener listener) {
        mListener = listener;
    }
}
