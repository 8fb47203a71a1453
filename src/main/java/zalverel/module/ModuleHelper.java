package zalverel.module;

/**
 * Reaches the modules a reader screen works with; the comic reader keeps one field of it.
 */
public class ModuleHelper {
}
