/*
 * String keys equal to those that BookDownloadTask reads from its parameter map, covering resource
 * fields, book source, DRM authorisation, book version and toast suppression.
 */
package app.velvalor;

/**
 * 参数Key常量类
 */
public class ParamKeys {

    public static final String KEY_RESOURCE_ID = "resourceId";
    public static final String KEY_RESOURCE_NAME = "resourceName";
    public static final String KEY_RESOURCE_TYPE = "resourceType";
    public static final String KEY_RESOURCE_VERSION = "resourceVersion";
    public static final String KEY_BOOK_SRC = "bookSrc";
    public static final String KEY_GET_DRM_AUTH = "getDRMAuth";
    public static final String KEY_BOOK_VERSION = "bookVersion";
    public static final String KEY_NOT_SHOW_TOAST = "notShowToast";

}
