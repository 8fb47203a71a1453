package zalverel.cartoon;

/**
 * The chapter the comic reader names in its bottom info line while no page of it is shown.
 */
public class ChapterInfo {
    public String title;
}
