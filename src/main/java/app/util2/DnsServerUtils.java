/*
 * Finds a DNS server address by reading the Android system properties net.dns1 to net.dns4 through
 * reflection on android.os.SystemProperties. It returns the first non-empty value that is not in a
 * private IPv4 range and is not 127.0.0.1. Addresses are compared as numbers produced by ipToLong.
 */
package app.util2;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DnsServerUtils {
	public final static String TAG = "NXiY43UyWI";
	public final static String[] DNS_PROPERTY_KEYS = { "net.dns1", "net.dns2",
			"net.dns3", "net.dns4" };

	/**
	 * 将点分十进制的IPv4地址转换为长整型
	 */
	public static long ipToLong(String str) {
		String[] temp = str.split("\\.");
		return Integer.parseInt(temp[0]) * 256L * 256L * 256L
				+ Integer.parseInt(temp[1]) * 256L * 256L
				+ Integer.parseInt(temp[2]) * 256L + Integer.parseInt(temp[3]);
	}

	/**
	 * 返回系统属性中第一个非内网的DNS服务器地址，没有则返回null
	 */
	public static String getRandomDnsServer() {
		Class<?> systemProperties;
		try {
			systemProperties = Class
					.forName("android.os.SystemProperties");
			Method get = systemProperties.getMethod("get", String.class);
			for (String propName : DNS_PROPERTY_KEYS) {
				// get is static, so it is invoked with a null receiver. Empty or null values are
				// skipped.
				String addr = (String) get.invoke(null, propName);
				if (!TextUtils.isEmpty(addr)) {
					// 不需要使用内网的DNS来进行解析
					if (isPrivateAddress(addr)) {
						continue;
					}
					return addr;
				}

			}
		} catch (IllegalArgumentException e) {
			LOG.E(TAG, "getRadomDNSServer::", e);
		} catch (ClassNotFoundException e) {
			LOG.E(TAG, "getRadomDNSServer::", e);
		} catch (NoSuchMethodException e) {
			LOG.E(TAG, "getRadomDNSServer::", e);
		} catch (IllegalAccessException e) {
			LOG.E(TAG, "getRadomDNSServer::", e);
		} catch (InvocationTargetException e) {
			LOG.E(TAG, "getRadomDNSServer::", e);
		}
		return null;
	}
	
	
	@Deprecated
	public static boolean isPrivateAddress(String ipAddr) {
		long ipL = ipToLong(ipAddr);
		long aBegin = ipToLong("10.0.0.0");
		long aEnd = ipToLong("10.255.255.255");
		long aBegin1 = ipToLong("172.16.0.0");
		long aEnd2 = ipToLong("172.31.255.255");
		long dBegin2 = ipToLong("192.168.0.0");
		long dEnd3 = ipToLong("192.168.255.255");
		return isInRange(ipL, aBegin, aEnd) || isInRange(ipL, aBegin1, aEnd2)
				|| isInRange(ipL, dBegin2, dEnd3) || ipAddr.equals("127.0.0.1");
	}

	public static boolean isInRange(long ip, long begin, long end) {
		// Both bounds are inclusive.
		return ip >= begin && ip <= end;
	}
}
