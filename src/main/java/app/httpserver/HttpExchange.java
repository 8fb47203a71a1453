/*
 * Holds the state of one HTTP connection: the socket and its streams, the parsed request and
 * header sets, the router, and an HttpResponse built with a reference back to this exchange. Other
 * code fills the fields through the setters. The header helpers read requestHeaders, so
 * setRequestHeaders must be called before them. close releases the input stream, the output stream
 * and then the socket, and isClosed reports the socket's state for ConnectionState.
 */
package app.httpserver;

import zalverel.upload2.HttpResponse;
import zalverel.wifi.HttpRouter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class HttpExchange implements ConnectionState {
	public HttpResponse response;
	public HttpRequest request;

	public HttpHeaders requestHeaders;
	public HttpHeaders responseHeaders;
	public InputStream inputStream;
	public OutputStream outputStream;
	public Socket socket;
	public HttpRouter router;

	public HttpExchange(){
		// The response is created eagerly, so getResponse does not return null.
		response=new HttpResponse(this);
	}

	public Socket getSocket() {
		return socket;
	}
	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public void setRouter(HttpRouter router) {
		this.router = router;
	}
	public HttpRouter getRouter() {
		return router;
	}



	public HttpRequest getRequest() {
        return request;
    }
    public void setRequest(HttpRequest request) {
        this.request = request;
    }

	public HttpHeaders getResponseHeaders() {
        return responseHeaders;
    }
    public void setResponseHeaders(HttpHeaders headers) {
        this.responseHeaders = headers;
    }

    public HttpHeaders getRequestHeaders() {
		return requestHeaders;
	}
	public void setRequestHeaders(HttpHeaders headers) {
		this.requestHeaders = headers;
	}

	public String getContentType() {
		return this.getRequestHeaders().get("Content-Type");
	}

	/**
	 * A missing or non-numeric header gives 0, so "abc" becomes 0. Unset requestHeaders also gives
	 * 0, because the catch covers any exception.
	 */
	public int getContentLength() {
		try {
			return Integer.parseInt(this.getRequestHeaders().get("Content-Length"));
		} catch (Exception e) {

		}
		return 0;
	}
	public String getAcceptEncoding() {
		return this.getRequestHeaders().get("Accept-Encoding");
	}


	public OutputStream getOutputStream() {
		return outputStream;
	}
	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public HttpResponse getResponse() {
		return response;
	}

	/**
	 * If an earlier close throws an IOException, the later closes are skipped and the exception is
	 * only printed.
	 */
	public void close() {
		try {
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isSocketClosed() {
		// A missing socket counts as closed, and so does one that never connected or has either
		// direction shut down.
		if (this.getSocket() == null) return true;
		return !this.getSocket().isConnected() ||
				this.getSocket().isClosed() ||
				this.getSocket().isInputShutdown() ||
				this.getSocket().isOutputShutdown();
	}

	@Override
	public boolean isClosed() {
		return this.isSocketClosed();
	}

}
