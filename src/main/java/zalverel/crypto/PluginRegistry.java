package zalverel.crypto;

import java.util.Map;

/**
 * What the ad SDK loader needs to load the SDK's remote core: the ids and keys of the app, and
 * which remote class implements each interface of the SDK.
 */
public interface PluginRegistry {

    String getChannelId();

    /** Interface of the SDK to the name of the class in the remote core that implements it. */
    Map<Class, String> getServiceMap();

    String getAppId();

    String getVersionName();

    String getSecret();
}
