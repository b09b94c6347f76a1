package net.drarimex.sdk.tpe.timertasks;

import android.os.Handler;

import java.util.HashMap;
import java.util.TimerTask;

import net.drarimex.sdk.tpe.wrappers.ShopServiceWrapper;

/**
 * The task to run when the GetTransaction timer expires.
 */
public class GetTransactionTask extends TimerTask {

    private Handler handler;
    private String transactionRef;
    private String serverUrl;

    /**
     * Constructor.
     *
     * @param handler     The handler used to send event to the current activity
     * @param transaction The transaction's unique identifier from the transaction Router
     * @param serverURL   the shop server's URL
     */
    public GetTransactionTask(Handler handler, String transaction, String serverURL) {
        this.handler = handler;
        this.transactionRef = transaction;
        this.serverUrl = serverURL;
    }

    /**
     * Method called by the timer after the specified delay.
     * The terminal sends a 'getTransactionData' request to the shop server
     */
    @Override
    public void run() {
        // Runs on the timer's thread, so the blocking request happens off the UI thread; the
        // result reaches the activity only through the handler.
        ShopServiceWrapper shopService = new ShopServiceWrapper(this.handler, serverUrl);
        // Whatever getTransactionData returns, including null, is forwarded unchanged as the
        // message object with what 0.
        HashMap<String, String> transaction = shopService.getTransactionData(transactionRef);
        // Pass the response back to the activity
        this.handler.obtainMessage(0, transaction).sendToTarget();
    }
}
