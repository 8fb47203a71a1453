/*
 * Builds and sends a blocking HTTP request over HttpURLConnection and parses the reply body as a
 * JSON object. Callers pick the method through a static factory, then add headers, query
 * parameters and form fields through chained setters that mutate the public maps. execute merges
 * query parameters into the URL via buildUrl, writes the url-encoded form fields as the body only
 * for POST, and reads the whole response into memory. Query and form maps keep a list per name, so
 * a name can repeat, each value becoming its own pair.
 */
package zalverel.http;

import com.torbedor.norrevo.core.NorrevoException;

import zalverel.push3.HttpConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class HttpRequest {
  public String method;
  public String url;
  public Map<String, String> headers = new HashMap<>();
  public Map<String, List<String>> queryParams = new HashMap<>();
  public Map<String, List<String>> formData = new HashMap<>();

  public HttpRequest(String method, String url) {
    this.method = method;
    this.url = url;
  }

  public static HttpRequest post(String url) {
    return new HttpRequest("POST", url);
  }

  public static HttpRequest head(String url) {
    return new HttpRequest("HEAD", url);
  }

  public static HttpRequest get(String url) {
    return new HttpRequest("GET", url);
  }

  /**
   * Joins every name=value pair with '&', encoding values only, then cuts the trailing '&':
   * {a:[1,2]} gives "a=1&a=2". Order across names follows HashMap iteration and is not fixed.
   */
  private byte[] encodeFormData() {
    if (this.formData.isEmpty()) {
      return new byte[0];
    }
    StringBuilder sb = new StringBuilder();
    Set<Map.Entry<String, List<String>>> entries = formData.entrySet();
    for (Map.Entry<String, List<String>> entry : entries) {
      List<String> vl = entry.getValue();
      for (String v : vl) {
        sb.append(entry.getKey());
        sb.append('=');
        sb.append(urlEncode(v));
        sb.append('&');
      }
    }
    return sb.substring(0, sb.length() - 1).getBytes(HttpConfig.CHARSET);
  }

  /**
   * URLEncoder form-encodes as UTF-8, turning spaces into '+' and reserved characters into %XX
   * escapes.
   */
  private String urlEncode(String text) {
    try {
      return URLEncoder.encode(text, "utf-8");
    } catch (UnsupportedEncodingException ignore) {
      return "unknown";
    }
  }

  private String buildUrl() {
    if (queryParams.isEmpty()) {
      return url;
    }
    StringBuilder sb = new StringBuilder(url);
    if (url.lastIndexOf("?") < 0) {
      sb.append('?');
    } else if (!url.endsWith("?") && !url.endsWith("&")) {
      sb.append('&');
    }
    Set<Map.Entry<String, List<String>>> entries = queryParams.entrySet();
    for (Map.Entry<String, List<String>> entry : entries) {
      List<String> vl = entry.getValue();
      for (String v : vl) {
        sb.append(entry.getKey());
        sb.append('=');
        sb.append(urlEncode(v));
        sb.append('&');
      }
    }
    return sb.substring(0, sb.length() - 1);
  }

  public static HttpRequest put(String url) {
    return new HttpRequest("PUT", url);
  }

  public static HttpRequest patch(String url) {
    return new HttpRequest("PATCH", url);
  }

  public static HttpRequest delete(String url) {
    return new HttpRequest("DELETE", url);
  }

  public static HttpRequest options(String url) {
    return new HttpRequest("OPTIONS", url);
  }

  public JSONObject execute() {
    try {
      HttpURLConnection conn =
          (HttpURLConnection) new URL(buildUrl()).openConnection();
      conn.setUseCaches(false);
      // Milliseconds: 5 s to connect, 30 s of waiting on any single read.
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(30000);
      conn.setDoInput(true);
      conn.setRequestMethod(method);
      // Only POST sends a body; PUT and PATCH go out without their form data.
      if ("POST".equals(this.method)) {
        conn.setDoOutput(true);
      } else {
        conn.setDoOutput(false);
      }
      Set<Map.Entry<String, String>> headerSet = headers.entrySet();
      for (Map.Entry<String, String> pair : headerSet) {
        conn.setRequestProperty(pair.getKey(), pair.getValue());
      }
      conn.connect();
      if (conn.getDoOutput()) {
        OutputStream os = conn.getOutputStream();
        os.write(encodeFormData());
      }
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      InputStream is = conn.getInputStream();
      byte[] bytes = new byte[1024];
      int read = 0;
      // Copies the body 1 KB at a time until read returns -1 at end of stream.
      for (; ; ) {
        read = is.read(bytes);
        if (read == -1) {
          break;
        }
        buffer.write(bytes, 0, read);
      }
      conn.disconnect();
      // The response must be a JSON object. Any failure becomes a NorrevoException, including a 4xx
      // or 5xx status, for which getInputStream throws.
      return new JSONObject(new String(buffer.toByteArray(), HttpConfig.CHARSET));
    } catch (Throwable e) {
      throw new NorrevoException("http client request failed", e);
    }
  }

  public HttpRequest addHeader(String key, String value) {
    headers.put(key, value);
    return this;
  }

  /**
   * Appends to the name's list, creating it on first use, so repeated calls add repeated pairs
   * instead of replacing.
   */
  public HttpRequest addQueryParam(String name, String value) {
    List<String> vl = queryParams.get(name);
    if (vl == null) {
      vl = new ArrayList<>(1);
      queryParams.put(name, vl);
    }
    vl.add(value);
    return this;
  }

  /**
   * Replaces values collected so far for the name; the list itself is stored, so a later
   * addQueryParam for that name appends to it.
   */
  public HttpRequest setQueryParams(String name, List<String> value) {
    queryParams.put(name, value);
    return this;
  }

  /**
   * Same replace semantics as setQueryParams, applied to form fields.
   */
  public HttpRequest setFormData(String name, List<String> value) {
    formData.put(name, value);
    return this;
  }

  public HttpRequest addFormData(String name, String value) {
    List<String> vl = formData.get(name);
    if (vl == null) {
      vl = new ArrayList<>(1);
      formData.put(name, vl);
    }
    vl.add(value);
    return this;
  }

  public String getUrl() {
    return url;
  }

  public String getMethod() {
    return method;
  }

  /**
   * Returns the live map, so caller changes affect the next execute.
   */
  public Map<String, String> getHeaders() {
    return headers;
  }

  public Map<String, List<String>> getFormData() {
    return formData;
  }

  public Map<String, List<String>> getQueryParams() {
    return queryParams;
  }
}
