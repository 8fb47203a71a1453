package com.vellelor.iReader.ui.activity.toufang;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * The first page of the book selection screen: a centred spinner with a loading line, shown
 * while the screen asks the server which books fit the channel the app was installed from.
 * The activity replaces it with the category or loading page when the answer comes.
 */
public class TouFangLoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(getResources().getColor(R.color.color_fffcfcfc));
        // Swallows touches so the page below cannot be used while loading.
        root.setClickable(true);

        ProgressBar progress = new ProgressBar(getContext());
        progress.setIndeterminate(true);
        int size = Util.dipToPixel(getContext(), 36);
        root.addView(progress, new LinearLayout.LayoutParams(size, size));

        TextView tip = new TextView(getContext());
        tip.setText(R.string.tip_loading);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tip.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipParams.topMargin = Util.dipToPixel(getContext(), 12);
        root.addView(tip, tipParams);
        return root;
    }
}
