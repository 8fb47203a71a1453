/*
 * Reports analytics events for the reading-preference page. Each method fills an EventMapData with
 * the same page type and name, an action type, and an ext map holding only the caller's entry
 * value, then hands it to Util.
 */
package categoryconfig;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

public class PreferEvent {

	/**
	 * 进入阅读偏好页面
	 * @param entry
	 */
	public static void reportShow(String entry) {
		EventMapData data = new EventMapData();
		data.page_type = "read_prefer";
		data.page_name = "阅读偏好页面" ;
		data.cli_res_type = "show";
		// A fresh map is built on every call, so no two events share the same ext.
		SimpleArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put("entry", entry);
		data.ext = map;
		// Only page display goes through showEvent; open and restore actions go through
		// clickEvent.
		Util.showEvent(data);
	}
	/**
	 * 打开阅读偏好
	 * @param entry
	 */
	public static void reportOpen(String entry) {
		EventMapData data = new EventMapData();
		data.page_type = "read_prefer";
		data.page_name = "阅读偏好页面";
		data.cli_res_type = "open";
		SimpleArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put("entry", entry);
		data.ext = map;
		Util.clickEvent(data);
	}
	public static void reportOpenWithName(String entry, String clickName) {
		EventMapData data = new EventMapData();
		data.page_type = "read_prefer";
		data.page_name = "阅读偏好页面";
		data.cli_res_type = "open";
		// Same as reportOpen, but also records which control was clicked.
		data.cli_res_name = clickName;
		SimpleArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put("entry", entry);
		data.ext = map;
		Util.clickEvent(data);
	}

	/**
	 * 还原默认阅读偏好
	 * @param entry
	 */
	public static void reportRestore(String entry) {
		EventMapData data = new EventMapData();
		data.page_type = "read_prefer";
		data.page_name = "阅读偏好页面";
		data.cli_res_type = "restore";
		SimpleArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put("entry", entry);
		data.ext = map;
		Util.clickEvent(data);
	}
}
