/*
 * Long-running service that drives push. Commands arrive as an int extra under COMMAND_KEY and
 * lead to push setup, a socket stop, a full shutdown, or a user-name update that resends the login
 * packet. onCreate creates the Handler and registers NorrevoReceiver for connectivity, account and
 * switch broadcasts. A null intent, as after a sticky restart, only re-runs push setup.
 * shutdownProcess tears down the socket, the threads and the push helper, then kills the process
 * from a message posted to the handler.
 */
package com.torbedor.norrevo.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.torbedor.norrevo.keepalive.KeepAliveService;
import com.torbedor.norrevo.receive.NorrevoReceiver;

import app.norrevo.AppContext;
import app.norrevo.NorrevoClient;
import app.norrevo.NorrevoPushAgent;
import app.norrevo.SocketThreadManager;
import zalverel.pushservice.PushServiceHelper;
import zalverel.util.Log2;
import zalverel.util.NotificationHelper;

public class NorrevoService extends Service
{
	public static final String USERNAME_KEY = "username";
	public static final String SWITCH_KEY = "norrevo_switch";

	public static final String COMMAND_KEY = "do_command";

	/**
	 * 启动推送
	 */
	public static final int COMMAND_START = 1;
	/**
	 * 关闭推送
	 */
	public static final int COMMAND_DISABLE = 2;
	/**
	 * 杀进程
	 */
	public static final int COMMAND_STOP = 3;

	/**
	 * 设置用户名
	 */
	public static final int COMMAND_SET_USERNAME = 4;

	/**
	 * Order matters here. The socket and threads are closed and the service is stopped first. The
	 * kill is posted to the handler so it runs after the current onStartCommand returns.
	 */
	private void shutdownProcess()
	{
		NorrevoClient.getInstance().closeSocket();

		SocketThreadManager.getInstance().stopAll(true);
		PushServiceHelper.getInstance().stop();
		NotificationHelper.cancelNotification(AppContext.getInstance().getContext(), 2);
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				stopService(new Intent(NorrevoService.this, KeepAliveService.class));
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		stopSelf();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	public NorrevoReceiver receiver;

	public Handler handler;

	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// These guards stop a repeat onCreate on the same instance from creating a second Handler
		// or registering the receiver twice.
		if (handler == null)
		{
			handler = new Handler();
		}
		if (receiver == null)
		{
			try
			{
				receiver = new NorrevoReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				filter.addAction(NorrevoReceiver.actionChangeAccount);
				filter.addAction(NorrevoReceiver.actionChangeSwitch);
				registerReceiver(receiver, filter);
			}
			catch (Throwable e)
			{
				Log2.logError(e);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The -1 is only used in the log. Dispatch below reads the extra again, with COMMAND_START
		// as its default.
		int requestCode = -1;
		if (intent != null)
		{
			requestCode = intent.getIntExtra(COMMAND_KEY, -1);
		}
		Log2.log("NorrevoService doCommand startId:" + startId + " intent:" + intent + " requestCode:" + requestCode + " myPid:" + android.os.Process.myPid()
				+ " getName:" + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
		if (intent == null)
		{
			NorrevoPushAgent.getInstance().initPush();
		}
		else
		{
			Log2.log("DO_COMMAND:" + intent.getIntExtra(COMMAND_KEY, COMMAND_START));
			int command = intent.getIntExtra(COMMAND_KEY, COMMAND_START);
			switch (command)
			{
				case COMMAND_START:
				// An unknown or missing command is treated as a start. For example, an intent with
				// no extras runs initPush with the default switch value.
				default:
					AppContext.getInstance().norrevoSwitch = intent.getBooleanExtra(SWITCH_KEY, AppContext.getInstance().getDefaultSwitch());
					NorrevoPushAgent.getInstance().initPush();
					break;
				case COMMAND_DISABLE:
					// Passes false here, whereas shutdownProcess passes true.
					SocketThreadManager.getInstance().stopAll(false);
					NorrevoPushAgent.getInstance().initPush();
					break;
				case COMMAND_STOP:
					shutdownProcess();
					break;
				case COMMAND_SET_USERNAME:
					AppContext.getInstance().username = intent.getStringExtra(USERNAME_KEY);
					// The login packet is sent only when a write thread exists; otherwise the new
					// name is just stored.
					if (SocketThreadManager.getInstance().getWriteThread() != null)
					{
						SocketThreadManager.getInstance().getWriteThread().sendLoginPacket();
					}
					break;
			}
		}
		return START_STICKY;
	}
}
