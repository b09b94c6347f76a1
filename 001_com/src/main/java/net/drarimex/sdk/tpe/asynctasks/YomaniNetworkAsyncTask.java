/*
 * Sends a Yomani frame to a host and port over ClientSocket and returns the reply as the task
 * result. BaseAsyncTask then prints that reply and hands it to processResult.
 */
package net.drarimex.sdk.tpe.asynctasks;

import java.io.IOException;

import net.drarimex.sdk.tpe.ClientSocket;
import net.drarimex.sdk.tpe.PaymentAsyncTaskActions;

public class YomaniNetworkAsyncTask extends BaseAsyncTask {

    private String host;
    private int port;

    private String frame;
    private ClientSocket clientSocket;

    public YomaniNetworkAsyncTask(final String newFrame, final PaymentAsyncTaskActions asyncTaskListener, final String address, final int portNumber) {
        super(asyncTaskListener);
        this.frame = newFrame;
        this.host = address;
        this.port = portNumber;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A new ClientSocket is built for every execution, since each instance connects only once.
        clientSocket = new ClientSocket(host, port);
        System.out.println("Sent frame : " + frame);
    }

    @Override
    protected String doInBackground(final Object... arg0) {
        try {
            if (clientSocket.sendDataWithString(frame)) {
                return clientSocket.receiveDataFromServer();
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        // Null means the frame was not sent or an I/O error occurred.
        return null;
    }
}
