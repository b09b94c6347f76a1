package net.drarimex.sdk.tpe.timertasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import net.drarimex.sdk.tpe.wrappers.DownloadServiceWrapper;

/**
 * The task to run before initiating the Download process
 *
 */

public class PrepareDownloadTask extends AsyncTask<Object, Void, Integer> {

  /**
   * For logging
   */
  private static final String TAG = "net.drarimex.sdk.tpe.wrappers";

  /**
   * Log prefix
   */
  private static final String LOG_PREFIX = "PREPARE_DOWNLOAD_TASK:";

  /**
   * Message id sent when the server responded
   */
  public static final int OK = 0;

  /**
   * Message id sent when no response was obtained
   */
  public static final int KO = 1;

  /**
   * Wrong connection attempt
   */
  public static final int WRONG_CONN_ATTEMPT = 3;

  /**
   * Event handler for sending back the response
   */
  private Handler eventHandler;

  /**
   * The server url
   */
  private String updateServerUrl;

  /**
   * The terminal id
   */
  private String terminalId;

  /**
   * Constructor.
   *
   * @param eventHandler     The payment manager handler
   * @param updateServerUrl  The update server URL
   */
  public PrepareDownloadTask(Handler eventHandler, String updateServerUrl) {
    this.eventHandler = eventHandler;
    this.updateServerUrl = updateServerUrl;

  }

  /**
   * Runs on a worker thread because getTerminalInfo blocks on network calls and may sleep up to 2
   * s per failed attempt, three attempts at most.
   */
  @Override
  protected Integer doInBackground(Object... params) {
    Integer nbUpdates = null;
    DownloadServiceWrapper downloadServiceWrapper = new DownloadServiceWrapper(this.eventHandler, updateServerUrl);

  	// params[0] must be the terminal id as a String; a missing or non-String argument throws here.
  	this.terminalId = (String) params[0];

  	Log.v(TAG, LOG_PREFIX + "----------------------------- X --------------------------");

  	Log.d(TAG, LOG_PREFIX + "Processing getTerminalInfo : terminalId : " + this.terminalId);
  	nbUpdates = downloadServiceWrapper.getTerminalInfo(this.terminalId);
  	Log.v(TAG, LOG_PREFIX + "doInBackground():getTerminalInfo result : " + nbUpdates);

    return nbUpdates;
  }

  @Override
  protected void onPostExecute(Integer serverResponse) {
  	Log.d(TAG, LOG_PREFIX + "onPostExecute():server Response : " + serverResponse);

    // A null count means every attempt failed or the reply could not be parsed; it is reported as
    // KO, and a count of 0 still counts as OK.
    if (serverResponse != null)
      this.eventHandler.obtainMessage(OK, serverResponse).sendToTarget();
    else {
      // The message object is always null on this branch.
      this.eventHandler.obtainMessage(KO, serverResponse).sendToTarget();
    }
  }
}
