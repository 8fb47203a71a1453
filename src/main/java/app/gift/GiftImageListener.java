/*
 * Receives the result of a gift image load and hands the bitmap, with the task's gift, to the
 * task's ready listener; a failed load is only logged.
 */
package app.gift;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.LOG;

public class GiftImageListener implements ImageListener {
    
    private final GiftImageTask task;
    
    public GiftImageListener(GiftImageTask task) {
        this.task = task;
    }
    
    @Override
    public void onErrorResponse(ErrorVolley error) {
        LOG.e("user gift download error");
    }

    @Override
    public void onResponse(ImageContainer mImageContainer, boolean isImmediate) {
        // Responses without a bitmap are dropped, so the ready listener fires only once a bitmap
        // exists.
        if (mImageContainer.getBitmap() == null) {
            return;
        }
        if (task.listener != null) {
            task.listener.onGiftReady(task.gift, mImageContainer.getBitmap());
        }
    }
    
}
