/*
 * Click handler for the recommended-books popup body that does nothing, so taps on blank areas
 * trigger no action.
 */
package zalverel.maintab;

import android.view.View;

public class EmptyClickListener implements View.OnClickListener {
    public final RecBookPopupTask owner;

    public EmptyClickListener(RecBookPopupTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // 点击弹窗空白处不做处理
    }
}
