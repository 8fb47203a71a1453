/*
 * Exposes an animated WebP as an AnimDecoder using native functions from the "UiControl" library.
 * openStream buffers a stream into bytes. openByteArray reads size, loop count, frame count and a
 * duration through webPGetInfoAnim, rejects empty images, creates the native animation and stores
 * everything in final fields. renderFrame steps through frames 1 to frameCount in a cycle, keeping
 * its place in currentFrame. Seeking, speed, reset and remainder methods do nothing here.
 * getErrorCode returns -1 and getAllocationByteCount returns 0.
 */
package com.torbedor.widget.anim.utils;

import android.graphics.Bitmap;

import zalverel.anim.AnimDecoder;
import zalverel.anim.NativeLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AnimWebp implements AnimDecoder {

    public static final String TAG = "AnimWebp";

    static {
        NativeLoader.load("UiControl");
    }

    public final long size;
    public final byte[] data;
    public final int duration;
    public final int width;
    public final int height;
    public final int loopCount;
    public final int frameCount;
    public volatile long nativePtr;
    /**
     * One-based index of the next frame renderFrame will draw.
     */
    public volatile int currentFrame = 1;

    /**
     * The one-element array filled by webPGetInfoAnim; only index 0 is read.
     */
    public final int[] frameDurations;
    /**
     * One-element holders built from width and height and passed to every webPRenderFrame call.
     */
    public final int[] widthHolder;
    public final int[] heightHolder;

    public AnimWebp(long nativePtr, int width, int height, int imageCount, long size, int loopCount
            , int duration, int[] frameDurations, byte[] data) {
        this.nativePtr = nativePtr;
        this.width = width;
        this.height = height;
        this.frameCount = imageCount;
        this.size = size;
        this.loopCount = loopCount;
        this.duration = duration;
        this.frameDurations = frameDurations;
        this.data = data;
        widthHolder = new int[]{width};
        heightHolder = new int[]{height};
    }

    public static final native long webPCreateAnim(byte[] data, long size);

    public static final native boolean webPFree(long nativePtr);

    public static final native boolean webPGetInfoAnim(byte[] data, long size, int[] widthHolder
            , int[] heightHolder, int[] loopCountHolder, int[] imageCountHolder, int[] durationArray);

    /**
     * Synchronized on the class, so frame renders are serialized across all instances.
     */
    public static final synchronized native boolean webPRenderFrame(long nativePtr, int count, int[] widthHolder
            , int[] heightHolder, Bitmap bitmap);

    public static long createAnim(byte[] data, long size) {
        return webPCreateAnim(data, size);
    }

    public static void freeAnim(long nativePtr) {
        webPFree(nativePtr);
    }

    /**
     * Reads in 100-byte chunks until read returns -1 and decodes the full buffer; the finally
     * block closes the stream even if decoding throws, and a failure to close is only printed.
     */
    public static AnimWebp openStream(final InputStream stream) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        try {
            byte[] temp = new byte[100];
            int length;
            while ((length = stream.read(temp, 0, 100)) != -1) {
                bao.write(temp, 0, length);
            }
            return openByteArray(bao.toByteArray());
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                bao.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static AnimWebp openByteArray(final byte[] data) {
        if (data == null || data.length < 1) {
            // A null or zero-length array throws NullPointerException, not
            // IllegalArgumentException.
            throw new NullPointerException("bytes can not be empty and length must be > 0");
        }
        long size = data.length;
        // One-element arrays serve as out-parameters; they start at 0, so any value the native
        // call leaves unset fails the check below.
        int[] widthOut = new int[]{0};
        int[] heightOut = new int[]{0};
        int[] loopCountOut = new int[]{0};
        int[] frameCountOut = new int[]{0};
        int[] durations = new int[]{0};
        // The boolean result is not read; the filled values alone decide what happens next.
        webPGetInfoAnim(data, size, widthOut, heightOut, loopCountOut, frameCountOut, durations);
        // fall back to a default frame duration when none is reported
        if (durations[0] < 1) {
            // For example, a reported 0 becomes 24, which renderFrame then returns for every
            // frame.
            durations[0] = 24;
        }
        int width = widthOut[0];
        int height = heightOut[0];
        int imageCount = frameCountOut[0];
        // Thrown before webPCreateAnim runs, so a rejected image leaves no native handle behind.
        if (width < 1 || height < 1 || imageCount < 1) {
            throw new IllegalArgumentException("width and height and frameCount must be > 0");
        }
        int loopCount = loopCountOut[0];
        return new AnimWebp(webPCreateAnim(data, size), width, height, imageCount, size, loopCount, durations[0], durations, data);
    }

    @Override
    public void saveRemainder() {
    }

    @Override
    public void seekToFrame(int frameNr, Bitmap bitmap) {
    }

    @Override
    public boolean isRecycled() {
        return nativePtr == 0;
    }

    @Override
    public void seekToTime(int milliseconds, Bitmap bitmap) {
    }

    @Override
    public long renderFrame(Bitmap bitmap) {
        // With frameCount 3, successive calls draw frames 1, 2, 3, 1, 2 and so on; right after
        // frame 3 is drawn, currentFrame holds 4 until the next call resets it.
        if (currentFrame > frameCount) {
            currentFrame = 1;
        }
        // The render result is not checked; currentFrame advances either way.
        webPRenderFrame(nativePtr, currentFrame, widthHolder, heightHolder, bitmap);
        currentFrame = currentFrame + 1;
        return frameDurations[0];
    }

    @Override
    public String getComment() {
        return "This is a webp format image";
    }

    @Override
    public int getCurrentPosition() {
        return currentFrame;
    }

    @Override
    public int getDuration() {
        return frameDurations[0];
    }

    @Override
    public int getErrorCode() {
        return -1;
    }

    @Override
    public int getFrameCount() {
        return this.frameCount;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public int getLoopCount() {
        return this.loopCount;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public void restoreRemainder() {
    }

    @Override
    public void setSpeedFactor(float factor) {
    }

    @Override
    public void recycle() {
        // webPFree's result is discarded, then nativePtr is zeroed so isRecycled reports true.
        freeAnim(nativePtr);
        nativePtr = 0L;
    }

    @Override
    public void reset() {

    }

    @Override
    public long getAllocationByteCount() {
        return 0;
    }

    @Override
    public String toString() {
        // Uses only Java fields, so unlike the GIF version it makes no native call.
        return "AnimHanlder{"
                + "mAnimPtr=" + nativePtr
                + ", mCount=" + currentFrame
                + ", mWidth=" + width
                + ", mHeight=" + height
                + ", mImageCount=" + frameCount
                + ", mSize=" + size
                + ", mLoopCount=" + loopCount
                + ", mDuration=" + duration
                + ", mIsWebp=" + "true"
                + '}';
    }
}
