/*
 * Linear snapping for a RecyclerView that can be switched off at runtime: while disableSnap is
 * true, the snap distance is zero on both axes.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class CustomSnapHelper extends LinearSnapHelper {

    public boolean disableSnap = false;

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        // A zero offset on both axes leaves the target view where it is.
        if (disableSnap) {
            return new int[]{0,0};
        }else {
            return super.calculateDistanceToFinalSnap(layoutManager,targetView);
        }
    }

}
