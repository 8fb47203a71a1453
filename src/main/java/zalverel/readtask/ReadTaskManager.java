package zalverel.readtask;

/**
 * The reading tasks (read so many minutes, and the like) counted while a book is read; released
 * with the reading screen, after which it counts nothing.
 */
public class ReadTaskManager {

    public boolean released;

    public void release() {
        released = true;
    }
}
