/*
 * Task kinds; TYPE_FREE reuses DownloadTask2.TYPE_PLAY, which is 1.
 */
package audio.fee;

public interface TaskKind {

    int TYPE_FREE = DownloadTask2.TYPE_PLAY;
    int TYPE_BATCH = 2;
    int TYPE_PAID = 3;
    int TYPE_CACHE = 4;

}
