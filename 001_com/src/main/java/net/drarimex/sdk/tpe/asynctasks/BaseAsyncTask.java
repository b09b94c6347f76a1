/*
 * Base for payment tasks. Before the background work it notifies the listener through onPrePayment
 * on the UI thread. Afterwards it prints the result and passes it to processResult, an empty hook
 * that subclasses may override. The listener must be non-null, or onPreExecute fails.
 */
package net.drarimex.sdk.tpe.asynctasks;

import android.os.AsyncTask;

import net.drarimex.sdk.tpe.PaymentAsyncTaskActions;

public abstract class BaseAsyncTask extends AsyncTask<Object, Object, String> {

    protected PaymentAsyncTaskActions asyncTaskAction;

    public BaseAsyncTask(final PaymentAsyncTaskActions asyncTaskListener) {
        this.asyncTaskAction = asyncTaskListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        asyncTaskAction.onPrePayment();
    }

    @Override
    protected abstract String doInBackground(final Object... params);

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        System.out.println("Received : " + result);
        processResult(result);
    }

    protected void processResult(final String response) {

    }

}
