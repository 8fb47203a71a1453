/*
 * Drives a payment through a bound Alipay remote service instead of the SDK. payWithWallet and
 * payWithApp pick the service action. startPay then refuses to start while a payment is in flight,
 * binds the service if it is not already connected, and spawns a thread that waits on lock until
 * onServiceConnected publishes the binder. That thread registers the callback, blocks in Pay,
 * unregisters, unbinds, clears the service and posts message 613 with the returned string, or with
 * an empty string on any exception. The callback stub lets the remote service launch activities in
 * this app; its other methods return fixed values.
 */
package zalverel.pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

public class AlipayServiceClient {
    /**
     * Intent actions for binding the wallet's or the standalone app's pay service; payWithWallet
     * and payWithApp choose between them.
     */
    public static final String ALIX_SERVICE_ACTION_WALLET = "com.eg.android.AlipayGphone.IAlixPay";
    public static final String ALIX_SERVICE_ACTION_APP = "com.alipay.android.app.IAlixPay";
    /**
     * Set by onServiceConnected, cleared on disconnect and after each payment; a non-null value
     * lets startPay skip binding.
     */
    public IAlixPay alixPayService;
    /**
     * Guards against overlapping payments. It is set before binding and cleared when Pay returns,
     * on any exception, or when binding fails.
     */
    public boolean paying = false;
    public static AlipayServiceClient instance;

    /**
     * onServiceConnected publishes the binder under lock and wakes the waiting pay thread. Reading
     * lock here works despite its later declaration, because the callback only runs after
     * construction has finished.
     */
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (lock) {
                alixPayService = IAlixPay.Stub.asInterface(service);
                lock.notify();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            alixPayService = null;
        }
    };

    /**
     * Lazily creates the shared instance on the first call.
     */
    public static final AlipayServiceClient getInstance() {
        if (instance == null) {
            instance = new AlipayServiceClient();
        }
        return instance;
    }

    /**
     * Callback registered with the remote service for the length of one Pay call.
     */
    public IRemoteServiceCallback callback = new IRemoteServiceCallback.Stub() {


        @Override
        public void startActivity(String packageName, String className, int iCallingPid,
                                  Bundle bundle) throws RemoteException {

            // Starts the named activity in the given package and passes the caller's pid inside
            // the bundle; a null bundle is replaced so the pid is always added.
            Intent intent = new Intent(Intent.ACTION_MAIN,null);
            if( bundle == null )
                bundle = new Bundle();

            try{
                bundle.putInt("CallingPid", iCallingPid);
                intent.putExtras(bundle);
            }catch( Exception e ){
                LOG.e(e);
            }

            intent.setClassName( packageName, className );
            APP.startActivity( intent);
        }

        @Override
        public int getVersion() throws RemoteException {
            // Fixed replies: version 0 and loading screen not hidden; payEnd and r03 ignore their
            // arguments.
            return 0;
        }

        @Override
        public void payEnd( boolean success, String soucesPlateform ) throws RemoteException {
        }

        @Override
        public boolean isHideLoadingScreen() throws RemoteException {
            return false;
        }

        @Override
        public void r03(String orderId, String callback, Map api) throws RemoteException {

        }
    };

    /**
     * Monitor shared by onServiceConnected and the pay thread to hand over the connected binder.
     */
    public Object lock = new Object();

    public boolean payWithWallet( final String orderInfo ) {
        return startPay(orderInfo, new Intent(ALIX_SERVICE_ACTION_WALLET));
    }

    public boolean payWithApp (final String orderInfo ){
        return startPay(orderInfo, new Intent(ALIX_SERVICE_ACTION_APP));
    }
    private boolean startPay(final String orderInfo, Intent service) {
        /**
         * 判断用户是否已经开启了一个交易流程，如果是，直接返回
         */
        LOG.E("LOG", "OrderInfo:" + orderInfo );
        // A second request while one is in progress returns false without binding or starting a
        // thread.
        if( paying )
            return false;

        paying = true;

        // 如果已经连接，无需再连接
        if( alixPayService == null && !APP.bindService(service, connection, Context.BIND_AUTO_CREATE)) {
            // Binding was needed and failed, so the guard is reset and the caller gets false.
            paying = false;
            return false;
        }

        // The worker waits for the connection and then runs the blocking payment, so startPay can
        // return at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 如果还没有连接成功，进行等待
                    synchronized (lock) {
                        // The null check and the wait share the lock with onServiceConnected's
                        // assignment and notify, so a connection that arrived first is seen and
                        // not waited for.
                        if( alixPayService == null)//等待阿里支付安全服务启动成功
                            lock.wait();
                    }

                    // 开启支付宝交易流程，此处为阻塞式调用
                    alixPayService.registerCallback(callback);
                    // Blocks until the remote service finishes the payment and returns its result
                    // string.
                    String strRet = alixPayService.Pay( orderInfo );
                    // Cleared before cleanup, so a new startPay may begin while unbinding is still
                    // under way.
                    paying = false;

                    alixPayService.unregisterCallback(callback);

                    // 断开与支付宝服务的连接
                    APP.unbindService(connection);
                    // Clearing the field makes the next startPay bind again instead of reusing the
                    // unbound service.
                    alixPayService = null;
                    // Message 613 carries the raw result string; on any exception, receivers get
                    // 613 with an empty string instead.
                    APP.sendMessage(613, strRet );
                } catch (Exception e) {
                    paying = false;
                    LOG.e(e);
                    APP.sendMessage(613, "" );
                }
            }
        }).start();
        // true means only that the payment thread started; the result comes later as message 613.
        return true;
    }
}
