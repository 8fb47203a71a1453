package zalverel.drm;

/**
 * The DRM paths under the name the open-fail report uses; the paths are {@link DrmPathHelper}'s.
 */
public class DrmPathUtil extends DrmPathHelper {
}
