/*
 * Wraps the AsyncTask lifecycle so that subclasses implement prepare, doWork, onProgress and
 * deliverResult, and any exception from these is logged rather than thrown. When doWork fails, the
 * exception is stored and the result becomes null; both are then passed to deliverResult after
 * execution. Callback2 receives onComplete from the default deliverResult and onCancel on
 * cancellation.
 */
package app.evrovia;

import com.torbedor.iReader.networkDiagnose.task.AsyncTask;
import com.torbedor.iReader.tools.LOG;

public abstract class BaseAsyncTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {

    public Callback2 callback;
    /**
     * Set only when doWork throws, and never cleared here.
     */
    public Exception lastException;

    /**
     * The default ignores the result and the exception. A subclass that overrides this without
     * calling super stops onComplete from being sent.
     */
    public void deliverResult(Result result, Exception exception) throws Exception {
        if (callback != null) {
            callback.onComplete();
        }
    }

    public void prepare() throws Exception {
        // subclasses can override this method.
    }

    public abstract Result doWork(Params... params) throws Exception;

    public void onProgress(Progress... values) throws Exception {
        // subclasses can override this method.
    }

    /**
     * The lifecycle overrides are final, so subclasses must use the hook methods instead.
     */
    @Override
    public final void onPreExecute() {
        try {
            prepare();
        } catch (Exception e) {
            LOG.E(TAG, "[onPreExecute]:: ", e);
        }
    }

    @Override
    public final void onPostExecute(Result result) {
        try {
            deliverResult(result, lastException);
        } catch (Exception e) {
            LOG.E(TAG, "[onPostExecute]:: ", e);
        }
    }

    @Override
    public final Result doInBackground(Params... params) {
        try {
            return doWork(params);
        } catch (Exception e) {
            LOG.E(TAG, "[doInBackground]:: ", e);
            // The exception is stored before null is returned, so onPostExecute can pass it to
            // deliverResult.
            lastException = e;
            return null;
        }
    }

    @Override
    public final void onProgressUpdate(Progress... values) {
        try {
            onProgress(values);
        } catch (Exception e) {
            LOG.E(TAG, "[onProgressUpdate]:: ", e);
        }
    }

    /**
     * This method is not final; an override that skips super prevents onCancel from reaching the
     * callback.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
        if (callback != null) {
            callback.onCancel();
        }
    }

    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    public static interface Callback2 {
        public void onComplete();

        public void onCancel();

    }

    public static final String TAG = "fl3utG4CCj";
}
