package phonequery;

import android.os.Bundle;

/**
 * Told when the query for the phone bound to the account starts, and how it ended: data holds
 * "phone" (empty when none is bound).
 */
public interface PhoneQueryListener {

    void onStart();

    void onResult(boolean success, Bundle data);
}
