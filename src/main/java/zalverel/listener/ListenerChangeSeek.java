package zalverel.listener;

import android.view.View;

/**
 * Told when the reading progress bar is let go on a new value: a page number when the book shows
 * its position by page, else the percent of the book times 100 (10000 is the end).
 */
public interface ListenerChangeSeek {

    void onSeekChanged(View view, float value);
}
