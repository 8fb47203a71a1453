/*
 * Passes itself as ViewBuilder's type argument, and each of its four constructors forwards its
 * arguments unchanged to the matching ViewBuilder constructor.
 */
package zalverel.ui.webdialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class DialogBuilder extends ViewBuilder<DialogBuilder> {

    public DialogBuilder(Activity activity) {
        super(activity);
    }

    public DialogBuilder(View view) {
        super(view);
    }

    public DialogBuilder(Context context) {
        super(context);
    }

    public DialogBuilder(Activity activity, View view) {
        super(activity, view);
    }

}
