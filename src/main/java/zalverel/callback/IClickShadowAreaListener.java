package zalverel.callback;

import android.view.View;

/**
 * Told when the shelf in edit state is touched outside the folder name strip (its shadow area).
 */
public interface IClickShadowAreaListener {

    void onClickShadowArea(View view);
}
