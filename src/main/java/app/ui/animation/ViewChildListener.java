/*
 * Callback for reporting a child view's update with its position, or its detachment.
 */
package app.ui.animation;

import android.view.View;

public interface ViewChildListener {
    void onChildUpdated(int position, View view);
    void onChildDetached(View view);
}
