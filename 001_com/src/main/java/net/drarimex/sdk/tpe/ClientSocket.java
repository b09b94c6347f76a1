/*
 * Sends one length-prefixed text frame to a TCP host and reads one reply. sendDataWithString opens
 * the connection lazily through connectWithServer and writes the frame. receiveDataFromServer then
 * reads the reply from that same socket and closes it, so the two must be called in that order on
 * one instance. The socket field is set on the first connect attempt and never cleared, so any
 * later connect attempt on the same instance returns false.
 */
package net.drarimex.sdk.tpe;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Client socket packaged to manage Yomani TPE connexion.
 */
public class ClientSocket {

    /**
     * Size of the single buffer each reply is read into.
     */
    public static final int BUFFER_SIZE = 1024;
    private Socket socket = null;
    private String host = null;
    private int port;

    public ClientSocket(final String hostIp, final int portNumber) {
        this.host = hostIp;
        this.port = portNumber;
    }

    /**
     * Returns true only when a new socket connects within two seconds. A connect failure returns
     * false rather than throwing, and an already existing socket also yields false.
     */
    private boolean connectWithServer() throws IOException {
        if (socket == null) {
            SocketAddress sockaddr = new InetSocketAddress(host, port);
            socket = new Socket();
            // Connection with a 2 second timeout
            try {
                socket.connect(sockaddr, 2000);
                return true;
            } catch (IOException i) {
                return false;
            }
        } else {
            return false;
        }
    }

    private void disConnectWithServer() {
        if (socket != null) {
            if (socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Connect to the server and send data as a raw format.
     *
     * @param message
     *            : data to send
     * @return true if data was sent, else false.
     * @throws IOException
     */
    public boolean sendDataWithString(final String message) throws IOException {
        if (message != null) {
            if (connectWithServer()) {
                byte[] bytesMessage = message.getBytes();
                byte[] finalFrame = new byte[bytesMessage.length + 2];
                // The two-byte header holds the character count in base 100: a 123-character
                // message gives the bytes 1 and 23.
                finalFrame[0] = (byte) (message.length() / 100);
                finalFrame[1] = (byte) (message.length() % 100);
                for (int i = 2; i < bytesMessage.length + 2; i++) {
                    finalFrame[i] = bytesMessage[i - 2];
                }

                socket.getOutputStream().write(finalFrame);
                socket.getOutputStream().flush();
                return true;
            }
        }
        return false;
    }

    /**
     * Receive data from the server.
     *
     * @return data received as string, null if not.
     */
    public String receiveDataFromServer() {
        String message = null;
        try {
            int charsRead = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            socket.getInputStream().read(buffer);
            charsRead = socket.getInputStream().read(buffer);

            // A read of -1 signals end of stream and leaves message null; otherwise only the bytes
            // actually read are kept.
            if (charsRead != -1) {
                message = new String(buffer).substring(0, charsRead);
            }
            // The socket is closed after one reply, so each instance serves one exchange.
            disConnectWithServer();
        } catch (IOException io) {
            message = null;
        }
        return message;
    }
}
