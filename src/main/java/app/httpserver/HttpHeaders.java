/*
 * Wraps a HashMap from header name to value. Lookups match case exactly, so "content-type" and
 * "Content-Type" are different keys, and putting an existing name replaces its value. getValues,
 * getNames and getEntries return live views of the map.
 */
package app.httpserver;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class HttpHeaders{
		public Map<String,String> headers = new HashMap<String,String>();


		public Collection<String> getValues() {
			return headers.values();
		}

	/**
	 * 是否包含header
	 */
	public boolean contains(String headerName) {
		return headers.containsKey(headerName);
	}

	public void put(String headerName, String headerValue) {
		headers.put(headerName, headerValue);
	}

	public Collection<String> getNames() {
		return headers.keySet();
	}

	public Collection<Entry<String, String>> getEntries() {
		return headers.entrySet();
	}
	@Override
	public String toString() {
		// The lines follow HashMap iteration order, which has no set order.
		String result = "HttpHeadersCollection...\n";
		for (Entry<String, String> header : headers.entrySet()) {
			result+=header.getKey() + ": " + header.getValue() + "\n";
		}
		return result;
	}

	public String get(String key){
		return this.headers.get(key);
	}

}
