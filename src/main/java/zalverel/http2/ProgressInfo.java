/*
 * Byte counts sent with event 4; readBytes is one read's count, not a running total.
 */
package zalverel.http2;

public class ProgressInfo
{
    public int totalBytes;
    
    public int readBytes;
}
