/*
 * Plain holder of socket settings, with getters and setters that do no validation. Only timeout
 * has a default, 15000. Buffer size, retry count and thread count stay 0 until they are set.
 */
package app.httpserver;

public class SocketConfig {
    public int bufferSize;
    public int timeout = 15000;
    public int retryCount;
    public int threadCount;

    public int getTimeout() {
        return timeout;
    }

    public void setThreadCount(int count) {
        threadCount = count;
    }

    public void setRetryCount(int count) {
        retryCount = count;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setTimeout(int timeoutMS) {
        timeout = timeoutMS;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setBufferSize(int bytes) {
        bufferSize = bytes;
    }
}
