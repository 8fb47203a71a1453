package zalverel.event;

/**
 * Topics of the behaviour events a plugin logs through its own event config.
 */
public class EventTopic {

    /** Events kept in the local log and uploaded with the next batch, not at once. */
    public static final String NO_REALTIME = "android.ireader.norealtime.event";
}
