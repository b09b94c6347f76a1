/*
 * Payment task built around a PowaPOS instance, which is either created from a Context or supplied
 * by the caller. Its background step returns null, so after it runs the base class prints a null
 * result and passes it to processResult.
 */
package net.drarimex.sdk.tpe.asynctasks;

import android.content.Context;

import com.calbelia.android.powapos.peripherals.PowaPOS;

import net.drarimex.sdk.tpe.PaymentAsyncTaskActions;

public class PowaAsyncTask extends BaseAsyncTask {

    private String frame;
    private PowaPOS powaPOS;

    public PowaAsyncTask(final String newFrame, final PaymentAsyncTaskActions asyncTaskListener,
                         final Context context) {
        super(asyncTaskListener);
        this.frame = newFrame;
        powaPOS = new PowaPOS(context, null);
    }

    public PowaAsyncTask(final String newFrame, final PaymentAsyncTaskActions asyncTaskListener,
                         final PowaPOS powaPOS) {
        super(asyncTaskListener);
        this.frame = newFrame;
        this.powaPOS = powaPOS;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(final Object... arg0) {
        // The base onPostExecute therefore always receives null from this task.
        return null;
    }
}
