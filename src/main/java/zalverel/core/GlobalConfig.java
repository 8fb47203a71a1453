package zalverel.core;

/**
 * Settings that hold for the whole SDK.
 */
public class GlobalConfig {

    private static final GlobalConfig instance = new GlobalConfig();

    public volatile boolean debugMode;

    public static GlobalConfig getInstance() {
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
