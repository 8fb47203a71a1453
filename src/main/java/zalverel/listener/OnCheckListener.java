package zalverel.listener;

import android.view.View;

/**
 * Told when a checkable line (check box or switch) is checked or unchecked.
 */
public interface OnCheckListener {

    void onCheck(View v, boolean isChecked);
}
