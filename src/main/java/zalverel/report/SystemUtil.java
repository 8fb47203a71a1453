/*
 * Static checks for report handling: whether a path exists, whether the app may write to external
 * storage, and whether the network is reachable. Reachability is tested both through the device's
 * connection state and by actually pinging a fixed host. The constructor throws, so the class is
 * used only through its static members.
 */
package zalverel.report;

import android.content.Context;
import android.content.pm.PackageManager;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.util2.StorageUtil;

import java.io.IOException;

public class SystemUtil
{
	public static final String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

	/**
	 * prevents instantiation
	 */
	public SystemUtil()
	{
		throw new AssertionError();
	}

	public static boolean isFileExist(String path)
	{
		return FILE.isExist(path);
	}
	
	public static boolean hasWritePermission(Context context)
	{
		return context.checkCallingOrSelfPermission(WRITE_STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean hasNetworkConnection()
	{
		return StorageUtil.isNetworkConnected();
	}
	
	/**
	 * check network route
	 */
	public static boolean canPingHost()
	{
		boolean reachable = false;
		String urlStr = "www.baidu.com";
		try
		{
			// Sends two echo requests with a 100-second deadline. waitFor blocks the calling
			// thread until ping exits, and exit status 0 means a reply came back.
			Process p = Runtime.getRuntime().exec("ping -c 2 -w 100 " + urlStr);
			int status = p.waitFor();
			if (status == 0)
			{
				reachable = true;
			}
		}
		catch (IOException e)
		{
			LOG.E("log", e.getMessage());
		}
		catch (InterruptedException e)
		{
			LOG.E("log", e.getMessage());
		}
		return reachable;
	}
}
