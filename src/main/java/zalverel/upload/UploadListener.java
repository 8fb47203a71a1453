package zalverel.upload;

/**
 * Told how an upload of collected events ended; returns whether the events may be dropped.
 */
public interface UploadListener {

    boolean onSuccess();

    boolean onFail();
}
