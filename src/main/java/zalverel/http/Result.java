/*
 * Holds a status code and a message, both readable and replaceable through getters and setters.
 */
package zalverel.http;

public class Result {
    public String message;
    /**
     * Stored as a short, limiting codes to -32768..32767.
     */
    public short code;

    public Result(short code,String message) {
        this.code = code;
        this.message = message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public short getCode() {
        return this.code;
    }

    public void setCode(short code) {
        this.code = code;
    }
}
