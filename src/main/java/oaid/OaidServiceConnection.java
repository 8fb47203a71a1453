/*
 * Binds to a remote ID service once and reports its answer through OaidCallback. bind creates a
 * fresh connection for each request, and the IdConverter turns the received binder into a string.
 * The connection unbinds itself after its first onServiceConnected, whatever the outcome. Bind
 * failures and conversion errors both reach onFailure.
 */
package oaid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public class OaidServiceConnection implements ServiceConnection {
    public final Context appContext;
    public final OaidCallback callback;
    public String channel;
    /**
     * Runs inside onServiceConnected; any exception it throws, a RemoteException included, becomes
     * onFailure.
     */
    public final IdConverter converter;

    @FunctionalInterface
    public interface IdConverter {
        String convert(IBinder binder) throws RemoteException;
    }

    public OaidServiceConnection(Context context, String channel, OaidCallback callback, IdConverter converter) {
        // 使用ApplicationContext
        this.appContext = (context instanceof Application)
                ? context : context.getApplicationContext();

        this.callback = callback;
        this.converter = converter;

        this.channel = channel;
    }

    public static void bind(Context context, String channel , Intent intent, OaidCallback callback,
                            OaidServiceConnection.IdConverter converter) {
        new OaidServiceConnection(context , channel ,  callback, converter).bindService(intent);
    }



    private void bindService(Intent intent) {
        try {
            // A false return means the service could not be bound; unbinding anyway releases the
            // registration, and errors from it are ignored.
            if (!appContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                try {
                    appContext.unbindService(this);
                } catch (Exception ignored) {
                }
                callback.onFailure(new IllegalStateException("bindService returned false"));
            }
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            String oaid = converter.convert(service);
            // An empty string from the converter is still reported as a success.
            callback.onSuccess(channel, oaid);
        } catch (Exception e) {
            callback.onFailure(e);
        } finally {
            // 取到结果后解绑，忽略解绑异常
            try {
                appContext.unbindService(this);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
