// Stand-in for the China Mobile pass SDK (cm.pass.sdk), which no public registry serves:
// the busy indicator of the SDK's login page.
package cm.pass.sdk.auth;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class WaitingBar extends ProgressBar {

    public WaitingBar(Context context) {
        super(context);
    }

    public WaitingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startWaiting() {
        setIndeterminate(true);
    }
}
