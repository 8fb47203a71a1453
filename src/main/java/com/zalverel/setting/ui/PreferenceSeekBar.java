package com.zalverel.setting.ui;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * A {@link android.preference.Preference Preference} that shows a title, a
 * value text and a seek bar. The seek bar covers the range from the minimum
 * to the maximum value.
 * <p>
 * Implements {@link android.widget.SeekBar.OnSeekBarChangeListener} to observe
 * seek bar events and forwards bind, start tracking, progress change and stop
 * tracking events to its event listener.
 */
public class PreferenceSeekBar extends Preference implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Reported when the view is bound.
     */
    public static final int    EVENT_BIND_VIEW       = 0;

    /**
     * Reported when the user starts dragging.
     */
    public static final int    EVENT_START_TRACKING  = 1;

    /**
     * Reported when the progress changes.
     */
    public static final int    EVENT_PROGRESS_CHANGED = 2;

    /**
     * Reported when the user stops dragging.
     */
    public static final int    EVENT_STOP_TRACKING   = 3;

    public String              title                 = null;
    public String              value                 = null;
    public int                 min                   = 0;
    public int                 max                   = 0;
    /**
     * Equals max - min, clamped at 0, and is used as the seek bar's max. For example, min 2 and
     * max 10 give a range of 8.
     */
    public int                 range                 = 0;

    /**
     * Offset from min, so listeners always receive progress + min.
     */
    public int                 progress;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch.
     */
    public boolean             tracking;

    public TextView            titleView;
    public TextView            valueView;
    public AppCompatSeekBar    seekBar;

    public SeekBarEventListener listener             = null;
    public Context context;

    /**
     * An interface handling seek bar events
     */
    public interface SeekBarEventListener
    {
        /**
         *
         * @param preference The preference that reports the event
         * @param eventOp One of the {@code EVENT_*}
         * @param value The progress added with the minimun value
         * @param fromUser Whether the progress change was made by the user
         */
        public void onProgressEvent(Preference preference, int eventOp,
                                    int value, boolean fromUser);

        /**
         * @param state {@code true} when the seek bar is touched, {@code false} when released
         */
        public void onTouchStateChanged(boolean state);
    }

    public PreferenceSeekBar(Context context)
    {
        this(context, null);
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_seekbar);
        this.context = context;
    }

    /**
     * Takes a seek-bar offset where 0 means min. The seek bar and notifyChanged are touched only
     * when applyToSeekBar is true, so the seek bar's own callbacks pass false and do not call
     * setProgress back on it.
     */
    private void applyProgress(int progress, boolean applyToSeekBar)
    {
        // Values above max become max and negative values become min.
        if (progress > this.max)
        {
            progress = max;
        }
        if (progress < 0)
        {
            progress = 0;
        }
        if (progress != this.progress)
        {
            this.progress = progress;
        }

        // With no bound seek bar the offset is only stored, and onBindView pushes it to the view
        // later.
        if (applyToSeekBar && seekBar != null)
        {
            seekBar.setProgress(this.progress);
            notifyChanged();
        }
    }

    /**
     * @param value Set the visible value.
     */
    public void setValue(String value)
    {
        // Null or empty input is ignored, and the previous value stays.
        if (value == null || TextUtils.isEmpty(value))
        {
            return;
        }
        this.value = value;

        if (valueView != null)
        {
            valueView.setText(value);
        }
    }

    /**
     * @return Get the current progress.
     */
    public int getProgress()
    {
        return progress;
    }

    /**
     * @param maxValue Set the max.
     */
    public void setMaxValue(int maxValue)
    {
        if (maxValue != max)
        {
            max = maxValue;
            // Range is recomputed here only while a seek bar is bound; otherwise onBindView
            // recomputes it.
            if (seekBar != null)
            {
                range = (maxValue - min) < 0 ? 0 : (maxValue - min);
                seekBar.setMax(range);
            }
        }
    }

    /**
     * @param minValue Set the min.
     */
    public void setMinValue(int minValue)
    {
        // Negative minimums are raised to 0.
        if (minValue < 0)
        {
            minValue = 0;
        }

        if (minValue != min)
        {
            min = minValue;
            if (seekBar != null)
            {
                range = (max - minValue) < 0 ? 0 : (max - minValue);
                seekBar.setMax(range);
            }
        }
    }

    /**
     * @param newProgress Set the given progress.
     */
    public void setProgress(int newProgress)
    {
        // Converts an absolute value to an offset. With min 5, a value of 12 gives progress 7.
        this.applyProgress(newProgress - this.min, true);
    }

    /**
     * Set the event listener.
     *
     * @param listener The implementation of {@link SeekBarEventListener}.
     */
    public void setListener(SeekBarEventListener listener)
    {
        this.listener = listener;
    }

    /**
     * Used by the anonymous touch listener to read the current listener at event time.
     */
    public static SeekBarEventListener getListener(PreferenceSeekBar seekBar){
        return seekBar.listener;
    }
    /**
     * @param text The title to display.
     */
    public void setTitleText(String text)
    {
        if (text == null || TextUtils.isEmpty(text))
        {
            return;
        }
        title = text;

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    @Override
    public void onBindView(View view)
    {
        super.onBindView(view);

        titleView = (TextView)view.findViewById(R.id.seekbarpreference_title);
        valueView  = (TextView)view.findViewById(R.id.seekbarpreference_value);
        seekBar = (AppCompatSeekBar)view.findViewById(R.id.seekbarpreference_seek);

        // Attach this value view to the seek bar's tag so it can be retrieved
        // later.
        seekBar.setTag(valueView);

        if (title != null)
        {
            if (title != null && !TextUtils.isEmpty(title))
            {
                titleView.setText(title);
            }
        }

        if (value != null)
        {
            if (value != null && !TextUtils.isEmpty(value))
            {
                valueView.setText(value);
            }
        }

        // setMax must run before setProgress, because SeekBar clamps progress to its current max.
        range = (max - min) < 0 ? 0 : (max - min);
        seekBar.setMax(range);
        seekBar.setProgress(progress);
        seekBar.setEnabled(this.isEnabled());
        // Registered after the initial values are applied, so on a freshly inflated bar those
        // calls are not reported as progress changes.
        seekBar.setOnSeekBarChangeListener(this);


        // Horizontal padding is 3dp above API 19 and 9dp on API 19 and below.
        if(Build.VERSION.SDK_INT > 19){
            seekBar.setPadding(Util.dipToPixel(context,3),0,Util.dipToPixel(context,3),0);
        }
        else {
            seekBar.setPadding(Util.dipToPixel(context, 9), 0, Util.dipToPixel(context, 9), 0);
        }

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN and ACTION_UP are reported as touch-state changes.
                if(getListener(PreferenceSeekBar.this)!=null){
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        getListener(PreferenceSeekBar.this).onTouchStateChanged(true);
                    }else if(event.getAction() == MotionEvent.ACTION_UP){
                        getListener(PreferenceSeekBar.this).onTouchStateChanged(false);
                    }
                }
                // Returning false leaves the touch to the SeekBar, so dragging still works.
                return false;
            }
        });

        if (listener != null)
        {
            // report the initial value once the view is bound
            listener.onProgressEvent(this, PreferenceSeekBar.EVENT_BIND_VIEW,
                                     (progress + min), false);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser)
    {
        if (listener != null)
        {
            // The listener runs before the value text is set, so a setValue call made inside it is
            // what gets shown.
            listener.onProgressEvent(this, PreferenceSeekBar.EVENT_PROGRESS_CHANGED,
                                     (progress + min), fromUser);
        }

        // This is the value view stored as the tag in onBindView. It shows the value string, not
        // the raw progress.
        View valueView = (View)seekBar.getTag();
        if (valueView != null)
        {
            ((TextView)valueView).setText(value);
        }

        // While the user is dragging the bar, the value is only committed
        // on the stop-touch event; other user changes are applied at once.
        if (fromUser && !tracking)
        {
            applyProgress(seekBar.getProgress(), false);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // State not created by this class goes to super unchanged.
        if (!state.getClass().equals(SavedState.class))
        {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState)state;
        // min is not saved, so the restored offset is read against the current min.
        super.onRestoreInstanceState(savedState.getSuperState());
        progress = savedState.progress;
        max = savedState.max;
        // Triggers a rebind so the restored values reach the seek bar.
        notifyChanged();
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        // Persistent preferences keep only the super state.
        if (isPersistent())
        {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState state = new SavedState(superState);
        state.progress = progress;
        state.max = max;
        return state;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        if (listener != null)
        {
            listener.onProgressEvent(this,
                                     PreferenceSeekBar.EVENT_START_TRACKING,
                                     (progress + min), false);
        }
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if (listener != null)
        {
            listener.onProgressEvent(this,
                                     PreferenceSeekBar.EVENT_STOP_TRACKING,
                                     (seekBar.getProgress() + min), false);
        }

        // Tracking is cleared first so the final drag position is committed once, through
        // applyProgress.
        tracking = false;
        if (seekBar.getProgress() != progress)
        {
            applyProgress(seekBar.getProgress(), false);
        }
    }

    /**
     * Instance state holding the progress and the maximum value.
     */
    public static class SavedState extends BaseSavedState
    {
        public int progress;
        public int max;

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        public SavedState(Parcel source)
        {
            super(source);
            // Fields must be read in the same order writeToParcel writes them.
            progress = source.readInt();
            max = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
            dest.writeInt(max);
        }
    }
}
