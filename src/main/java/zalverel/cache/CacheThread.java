package zalverel.cache;

import android.view.View;

/**
 * Told which item of the shelf's "more" sheet was tapped.
 */
public interface CacheThread {
    void onClick(View view);
}
