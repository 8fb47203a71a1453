package zalverel.task;

/**
 * A piece of download work that can be started, paused, resumed and cancelled; its key tells
 * apart tasks for the same thing.
 */
public interface Task {

    String getTaskKey();

    void execute();

    void pause();

    void resume();

    void cancel();
}
