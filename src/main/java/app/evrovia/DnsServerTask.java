/*
 * Measures how long it takes to pick a random DNS server and reports the outcome to the callback.
 * A found server arrives in a DNSServerResult with the elapsed milliseconds; an empty answer
 * arrives as a DiagnoseException carrying the same elapsed time. After either outcome it signals
 * the end of its state.
 */
package app.evrovia;

import android.text.TextUtils;

import com.torbedor.iReader.networkDiagnose.item.DNSServerResult;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

import app.util2.DnsServerUtils;

public class DnsServerTask extends DiagnoseCallbacks<DNSServerResult> {

    public DnsServerTask(DiagnoseCallbacks.DiagnoseCallback<DNSServerResult> callback) {
        // No second argument is passed to the base constructor.
        super(callback, null);
    }

    @Override
    public void onStart() {
        // Only signals the start of its state; the lookup itself runs in run().
        if (stateListener != null) stateListener.onStateStart();
    }

    @Override
    public void run() {
        // Only the server lookup is timed; building and delivering the result are not included.
        long start = System.currentTimeMillis();
        String server = DnsServerUtils.getRandomDnsServer();
        long end = System.currentTimeMillis();
        if (TextUtils.isEmpty(server)) {
            if (callback != null) {
                // The elapsed time is reported even on failure.
                callback.onError(new DiagnoseException("获取DNS解析服务器失败", end - start));
            }
        } else {
            DNSServerResult result = new DNSServerResult();
            result.setTime(end - start);
            result.setDnsServer(server);
            if (callback != null) callback.onSuccess(result);
        }
        // The result is reported first: in a TaskQueue this runs the next task synchronously, or
        // on an empty queue reports it finished.
        if (stateListener != null) stateListener.onStateEnd();
    }
}
