package app.device;

/**
 * What the ad module asks the ad server for: the channels, ad types and positions the app
 * supports, and where the schedule comes from. AdManager's setters change these for every caller.
 */
public class AdConstants {

    public static int[] supportPlatforms = new int[0];
    public static int[] supportAdTypes = new int[0];
    public static String[] supportPositions = new String[0];
    public static String scheduleUrl = "http://ad.example/api/internal.do";
}
