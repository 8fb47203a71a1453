/*
 * Holds string constants for a theme namespace and for attribute names for theme mode, view
 * background, visibility and a dynamic-dimension switch, as their comments describe.
 */
package app.ui.theme;

public class ThemeAttrs {

    public static final String themeNamespace = "http://schemas.android.com/android/theme";

    /**
     * 主题类型属性
     * */
    public static final String themeMode = "themeMode";

    /**
     * View背景属性
     * */
    public static final String dyncBackground = "dyncBackground";

    /**
     * 可见属性
     * */
    public static final String dyncVisible = "dyncVisible";

    /**
     * 动态尺寸开关属性
     * */
    public static final String enableDyncDimen = "enableDyncDimen";
}
