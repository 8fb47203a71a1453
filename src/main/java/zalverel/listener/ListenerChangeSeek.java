package zalverel.listener;

/**
 * The reading menu's progress seek listener; the same event as SeekChangeListener.
 */
public interface ListenerChangeSeek extends SeekChangeListener {
}
