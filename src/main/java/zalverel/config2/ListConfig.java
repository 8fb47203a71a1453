package zalverel.config2;

public class ListConfig extends BaseConfig {
	
	public String label = "";
	public String value = "";
	/**
	 * Starts as an empty array, not null, until reassigned.
	 */
	public String[] items = new String[0];

	public String hint = "";

	public String tip = "";
	
	/**
	 * 是否可用
	 */
	public boolean enabled = true;
}
