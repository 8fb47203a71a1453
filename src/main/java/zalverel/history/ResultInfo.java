/*
 * Plain record pairing a numeric code with a message.
 */
package zalverel.history;

public class ResultInfo {
    public int code;
    public String message;
}
