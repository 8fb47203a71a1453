package zalverel.chapteradv;

/**
 * One chapter-ad schedule as the ad server sends it (see LannoRiaHelper.parseSchedule): which ad
 * shows on which chapters, from when to when and how often. key names the book's ad directory.
 */
public class LannoRiaSchedule {

    public String key;
    public int scheduleId;
    public int scheduleVersion;
    public int priority;
    public int adId;
    /** Template of the ad: LannoRiaHelper.TYPE_CAD1 to TYPE_CAD4. */
    public String adType;
    public int chapterType;
    /** The chapters the ad shows on, as the server lists them. */
    public String chapters;
    public int actionType;
    public String actionUrl;
    public long startTime;
    public long endTime;
    public long timestamp;
    public int showTimes;
    public int sessionNum;
    /** JSON array of the ad's items (type, content). */
    public String source;
}
