package app.cloud.model;

import java.util.ArrayList;

/**
 * Callback that reports either an integer error code or a raw result list.
 */
public interface NotesCallback {

    void onError(int errorCode);

    void onSuccess(ArrayList list);
}
