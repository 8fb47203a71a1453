package com.torbedor.iReader.wifi.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The headers of one part of a multipart upload. Names are matched without regard to case; a
 * name may have several values.
 */
public class FileItemHeaders {

    private final LinkedHashMap<String, List<String>> headers = new LinkedHashMap<>();

    public void addHeader(String name, String value) {
        String key = name.toLowerCase(Locale.US);
        List<String> values = headers.get(key);
        if (values == null) {
            values = new ArrayList<>();
            headers.put(key, values);
        }
        values.add(value);
    }

    /**
     * The first value of name, or null.
     */
    public String getHeader(String name) {
        List<String> values = headers.get(name.toLowerCase(Locale.US));
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public Iterator<String> getHeaders(String name) {
        List<String> values = headers.get(name.toLowerCase(Locale.US));
        return values == null ? new ArrayList<String>().iterator() : values.iterator();
    }

    public Iterator<String> getHeaderNames() {
        return headers.keySet().iterator();
    }
}
