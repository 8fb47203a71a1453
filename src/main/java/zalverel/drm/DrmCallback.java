package zalverel.drm;

/**
 * Told how a DRM request ended, with the server's answer or the error text.
 */
public interface DrmCallback {

    void onComplete(String result);

    void onError(String error);
}
