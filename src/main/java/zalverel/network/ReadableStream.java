/*
 * Body source that reads into a caller-supplied buffer and has a readiness check.
 */
package zalverel.network;

public interface ReadableStream {

    int read(byte[] buffer);
    
    boolean isReady();
}
