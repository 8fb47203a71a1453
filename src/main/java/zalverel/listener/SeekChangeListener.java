package zalverel.listener;

/**
 * The progress window's name for ListenerChangeSeek: the same event.
 */
public interface SeekChangeListener extends ListenerChangeSeek {
}
