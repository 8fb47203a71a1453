/*
 * Contract for an item that takes clicks, a state, bound data and exposes its View.
 */
package zalverel.ui;

import android.view.View;

public interface ItemView {
    void setOnClickListener(final View.OnClickListener onClickListener);

    void setState(final int state);

    void setData(final Object o);

    View getView();
}
