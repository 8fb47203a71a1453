/*
 * Reports plugin support; isSupported always returns true.
 */
package dict.plugin;

public class PluginSupport {

	/**
	 * 是否支持
	 */
	public static boolean isSupported() {
		return true;
	}
}
