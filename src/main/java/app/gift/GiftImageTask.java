/*
 * Runnable that starts the image load for one gift, passing the gift's userId and text fields to
 * the loader with a listener that reports back through this task.
 */
package app.gift;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.VolleyLoader;

final class GiftImageTask implements Runnable {

    final GiftInfo gift;
    final GiftReadyListener listener;
    
    GiftImageTask(GiftInfo gift, GiftReadyListener listener) {
        this.gift = gift;
        this.listener = listener;
    }
    
    @Override
    public void run() {
        VolleyLoader.getInstance().get(gift.userId, gift.text,
                new GiftImageListener(this), Bitmap.Config.ARGB_8888);
    }

}
