/*
 * Runs an AsyncTask whose background, progress and completion steps do nothing. startTask runs it
 * on the shared thread-pool executor, so it can run alongside other tasks instead of waiting on
 * the serial executor.
 */
package fr.quamevik.app.utils;

import android.os.AsyncTask;

public class DOAsyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }



    @Override
    protected void onProgressUpdate(Void... progress) {

    }

    @Override
    protected void onPostExecute(Void result) {

    }

    public <T> void startTask() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
}
