package zalverel.config2;

public class StatusInfo extends BaseModel{
	
	public static final int STATUS_OK = 1;

	public static final int STATUS_FAILED = 2;
	
	public static final int STATUS_PENDING = 3;

	
	
	/**
	 * Starts at 0, which matches none of the STATUS_ constants.
	 */
	public int code;
	
	public String message;
}
