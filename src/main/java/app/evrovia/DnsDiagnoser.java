package app.evrovia;

import com.torbedor.iReader.networkDiagnose.item.DNSDiagnoseResult;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

import java.net.InetAddress;

/**
 * Resolves one host name on a worker thread and reports the address and the time the lookup
 * took. The result is reported before the queue moves on, so a failure can still drop the steps
 * that depend on this host.
 */
public class DnsDiagnoser extends DiagnoseCallbacks<DNSDiagnoseResult> {

    public volatile String address;

    public DnsDiagnoser(DiagnoseCallback<DNSDiagnoseResult> callback, String host) {
        super(callback, host);
    }

    /**
     * Whether the lookup gave an address. The HTTP checks report it as their error flag: a host that
     * resolved but did not answer shows the link (or CDN) error line.
     */
    public boolean getAddress() {
        return address != null;
    }

    @Override
    public void run() {
        new Thread("DnsDiagnoser") {
            @Override
            public void run() {
                resolve();
                notifyEnd();
            }
        }.start();
    }

    private void resolve() {
        if (cancelled) {
            return;
        }
        long start = System.currentTimeMillis();
        try {
            InetAddress inetAddress = InetAddress.getByName(target);
            long time = System.currentTimeMillis() - start;
            address = inetAddress.getHostAddress();
            DNSDiagnoseResult result = new DNSDiagnoseResult();
            result.setAddress(address);
            result.setTime(time);
            notifySuccess(result);
        } catch (Exception e) {
            notifyError(new DiagnoseException("DNS解析失败: " + target, System.currentTimeMillis() - start));
        }
    }
}
