package zalverel.config2;

/**
 * name and path start as null; type starts at 0.
 */
public class BaseConfig extends BaseModel {

	public String name;
	
	public String path;
	
	public int type;
}
