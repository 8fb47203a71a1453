/*
 * Exposes a natively decoded GIF as an AnimDecoder. The native open* factories return instances,
 * and the public constructor takes a handle with width, height and frame count. Those three values
 * are kept in Java fields. Everything else, such as duration, loop count and current position, is
 * queried through the handle on each call. Most instance methods just forward nativePtr to the
 * matching static native function. recycle frees the handle and sets nativePtr to 0, the value
 * isRecycled tests.
 */
package com.torbedor.widget.anim.utils;

import android.graphics.Bitmap;

import com.torbedor.widget.anim.GifIOException;

import zalverel.anim.AnimDecoder;
import zalverel.anim.NativeLoader;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class AnimGif implements AnimDecoder {

    static {
        // Runs on class initialisation, so the "gif" library is loaded before any native method of
        // this class is called.
        NativeLoader.load("gif");
    }

    public static final String FORMAT = "gif";
    public int frameCount;
    public int height;
    /**
     * Volatile so the zero written by recycle is seen by isRecycled on another thread.
     */
    public volatile long nativePtr;
    public int width;

    /**
     * Stores the handle as given; this object releases it only through recycle.
     */
    public AnimGif(long animPtr, int width, int height, int imageCount) {
        nativePtr = animPtr;
        this.width = width;
        this.height = height;
        this.frameCount = imageCount;
    }

    public static native void free(long animPtr);

    public static native long getAllocationByteCount(long animPtr);

    public static native String getComment(long animPtr);

    public static native int getCurrentPosition(long animPtr);

    public static native int getDuration(long animPtr);

    public static native int getLoopCount(long animPtr);

    public static native int getNativeErrorCode(long animPtr);

    public static native AnimGif openByteArray(byte[] bytes, boolean flag) throws GifIOException;

    public static native AnimGif openDirectByteBuffer(ByteBuffer byteBuffer, boolean flag) throws GifIOException;

    public static native AnimGif openFd(FileDescriptor fileDescriptor, long offset, boolean flag) throws GifIOException;

    public static native AnimGif openFile(String path, boolean flag) throws GifIOException;

    public static native AnimGif openStream(InputStream inputStream, boolean flag) throws GifIOException;

    public static native long renderFrame(Bitmap bitmap, long animPtr);

    public static native void reset(long animPtr);

    public static native void restoreRemainder(long animPtr);

    public static native void saveRemainder(long animPtr);

    public static native void seekToFrame(long animPtr, int frameIndex, Bitmap bitmap);

    public static native void seekToTime(long animPtr, int position, Bitmap bitmap);

    public static native void setSpeedFactor(long animPtr, float sf);

    @Override
    public void saveRemainder() {
        saveRemainder(nativePtr);
    }

    @Override
    public void seekToFrame(int frameNr, Bitmap bitmap) {
        seekToFrame(nativePtr, frameNr, bitmap);
    }

    @Override
    public boolean isRecycled() {
        return nativePtr == 0;
    }

    @Override
    public void seekToTime(int position, Bitmap bitmap) {
        seekToTime(nativePtr, position, bitmap);
    }

    @Override
    public long renderFrame(Bitmap bitmap) {
        // The native function takes the bitmap first and the handle second, unlike the other
        // native calls here.
        return renderFrame(bitmap, nativePtr);
    }

    @Override
    public String getComment() {
        return getComment(nativePtr);
    }

    @Override
    public int getCurrentPosition() {
        return getCurrentPosition(nativePtr);
    }

    @Override
    public int getDuration() {
        return getDuration(nativePtr);
    }

    @Override
    public int getErrorCode() {
        return getNativeErrorCode(nativePtr);
    }

    @Override
    public int getFrameCount() {
        // Returns the count fixed at construction, with no native call.
        return this.frameCount;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public int getLoopCount() {
        return getLoopCount(this.nativePtr);
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public void restoreRemainder() {
        restoreRemainder(nativePtr);
    }

    @Override
    public void setSpeedFactor(float factor) {
        setSpeedFactor(nativePtr, factor);
    }

    @Override
    public void recycle() {
        // The handle is freed before the field is zeroed; methods called afterwards pass 0 to the
        // native side.
        free(nativePtr);
        nativePtr = 0L;
    }

    @Override
    public void reset() {
        reset(nativePtr);
    }

    @Override
    public String toString() {
        // Builds the string partly through getLoopCount and getDuration, so it makes two native
        // calls with the current handle.
        return "AnimHanlder{"
                + "mAnimPtr=" + nativePtr
                + ", mWidth=" + width
                + ", mHeight=" + height
                + ", mImageCount=" + frameCount
                + ", mLoopCount=" + getLoopCount()
                + ", mDuration=" + getDuration()
                + ", mIsWebp=" + "true"
                + '}';
    }

    @Override
    public long getAllocationByteCount() {
        return getAllocationByteCount(nativePtr);
    }

}
