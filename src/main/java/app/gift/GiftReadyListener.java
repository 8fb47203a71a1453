/*
 * Callback that receives gift info together with its loaded background bitmap.
 */
package app.gift;

import android.graphics.Bitmap;

public interface GiftReadyListener {
    void onGiftReady(GiftInfo info, Bitmap background);
}
