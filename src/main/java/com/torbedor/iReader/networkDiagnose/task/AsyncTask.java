package com.torbedor.iReader.networkDiagnose.task;

/**
 * Background task of the network diagnose page: the work runs off the main thread, its result
 * and progress come back on the main thread (the platform AsyncTask does the threading).
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
