/*
 * Callbacks that InstallTask and PluginInstaller post to the main handler during install and class
 * loading.
 */
package dict.plugin;

/**
 * 插件安装监听
 * InstallCallback
 */
public interface InstallCallback {
    void onDismiss();

    void onLoaded(Class<?> cls);

    void onFinish();

    void onError();

    void onInstallStart();

    void onLoadFailed();
}
