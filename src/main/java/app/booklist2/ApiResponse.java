/*
 * A reply that carries a typed payload and a times count on top of code and msg.
 */
package app.booklist2;

public class ApiResponse<T> extends BaseResponse {
    public T data;
    public int times;
}
