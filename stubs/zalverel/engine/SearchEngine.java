// Stand-in for the offline dictionary engine (an outside dictionary SDK with its word data), which is
// not available: it holds no dictionary, so every search looks the word up in nothing and answers
// "no result" (status 0) through the listener the caller passes.
package zalverel.engine;

import android.content.Context;

import zalverel.listener.SearchResultListener;

public class SearchEngine {

    /** The engine's answer when a word is not found: a JSON body with status 0. */
    private static final String NO_RESULT = "{\"status\":0}";

    public SearchEngine(Context context) {
    }

    public void initialize(String xmlPath, String dictPath, long version, boolean reverse) {
    }

    public void setUseCache(boolean useCache) {
    }

    /** Answers a translation result (type 0) of "no result". */
    public void search(String word, int preload, int translate, Object extra, int direction,
            SearchResultListener listener) {
        if (listener != null) {
            listener.onResult(NO_RESULT, 0);
        }
    }
}
