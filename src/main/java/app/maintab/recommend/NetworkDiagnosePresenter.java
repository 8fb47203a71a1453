/*
 * Runs a network diagnosis with five tasks in a TaskQueue: the device's DNS server, a DNS lookup
 * of the API host and of the CDN host, then an HTTP fetch from each host. Callbacks write the
 * shared summary fields dnsOk, dnsServerOk and dnsServerTime, and post row updates to the app's
 * current handler, always checking that the view is still attached. A failed DNS lookup cancels
 * the matching HTTP task and removes it from the queue. When the queue reports it is finished, the
 * final result is shown from dnsOk. The class can also save a screenshot of the result and open
 * the system settings.
 */
package app.maintab.recommend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ScrollView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.networkDiagnose.item.DNSDiagnoseResult;
import com.torbedor.iReader.networkDiagnose.item.DNSServerResult;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.networkDiagnose.item.HttpDiagnoseResult;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import app.evrovia.CallableTask;
import app.evrovia.DiagnoseCallbacks.DiagnoseCallback;
import app.evrovia.DnsDiagnoser;
import app.evrovia.DnsServerTask;
import app.evrovia.HttpDiagnoser;
import app.evrovia.TaskQueue;
import app.util2.ScreenshotUtils;

public class NetworkDiagnosePresenter extends FragmentPresenter<NetworkDiagnoseFragment> {
    public static final int REQUEST_CODE = 1000;
    /**
     * Set to true only by DiagnoseFinishHandler and cleared by startDiagnose.
     */
    public boolean finished;

    public DnsDiagnoser bookDns;
    public DnsDiagnoser ah2Dns;
    public DnsServerTask dnsServer;
    public HttpDiagnoser bookHttp;
    public HttpDiagnoser networkHttp;
    public TaskQueue runner;
    // 结果汇总
    public boolean dnsOk = true;
    /**
     * Cleared when the DNS server task fails or returns no result; the API-host DNS callbacks read
     * it to decide whether to fill the DNS row themselves.
     */
    public boolean dnsServerOk = true;
    /**
     * The error path writes this directly, while the success path writes it inside the posted
     * runnable.
     */
    public long dnsServerTime = 0L;

    public NetworkDiagnosePresenter(NetworkDiagnoseFragment view) {
        super(view);
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Resets the summary flags, though not dnsServerTime, and builds fresh task instances on every
     * run. It has to, because the DNS error callbacks cancel HTTP tasks and remove them from the
     * queue.
     */
    public void startDiagnose() {
        dnsOk = true;
        dnsServerOk = true;
        finished = false;
        initDnsServer();
        initAh2Dns();
        initBookDns();
        initNetworkHttp();
        initBookHttp();

        // The queue object is kept across runs; only the listener and the tasks are supplied
        // again.
        if (runner == null) {
            runner = new TaskQueue();
        }
        // Each DNS task is added before the HTTP task that depends on it, so a DNS failure can
        // remove that HTTP task. The DNS server task comes first because the API-host callbacks
        // read dnsServerOk.
        runner.setOnFinishedListener(new DiagnoseFinishHandler())
                .addTask(dnsServer)
                .addTask(ah2Dns)
                .addTask(bookDns)
                .addTask(networkHttp)
                .addTask(bookHttp)
                .start();
    }

    /**
     * prepare captures the scroll view as a bitmap, call saves it, and deliverResult shows a toast
     * for success or failure.
     */
    public void saveScreenshot(final ScrollView scrollView) {
        new CallableTask<Boolean>() {
            public Bitmap bitmap;

            @Override
            public Boolean call() throws Exception {
                return ScreenshotUtils.saveBitmap(APP.getAppContext(), bitmap);
            }

            @Override
            public void deliverResult(Boolean result, Exception error) throws Exception {
                // Boolean.TRUE.equals treats a null result, such as after a failed call, the same
                // as false and shows the failure message.
                APP.showToast(APP.getString(Boolean.TRUE.equals(result) ? R.string.diagnose_save_success : R.string.diagnose_save_fail));
            }

            @Override
            public void prepare() throws Exception {
                bitmap = ScreenshotUtils.captureScrollView(scrollView);
            }
        }.execute();
    }

    public long getDnsServerTime() {
        return dnsServerTime;
    }

    /**
     * Null checks are needed because the diagnosers exist only after startDiagnose has run.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (ah2Dns != null) {
            ah2Dns.cancel();
        }
        if (bookDns != null) {
            bookDns.cancel();
        }
        if (networkHttp != null) {
            networkHttp.cancel();
        }
        if (bookHttp != null) {
            bookHttp.cancel();
        }
    }

    public void jumpToNetSetting(){
        // Opens the system settings screen as a new task; a failure to start it is only logged.
        try
        {
            Intent intent =  new Intent(Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getView().startActivity(intent);
        }catch(Exception e)
        {
            LOG.e("jumpToNetSetting fail::",e);
        }
        // The hosting activity is finished whether or not the settings screen opened.
        getView().getActivity().finish();
    }
    /**
     * 初始化获取用户网络状态的 dns server 结果
     */
    private void initDnsServer() {
        // A null success result counts as a failure but updates no view, while an error also
        // records the elapsed time.
        dnsServer = new DnsServerTask(new DiagnoseCallback<DNSServerResult>() {
            @Override
            public void onError(DiagnoseException e) {
                dnsServerOk = false;
                dnsServerTime = e.getTime();
            }

            @Override
            public void onSuccess(final DNSServerResult result) {
                if (result == null) {
                    dnsServerOk = false;
                    return;
                }
                dnsServerOk = true;
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dnsServerTime = result.getTime();
                        if(isViewAttached()){
                            getView().showDnsSuccess(dnsServerTime, result.getDnsServer());
                        }
                    }
                });
            }
        });
    }

    // 初始化 dns：接口域名
    private void initAh2Dns() {
        // The error path clears dnsOk and drops the API HTTP check before posting the row updates.
        ah2Dns = new DnsDiagnoser(new DiagnoseCallback<DNSDiagnoseResult>() {
            @Override
            public void onError(final DiagnoseException e) {
                dnsOk = false;
                networkHttp.cancel();
                runner.removeTask(networkHttp); //ok 仅依赖默认 dns
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        // When the DNS server task failed, this lookup fills the DNS row instead:
                        // with the error time here, or on success with the resolved address and
                        // the earlier dnsServerTime.
                        if (!dnsServerOk) {
                            getView().showDnsError(e.getTime());
                        }
                        getView().updateLinkCheck(e.getTime(), null, false);
                    }
                });
            }

            @Override
            public void onSuccess(final DNSDiagnoseResult result) {
                if (result == null) {
                    return;
                }
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        if (!dnsServerOk) {
                            getView().showDnsSuccess(dnsServerTime, result.getAddress());
                        }
                        getView().updateLinkCheck(result.getTime(), result.getAddress(), true);
                    }
                });
            }
        }, "api.example");
    }

    // 初始化dns：书籍存放域名
    private void initBookDns() {
        // Mirrors the API-host lookup for the CDN host, and cancels and removes bookHttp on error.
        // It never touches the DNS row.
        bookDns = new DnsDiagnoser(new DiagnoseCallback<DNSDiagnoseResult>() {
            @Override
            public void onError(final DiagnoseException e) {
                dnsOk = false;
                bookHttp.cancel();
                runner.removeTask(bookHttp);
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().updateCdnCheck(e.getTime(), null, false);
                    }
                });
            }

            @Override
            public void onSuccess(final DNSDiagnoseResult result) {
                if (result == null) {
                    return;
                }
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().updateCdnCheck(result.getTime(), result.getAddress(), true);
                    }
                });
            }
        }, "cdn.example");
    }

    /**
     * Fetches a check page from the API host. The link passes only when the response, trimmed,
     * equals "ok": "ok\n" passes, while "OK" or an empty body fails. A null result is reported
     * with time 0. Each failure clears dnsOk so that the final summary is negative. The row shows
     * the address resolved by ah2Dns.
     */
    private void initNetworkHttp() {
        networkHttp = new HttpDiagnoser(new DiagnoseCallback<HttpDiagnoseResult>() {
            @Override
            public void onError(final DiagnoseException e) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // dnsOk is cleared before the attach check, so the summary reflects the
                        // failure even if the view has gone.
                        dnsOk = false;
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().updateLinkStatus(e.getTime(), ah2Dns.getAddress(), false);
                    }
                });
            }

            @Override
            public void onSuccess(final HttpDiagnoseResult result) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        if (result != null) {
                            String response = result.getResponse();
                            if (TextUtils.isEmpty(response) || !TextUtils.equals(response.trim(), "ok")) {
                                dnsOk = false;
                                getView().updateLinkStatus(result.getTime(), ah2Dns.getAddress(), false);
                            } else {
                                getView().updateLinkStatus(result.getTime(), ah2Dns.getAddress(), true);
                            }
                        } else {
                            dnsOk = false;
                            getView().updateLinkStatus(0, ah2Dns.getAddress(), false);
                        }
                    }
                });
            }
        }, "http://api.example/diag/network.html");
    }

    // 初始化图书下载
    private void initBookHttp() {
        // Applies the same "ok" response rule to a file on the CDN host. Only an error here clears
        // dnsOk, and only when the view is attached. A wrong or missing response just marks the
        // CDN row as failed.
        bookHttp = new HttpDiagnoser(new DiagnoseCallback<HttpDiagnoseResult>() {
            @Override
            public void onError(final DiagnoseException e) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        dnsOk = false;
                        getView().updateCdnResult(e.getTime(), bookDns.getAddress(), false);
                    }
                });
            }

            @Override
            public void onSuccess(final HttpDiagnoseResult result) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        if (result != null) {
                            String response = result.getResponse();
                            if (TextUtils.isEmpty(response) || !TextUtils.equals(response.trim(), "ok")) {
                                getView().updateCdnResult(result.getTime(), bookDns.getAddress(), false);
                            } else {
                                getView().updateCdnResult(result.getTime(), bookDns.getAddress(), true);
                            }
                        } else {
                            getView().updateCdnResult(0, bookDns.getAddress(), false);
                        }
                    }
                });
            }
        }, "http://cdn.example/files/diagnose.txt");
    }

    /**
     * The flag is set on the queue's callback, and the result screen is posted to the handler.
     */
    public class DiagnoseFinishHandler implements TaskQueue.OnFinishedListener {
        @Override
        public void onFinished() {
            finished = true;

            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    // dnsOk stays true only if no DNS lookup failed and no callback cleared it.
                    getView().showFinalResult(dnsOk);
                }
            });
        }
    }
}
