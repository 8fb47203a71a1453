/*
 * Groups the Callback2 listener types for a request's events: an error report, the status code
 * with headers, data progress, and the final result. Each one is passed the caller's context
 * object.
 */
package zalverel.network;

import java.util.List;
import java.util.Map;

public class Listeners {

    public interface ErrorListener extends Callback2 {
        void onReport(Metrics.StatisticsReport report, Object context);
    }

    public interface HeadersListener extends Callback2 {
        boolean onHeaders(int statusCode, Map<String, List<String>> headers, Object context);
    }

    public interface ProgressListener extends Callback2 {
        void onProgress(Metrics.DataProgress dataProgress, Object context);
    }

    public interface ResponseListener extends Callback2 {
        void onResult(zalverel.transport.NetResult result, Object context);
    }
}
