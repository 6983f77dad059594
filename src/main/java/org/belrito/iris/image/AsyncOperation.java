package org.belrito.iris.image;

import android.os.AsyncTask;

/**
 * Background work with its result delivered on the main thread: subclasses override doInBackground /
 * onPostExecute, or runInBackground / onFinished and call {@link #start}.
 */
public abstract class AsyncOperation<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SuppressWarnings("unchecked")
    protected Result runInBackground(Params... params) {
        return null;
    }

    protected void onFinished(Result result) {
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Result doInBackground(Params... params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(Result result) {
        onFinished(result);
    }

    /** Runs on the shared thread pool (several operations at once). */
    @SafeVarargs
    public final void start(Params... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
