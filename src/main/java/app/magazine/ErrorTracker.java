/*
 * Holds one mutable ErrorInfo of count, max and error id and pushes it to the listener after every
 * change. setListener() must be called first, since each mutator calls the listener without a null
 * check.
 */
package app.magazine;

import android.annotation.SuppressLint;

import com.torbedor.iReader.tools.LOG;

public class ErrorTracker {
	
	public static interface ErrorListener {
		public void onError(ErrorInfo info);
	}
	
	public class ErrorInfo {
		public int max = 0;
		public int count = 0;
		public int errorId = 0;
		
		@SuppressLint("DefaultLocale")
		public void logError() {
			LOG.E("LOG", String.format("[%d,%d],errorid:%s", count, max, errorId));
		}
	}
	public ErrorInfo errorInfo = new ErrorInfo();
	public ErrorListener listener;
	
	/**
	 * Example: setRange(3, 10) sets count 10 and max 10; setRange(10, 3) sets count 3 and max 10.
	 */
	public void setRange(int currentPos, int total) {
		errorInfo.errorId = 0;
		errorInfo.max = currentPos;
		errorInfo.count = total;
		if (total > currentPos) {
			errorInfo.max = total;
		}
		listener.onError(errorInfo);
	}
	
	public void increment(int count) {
		errorInfo.count++;
		// max only grows, so it stays at the highest count reached.
		if (errorInfo.count > errorInfo.max) {
			errorInfo.max = errorInfo.count;
		}
		listener.onError(errorInfo);
	}
	
	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}
	
	public void setErrorId(int errorId) {
		errorInfo.errorId = errorId;
		listener.onError(errorInfo);
	}
	
	public void setListener (ErrorListener listener) {
		this.listener = listener;
	}
}
