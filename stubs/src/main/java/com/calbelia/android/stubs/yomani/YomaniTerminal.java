/*
 * Stand-in for a Yomani payment terminal on the network (a TCP server on 127.0.0.1).
 */
package com.calbelia.android.stubs.yomani;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a Yomani payment terminal on the network: a TCP server on 127.0.0.1 that reads one
 * request frame per connection (two base-100 length bytes, then pos 2, amount 8, indicator 1,
 * mode 1, type 1, currency 3, private data 10, "A01"+delay, "B01"+authorization, "..") and answers
 * it: first the reply's length bytes, then, a moment later, the reply (pos 2, status 1, amount 8,
 * mode 1, response field 55 unless the indicator is 0, currency 3, private data 10). Status '0'
 * is "operation performed", '7' "not performed" (when refusing). Mode '0' (any) is answered as '1'
 * (bank card).
 */
public class YomaniTerminal implements AutoCloseable {

    private final ServerSocket server;
    private volatile boolean refusing;
    private volatile String lastRequest;

    public YomaniTerminal() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "yomani-terminal");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Refuse the payments that follow (status '7'). */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /** The last request frame read, or null. */
    public String getLastRequest() {
        return lastRequest;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int length = in.readUnsignedByte() * 100 + in.readUnsignedByte();
                byte[] frame = new byte[length];
                in.readFully(frame);
                String request = new String(frame, StandardCharsets.US_ASCII);
                lastRequest = request;
                byte[] reply = answer(request).getBytes(StandardCharsets.US_ASCII);
                OutputStream out = socket.getOutputStream();
                out.write(new byte[] {(byte) (reply.length / 100), (byte) (reply.length % 100)});
                out.flush();
                Thread.sleep(100);
                out.write(reply);
                out.flush();
            } catch (IOException | InterruptedException | RuntimeException e) {
                // a closed server ends the loop; a bad frame only drops its connection
            }
        }
    }

    private String answer(String request) {
        String pos = request.substring(0, 2);
        String amount = request.substring(2, 10);
        char indicator = request.charAt(10);
        char mode = request.charAt(11) == '0' ? '1' : request.charAt(11);
        String currency = request.substring(13, 16);
        String privateData = request.substring(16, 26);
        if (!request.startsWith("A01", 26) || !request.startsWith("B01", 30) || !request.endsWith("..")) {
            throw new IllegalArgumentException("bad frame " + request);
        }
        StringBuilder reply = new StringBuilder(pos).append(refusing ? '7' : '0').append(amount).append(mode);
        if (indicator != '0') {
            reply.append(String.format("%-55s", "AUTH" + amount));
        }
        return reply.append(currency).append(privateData).toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
