package zalverel.callback;

import android.view.View;

/**
 * Told which button of the shelf's bottom bar (delete, select all, ...) was tapped.
 */
public interface CacheThread {
    void onClick(View view);
}
