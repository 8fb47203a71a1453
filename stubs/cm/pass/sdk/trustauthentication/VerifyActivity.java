// Stand-in for the China Mobile pass SDK (cm.pass.sdk), which no public registry serves:
// the page that would add a pass account. No pass account can be verified here, so it closes at
// once as cancelled.
package cm.pass.sdk.trustauthentication;

import android.app.Activity;
import android.os.Bundle;

public class VerifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
