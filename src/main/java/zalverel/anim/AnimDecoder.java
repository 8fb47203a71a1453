package zalverel.anim;

import android.graphics.Bitmap;

/**
 * A decoder of an animated image (GIF, animated WebP) that renders its frames into a bitmap.
 */
public interface AnimDecoder {

    /** Renders the current frame into bitmap; returns the delay before the next frame (ms). */
    long renderFrame(Bitmap bitmap);

    void seekToFrame(int frameNr, Bitmap bitmap);

    void seekToTime(int position, Bitmap bitmap);

    /** Keeps the time left of the current frame, before a pause. */
    void saveRemainder();

    /** Resumes the time left of the current frame, after a pause. */
    void restoreRemainder();

    void setSpeedFactor(float factor);

    void reset();

    void recycle();

    boolean isRecycled();

    String getComment();

    int getCurrentPosition();

    int getDuration();

    int getErrorCode();

    int getFrameCount();

    int getHeight();

    int getWidth();

    int getLoopCount();

    long getAllocationByteCount();
}
