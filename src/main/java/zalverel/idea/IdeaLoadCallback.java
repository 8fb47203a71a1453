/*
 * Extends the HTTP event callback with a step that may transform a typed response, plus success
 * and failure reports.
 */
package zalverel.idea;

import zalverel.http2.HttpEventCallback;

public interface IdeaLoadCallback<T> extends HttpEventCallback
{
    ApiResponse<T> processResponse(ApiResponse<T> entity);

    void onSuccess(ApiResponse<T> response);

    void onFail(int code, String msg);
}
