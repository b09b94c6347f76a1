/*
 * Runs a process call through ShopServiceWrapper off the UI thread and retries on some status
 * answers. It then reports the outcome to a Handler as an OK or KO message carrying the server
 * response.
 */
package net.drarimex.sdk.tpe.asynctasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import net.drarimex.sdk.tpe.wrappers.ShopServiceWrapper;

public class FluenceProcessAsyncTask extends AsyncTask<Object, Void, String> {
    private static final String TAG = "net.drarimex.sdk.yomani.asynctasks";
    private static final String LOG_PREFIX = "PROCESS_TASK:";
    public static final int WRONG_CONN_ATTEMPT = 3;
    public static final int OK = 0;
    public static final int KO = 1;

    private Handler eventHandler;
    private String terminalId;
    private String serverUrl;

    public FluenceProcessAsyncTask(final Handler eventHandler, final String serverUrl) {
        this.eventHandler = eventHandler;
        this.serverUrl = serverUrl;
    }


    /**
     * Expects data[0] as the terminal id, data[1] to data[4] as strings and data[5] as a Boolean
     * refund flag; the fixed "978" is passed as the third argument. The responses "404", "405" or
     * "204" are retried up to WRONG_CONN_ATTEMPT times with a two-second pause, and the last
     * response is returned either way.
     */
    @Override
    protected String doInBackground(final Object... data) {
        String response = "";
        ShopServiceWrapper wrapper = new ShopServiceWrapper(eventHandler, serverUrl);
        terminalId = (String) data[0];
        int attempts = 0;
        while (attempts < WRONG_CONN_ATTEMPT) {
            Log.v(TAG, LOG_PREFIX + "----------------------------- X --------------------------");
            Log.d(TAG, LOG_PREFIX + "Processing transaction : Data : " + data[1] + " - " + data[2]);
            boolean refund = (Boolean) data[5];
            response = wrapper.process(terminalId, (String) data[1],
                                       "978",
                                       (String) data[2],
                                       (String) data[3],
                                       (String) data[4],
                                       refund);
            Log.v(TAG, LOG_PREFIX + "doInBackground():Process result : " + response);
            if (response.equals("404") || response.equals("405") || response.equals("204")) {
                attempts++;
                try {
                    Thread.sleep(2000);
                } catch (Exception ignored) {
                }
            } else {
                break;
            }
        }
        return response;
    }

    /**
     * A response longer than three characters counts as OK (what 0). Anything else, including null
     * or a bare code such as "404", is sent as KO (what 1).
     */
    @Override
    protected void onPostExecute(final String serverResponse) {
        Log.d(TAG, LOG_PREFIX + "onPostExecute():server Response : " + serverResponse);
        if (serverResponse != null && serverResponse.length() > 3) {
            eventHandler.obtainMessage(OK, serverResponse).sendToTarget();
        } else {
            eventHandler.obtainMessage(KO, serverResponse).sendToTarget();
        }
    }
}
