/*
 * Runs message actions whose reply only carries a status. request posts parameters and passes the
 * parsed status to the callback. requestText issues a GET and passes back the raw text once its
 * status code checks out.
 */
package zalverel.message;

import com.torbedor.iReader.tools.LOG;

import java.util.Map;

public class MessageActionApi {
    /**
     * A non-zero or missing code makes parseResult throw, so that case reaches onActionFailed with
     * the exception. A null callback still sends the request but drops the outcome.
     */
    public void request(String path, Map<String, String> params, final ActionCallback<Object> actionCallback) {
        new HttpRequest(path, params).post(new ResponseCallback<String>() {
            @Override
            public void onComplete(String response) {
                if (actionCallback != null) {
                    try {
                        actionCallback.onActionSuccess(MessageParser.parseResult(response));
                    } catch (Exception e) {
                        LOG.e(e);
                        actionCallback.onActionFailed(e);
                    }
                }
            }

            @Override
            public void onError(Exception exception) {
                if (actionCallback != null) {
                    actionCallback.onActionFailed(exception);
                }
            }
        });
    }

    /**
     * Sends no parameters beyond signing. parseResult is run only to validate the code, and
     * failures are reported as exception strings rather than exception objects.
     */
    public void requestText(String path, final ActionCallback<String> actionCallback) {
        new HttpRequest(path, null).get(new ResponseCallback<String>() {
            @Override
            public void onComplete(String response) {
                if (actionCallback != null) {
                    try {
                        MessageParser.parseResult(response);
                        actionCallback.onActionSuccess(response);
                    } catch (Exception e) {
                        LOG.e(e);
                        actionCallback.onActionFailed(e.toString());
                    }
                }
            }

            @Override
            public void onError(Exception exception) {
                if (actionCallback != null) {
                    actionCallback.onActionFailed(exception.toString());
                }
            }
        });
    }
}
