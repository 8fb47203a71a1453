package zalverel.tws;

import com.torbedor.iReader.read.Tws.TWSManager;

/**
 * The retry of a failed listen-and-read start: the manager starts again from the chapter that
 * failed. type 0 is an audio chapter, 1 a chapter of the book; autoPlay plays once the data is in.
 */
public class RetryRelationTask implements Runnable {

    public final int chapterId;
    public final int type;
    public final boolean autoPlay;
    public final TWSManager manager;

    public RetryRelationTask(int chapterId, int type, boolean autoPlay, TWSManager manager) {
        this.chapterId = chapterId;
        this.type = type;
        this.autoPlay = autoPlay;
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager != null) {
            manager.startPlayback(chapterId, type, autoPlay);
        }
    }
}
