/*
 * Holds a parsed reply. code stays -1 and msg stays empty until a parser fills them.
 */
package zalverel.message;

public class ApiResult<T> {
    public T data;
    public int code = -1;
    public String msg = "";
}
