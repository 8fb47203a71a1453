/*
 * Drives a fixed-step integer animation by repeatedly posting a FrameTicker through an Android
 * Handler every FRAME_DELAY milliseconds. animate stores the range, gives the step a sign from the
 * direction, calls onStart and runs the first tick at once. Each tick passes the signed step to
 * onUpdate and then asks shouldContinue whether to queue another tick, so the listener, not the
 * animator, decides when the animation ends. stop only clears the running flag, so a tick that is
 * already queued returns without calling onUpdate or onEnd. withListener must be called before
 * animate, because animate calls the listener without checking it.
 */
package app.animation;

import android.os.Handler;
import android.os.Message;

public class IntAnimator
{
    public int startValue;
    public int endValue;
    public boolean running = false;
    public int step;
    public int stepSize   = DEFAULT_STEP;
    public TickHandler handler;

    public static int DEFAULT_STEP  = 7;
    public static int MSG_UPDATE    = 0x100;
    public static int FRAME_DELAY   = 16;

    public AnimateListener listener;

    public IntAnimator()
    {
        // The no-argument Handler binds to the Looper of the constructing thread, so the animator
        // must be created on a thread that has one, and every tick after the first runs there.
        handler = new TickHandler();
    }



    public static int getStep(IntAnimator ht)
    {
        return ht.step;
    }

    public static int getFrameDelay()
    {
        return FRAME_DELAY;
    }

    public static int getUpdateMessage()
    {
        return MSG_UPDATE;
    }

    public static IntAnimator create()
    {
        return new IntAnimator();
    }

    public static boolean isRunning(IntAnimator ht)
    {
        return ht.running;
    }

    public static AnimateListener getListener(IntAnimator ht)
    {
        return ht.listener;
    }

    public static TickHandler getHandler(IntAnimator ht)
    {
        return ht.handler;
    }

    /**
     * Zero or negative sizes fall back to DEFAULT_STEP, so setStepSize(0) or setStepSize(-3) gives
     * 7. Only the magnitude matters here, because animate picks the sign.
     */
    public void setStepSize(int size)
    {
        if (size <= 0)
            stepSize = DEFAULT_STEP;
        else
            stepSize = size;

    }

    public IntAnimator withListener(AnimateListener listener)
    {
        if (listener == null)
            throw new IllegalArgumentException("onAnimateListener can not be null");

        this.listener = listener;
        return this;
    }

    public void animate(int from, int to)
    {
        running   = true;
        startValue    = from;
        endValue      = to;
        // With stepSize 7, animate(20, 100) gives step +7 and animate(100, 20) gives step -7.
        step = stepSize;

        if (to > from)
        {
            step = Math.abs(step);
        }
        else if (to < from)
        {
            step = -Math.abs(step);
        }
        //nothing changed
        else
        {
            // When the endpoints are equal, onEnd is called without onStart and without any tick.
            running = false;
            listener.onEnd();
            return;
        }

        listener.onStart();
        // The first tick runs synchronously on the caller's thread, and later ticks arrive through
        // the handler.
        new FrameTicker().run();
    }

    public void stop()
    {
        running = false;
    }

    public static class TickHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Messages with any other what value, or with no runnable attached, are ignored.
            if (msg.what == getUpdateMessage())
            {
                if (msg.obj != null)
                {
                    Runnable job = (Runnable) msg.obj;
                    job.run();
                }
            }
        }
    }

    public interface AnimateListener
    {
        void onStart();
        void onUpdate(int step);
        boolean shouldContinue();
        void onEnd();
    }

    /**
     * One ticker instance posts itself as msg.obj, so a single object carries every frame of one
     * animate call.
     */
    public class FrameTicker implements Runnable
    {
        private void scheduleNext()
        {
            Message msg = getHandler(IntAnimator.this).obtainMessage();
            msg.what = IntAnimator.getUpdateMessage();
            msg.obj = this;
            getHandler(IntAnimator.this).sendMessageDelayed(msg, getFrameDelay());
        }

        @Override
        public void run()
        {
            // This check runs before any callback, so a stop() takes effect at the next queued
            // tick.
            if (!IntAnimator.isRunning(IntAnimator.this))
                return ;

            getListener(IntAnimator.this).onUpdate(getStep(IntAnimator.this));
            if (getListener(IntAnimator.this).shouldContinue())
            {
                scheduleNext();
            }
            else
            {
                stop();
                getListener(IntAnimator.this).onEnd();
            }
        }
    }

}
