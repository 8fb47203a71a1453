/*
 * Default IdeaLoadCallback that returns responses unchanged and ignores HTTP events, leaving the
 * other callback methods to subclasses.
 */
package zalverel.idea;

import zalverel.http2.HttpRequest;

public abstract class BaseCallback<T> implements IdeaLoadCallback<T> {

    @Override
    public ApiResponse<T> processResponse(ApiResponse<T> response) {
        return response;
    }

    @Override
    public void onHttpEvent(HttpRequest identity, int event, Object state) {
        // default: no-op
    }
}
