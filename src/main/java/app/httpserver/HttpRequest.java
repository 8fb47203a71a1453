package app.httpserver;

/**
 * The request line of a request to the Wi-Fi transfer server, e.g. "POST /?doAction=UploadFile
 * HTTP/1.1": method, target (path and query) and protocol version.
 */
public class HttpRequest {

    public String method = "";
    public String uri = "";
    public String version = "";

    /**
     * Missing parts stay empty, so a malformed line gives a request no handler takes.
     */
    public HttpRequest(String requestLine) {
        if (requestLine == null) {
            return;
        }
        String[] parts = requestLine.trim().split(" ");
        if (parts.length > 0) {
            method = parts[0];
        }
        if (parts.length > 1) {
            uri = parts[1];
        }
        if (parts.length > 2) {
            version = parts[2];
        }
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public String getVersion() {
        return version;
    }
}
