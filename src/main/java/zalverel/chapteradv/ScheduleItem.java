package zalverel.chapteradv;

/**
 * One item of a chapter-ad schedule's source (see LannoRiaHelper.parseScheduleItems): its type
 * and its content, the URL of an image the ad shows.
 */
public class ScheduleItem {

    public int type;
    public String content;
}
