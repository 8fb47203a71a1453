package zalverel.config2;

/**
 * Fields default to empty strings, so reads need no null check.
 */
public class AppConfig extends BaseConfig {
	public String title = "";

	public String url = "";

	public String icon = "";
	
	public String desc = "";
	
	public String extra = "";
}
