/*
 * IOException carrying an integer code, which is -1 unless a constructor sets it, plus an optional
 * Throwable. That Throwable is kept in its own field and never passed to IOException, so getCause
 * does not return it.
 */
package zalverel.http2;

import java.io.IOException;

public class NetException extends IOException {
	public int code = -1;
	public Throwable throwable;

	public int getCode() {
		return code;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public NetException(String message) {
		super(message);
	}

	public NetException(String message, int code) {
		super(message);
		this.code = code;
	}

	public NetException(int code) {
		this.code = code;
	}

	public NetException(int code, Throwable throwable) {
		this.code = code;
		this.throwable = throwable;
	}

	public NetException() {
	}
}
