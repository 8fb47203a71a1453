package dg;

/**
 * Set when the plugin info entry of the About page should show on its next resume; the page
 * clears it once shown.
 */
public class DgFlag {

    public static boolean showDgItem;
}
