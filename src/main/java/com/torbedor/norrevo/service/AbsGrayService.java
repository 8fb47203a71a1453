/*
 * Base for started services that enter the foreground before handing each start request to a
 * subclass. On each start the subclass supplies a notification id, which is kept in a shared
 * static field. On API levels above 18 a nested service is also started; it reads that same static
 * id, calls startForeground with it and then stops itself. Services restart as sticky and cannot
 * be bound.
 */
package com.torbedor.norrevo.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import zalverel.util.Log2;

public abstract class AbsGrayService extends Service
{
	/**
	 * Static and rewritten on every start, so the nested service sees the id from the most recent
	 * call.
	 */
	public static int notificationId = -1001;
	public static final String TAG = AbsGrayService.class.getSimpleName();
	public static final int defaultId = -9526;

	public static String getTag()
	{
		return TAG;
	}

	public static int getNotificationId()
	{
		return notificationId;

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate()
	{
		Log2.log(TAG + this + "->onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		Log2.log(TAG + this + "->onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		notificationId = createNotificationId();
		Log2.log(TAG + this + "->onStartCommand" + notificationId);

		int currentApiVersion = Build.VERSION.SDK_INT;
		// API level 18 itself takes neither branch, so on that level the service does not enter
		// the foreground.
		if (currentApiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			startForeground(notificationId, new Notification());
		}
		else if (currentApiVersion > Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			try
			{
				// Started before startForeground. A failure in either call is printed and skipped,
				// so handleStartCommand still runs.
				startService(new Intent(this, AbsGrayInnerService.class));
				startForeground(notificationId, new Notification());
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		handleStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	public void finishGray()
	{
		stopSelf();
	}

	public abstract void handleStartCommand(Intent intent, int flags, int startId);

	public abstract int createNotificationId();

	public static class AbsGrayInnerService extends Service
	{

		@Override
		public IBinder onBind(Intent intent)
		{
			throw new UnsupportedOperationException("Not yet implemented");
		}

		@Override
		public void onCreate()
		{
			Log2.log(getTag() + this + " -> onCreate");
			super.onCreate();
		}

		@Override
		public void onDestroy()
		{
			Log2.log(getTag() + this + " -> onDestroy");
			super.onDestroy();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			Log2.log(getTag() + this + " -> onStartCommand" + getNotificationId());
			try
			{
				startForeground(getNotificationId(), new Notification());
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			stopSelf();
			// The value returned here comes from Service's default implementation, after stopSelf
			// has already been requested.
			return super.onStartCommand(intent, flags, startId);
		}
	}
}
