package zalverel.config2;

/**
 * Empty common supertype of the config and status models.
 */
public class BaseModel {
}
