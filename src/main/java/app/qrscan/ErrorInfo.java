package app.qrscan;

/**
 * 
 * 类说明：json error 解析实体
 * 
 */
public class ErrorInfo
{
	/**
	 * Parsed with -1 as the code when the ErrorCode key is absent.
	 */
	public int	   errorCode;
	public String  errorDesc;
}
