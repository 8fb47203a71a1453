/*
 * Shows a settings row with a title, a value label and a seek bar whose position maps onto the
 * range from min to max. Progress is stored as an offset from min, matching the bar's own
 * position, and every onEvent call adds min back before reporting. onBindView runs on each bind,
 * pushing the stored title, value text, range and progress into the views and registering this
 * object as the bar's change listener, so setters called before binding only store values.
 * Progress and max go into a SavedState parcel only when the preference is not persistent.
 */
package com.torbedor.iReader.setting.ui;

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

public class PreferenceSeekBar extends Preference implements SeekBar.OnSeekBarChangeListener{
	
	/**
	 * onTrackingTouch gets raw touch down and up from the bar's touch listener, while onEvent gets
	 * the seek bar callbacks tagged with an ACTION_* code.
	 */
	public interface SeekListener {
		public void onTrackingTouch(boolean on);
		// action is one of the ACTION_* constants; progress already includes min
		public void onEvent(Preference preference, int i, int progress, boolean fromuser);
	}
	
	
	/**
	 * ACTION_BIND is sent at the end of each bind, START and STOP bracket a drag, and PROGRESS is
	 * sent on every change of the bar.
	 */
	public final static int ACTION_BIND = 0;
	public final static int ACTION_START_TRACKING = 1;
	public final static int ACTION_PROGRESS = 2;
	public final static int ACTION_STOP_TRACKING = 3;
	
	public String title;
	public String valueText;
	public TextView titleView;
	public TextView valueView;
	
	public int max = 0;
	public int min = 0;
	/**
	 * Always max - min floored at 0 and used as the bar's own max, so bar positions run from 0 to
	 * range; min 10 and max 30 give range 20.
	 */
	public int range = 0;
	public int progress;

	public AppCompatSeekBar seekBar;
	public SeekListener listener = null;

	public Context context;
	/**
	 * True between start and stop of a drag; while set, user changes are not copied into progress
	 * until the drag ends.
	 */
	public boolean isTracking;
	
    public static SeekListener getListener(PreferenceSeekBar pref) {
    	return pref.listener;
    }
    
	public PreferenceSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_seekbar);
		this.context = context;
	}
    
    public PreferenceSeekBar(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public PreferenceSeekBar(Context context) {
    	this(context, null);
	}

    /**
     * Clamps the offset to 0..max before storing it; with max 20, input 25 stores 20 and input -3
     * stores 0. Only with notify and a bound bar does it move the bar and call notifyChanged; the
     * seek bar callbacks pass false because the bar already shows that position.
     */
    private void applyProgress(int progress, boolean notify) {
		if (progress > max)
			progress = max;
		if (progress < 0)
			progress = 0;

		if (progress != this.progress) {
			this.progress = progress;
		}

		if (notify && seekBar != null) {
			seekBar.setProgress(this.progress);
			notifyChanged();
		}
	}
	
	/**
	 * The parameter holds the new max. Before binding only the field changes and onBindView
	 * derives range later; after binding range is recomputed and pushed to the bar.
	 */
	public void setMax(int progress) {
		if(progress != max){
        	this.max = progress;
        	if(seekBar != null){
    			range = (max-min) <0 ?0:(max-min);
        		seekBar.setMax(range);
        	}
        }		
	}
	
	/**
	 * Null or empty text is ignored, so the previous text stays.
	 */
	public void setValueText(String value){
		if(value != null && !TextUtils.isEmpty(value)){
			this.valueText = value;
			if(valueView != null)
				valueView.setText(value);
		}
	}
	
	public void setTitleText(String text){
		if(text != null && !TextUtils.isEmpty(text)){
			this.title = text;
			if(titleView != null)
				titleView.setText(text);
		}
	}
	
	/**
	 * Converts a displayed value to the stored offset: with min 10, a value of 15 stores 5.
	 */
	public void setProgress(int progress) {
		applyProgress(progress - min, true);
	}

	public int getProgress() {
		return progress;
	}
    
    @Override
    public void onBindView(View view) {
    	super.onBindView(view);
    	titleView = (TextView) view.findViewById(R.id.seekbarpreference_title);
		valueView = (TextView) view.findViewById(R.id.seekbarpreference_value);
		seekBar = (AppCompatSeekBar) view.findViewById(R.id.seekbarpreference_seek);
		// The value label rides on the bar's tag so onProgressChanged can reach it through its
		// SeekBar argument.
		seekBar.setTag(valueView);
		
		if(title != null && !TextUtils.isEmpty(title))
    		titleView.setText(title);
    		
		if(valueText != null && !TextUtils.isEmpty(valueText))
    		valueView.setText(valueText);
    	
		// Recomputed here because setMax and setMin push range only when a bar is already bound.
		range = (max - min) <0 ? 0:(max - min);
    	seekBar.setMax(range);
		seekBar.setProgress(progress);
		seekBar.setEnabled(isEnabled());
		seekBar.setOnSeekBarChangeListener(this);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			seekBar.setPadding(Util.dipToPixel(context, 3), 0, Util.dipToPixel(context, 3), 0);
		}else {
			seekBar.setPadding(Util.dipToPixel(context, 9), 0, Util.dipToPixel(context, 9), 0);
		}
		
		// report touch down / up on the seek bar to the listener
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(getListener(PreferenceSeekBar.this) != null){
					if(event.getAction() == MotionEvent.ACTION_DOWN)
						getListener(PreferenceSeekBar.this).onTrackingTouch(true);
					else if(event.getAction() == MotionEvent.ACTION_UP)
						getListener(PreferenceSeekBar.this).onTrackingTouch(false);
				}
				// Returning false leaves the event unconsumed, so the bar still handles the drag
				// itself.
				return false;
			}
		});
		
		if(listener!=null){
			listener.onEvent(this, ACTION_BIND, progress + min,  false);
		}
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(listener!=null){
			 listener.onEvent(this, ACTION_PROGRESS, progress + min, fromUser);
		}
		// The label is set from valueText, not from progress; it shows a new value only if
		// valueText was updated, for example by a listener reacting to the ACTION_PROGRESS event
		// sent just before.
		final Object tag = seekBar.getTag();
		if(tag != null)
			((TextView)tag).setText(valueText);
		// User changes outside a drag are stored at once; a drag's final position is stored in
		// onStopTrackingTouch.
		if (fromUser && !isTracking) {
			applyProgress(seekBar.getProgress(), false);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State not built by onSaveInstanceState, including the plain superclass state returned
		// for persistent preferences, is handed to the superclass unchanged.
		if (!state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		progress = ss.savedProgress;
		max = ss.savedMax;
		// Rebinding lets the bar pick up the restored values.
		notifyChanged();
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			return superState;
		}

		final SavedState ss = new SavedState(superState);
		ss.savedProgress = progress;
		ss.savedMax = max;
		return ss;
	}

	/**
	 * The two ints follow the superclass data, and the Parcel constructor must read them back in
	 * the same order as writeToParcel writes them.
	 */
	public static class SavedState extends BaseSavedState {
		public int savedProgress;
		public int savedMax;

		public SavedState(Parcel source) {
			super(source);
			savedProgress = source.readInt();
			savedMax = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(savedProgress);
			dest.writeInt(savedMax);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(listener!=null){
			listener.onEvent(this, ACTION_START_TRACKING, progress + min, false);
		}
		isTracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(listener!=null){
			listener.onEvent(this, ACTION_STOP_TRACKING, seekBar.getProgress() + min, false);
		}
		isTracking = false;
		// Stores the final drag position without notifying, since the bar already shows it.
		if (seekBar.getProgress() != progress) {
			applyProgress(seekBar.getProgress(), false);
		}
	}
    
	public void setMin(int min) {
		// A negative min becomes 0; as with setMax, range reaches the bar only once it is bound.
		if (min < 0)
			min = 0;

		if (min != this.min) {
			this.min = min;

			if (seekBar != null) {
				range = (max-min) <0 ?0:(max - min);
				seekBar.setMax(range);
			}
		}
	}

    public void setListener(SeekListener listener) {
		this.listener = listener;
	}

}
