/*
 * Plain server reply holder: a numeric code, a typed payload and a message.
 */
package zalverel.idea;

public class ApiResponse<T> {
    public int code;
    public T data;
    public String message;
}
