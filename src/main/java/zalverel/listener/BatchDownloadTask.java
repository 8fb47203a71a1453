package zalverel.listener;

/**
 * Told of the value of a Line_Aliquots_Seek: onValueChanged on every step, onValueSettled once
 * the steps have stopped.
 */
public interface BatchDownloadTask {

    void onValueChanged(int max, int min, int current);

    void onValueSettled(int max, int min, int current);
}
