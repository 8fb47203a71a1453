package com.torbedor.app.contentstore.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.app.contentstore.R;
import com.vellelor.cata.bkyd.LocalHostRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportAssistTest {

    @Rule
    public final LocalHostRule localHost = new LocalHostRule();

    /** An adapter of count plain views of width by height px. */
    private static RecyclerView.Adapter<RecyclerView.ViewHolder> rows(final int count, final int width, final int height, final View only) {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = only != null ? only : new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(width, height));
                return new RecyclerView.ViewHolder(view) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return count;
            }
        };
    }

    @Test
    public void aNestedListScrolledAfterLayoutPassesReportsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView nested = new RecyclerView(activity);
        nested.setId(R.id.billboard_rv);
        nested.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        nested.setAdapter(rows(10, 200, 100, null));
        FrameLayout row = new FrameLayout(activity);
        row.addView(nested, new FrameLayout.LayoutParams(400, 100));
        RecyclerView outer = new RecyclerView(activity);
        outer.setLayoutManager(new LinearLayoutManager(activity));
        outer.setAdapter(rows(1, 400, 100, row));
        activity.setContentView(outer, new ViewGroup.LayoutParams(400, 600));
        shadowOf(Looper.getMainLooper()).idle();

        final List<String> hidden = new ArrayList<>();
        ReportAssist assist = new ReportAssist(outer, new ReportAssist.ReportListener() {
            @Override
            public void onItemVisibilityChanged(View view, int level, int position, boolean isVisible) {
                if (!isVisible) {
                    hidden.add(level + "--" + position);
                }
            }
        }, "test", 0.5F);
        assist.resume();
        for (int i = 0; i < 3; i++) {
            outer.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
        }
        hidden.clear();
        // the second item, shown before, goes three quarters out of sight
        nested.scrollBy(350, 0);
        assertEquals("[0--1]", hidden.toString());
    }
}
