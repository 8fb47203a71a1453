/*
 * The shared reply fields: code starts at -1 and msg starts empty until a parser fills them.
 */
package app.booklist2;

public class BaseResponse {
    public int code = -1;
    public String msg = "";
}
