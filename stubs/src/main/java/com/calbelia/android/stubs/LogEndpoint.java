/*
 * Stand-in for the remote log endpoint that PowaLog posts to once setupServer names it: a JDK
 * HttpServer on 127.0.0.1 keeping the "log" field of each JSON body posted.
 */
package com.calbelia.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEndpoint {

    private final HttpServer server;
    private final List<String> logs = new ArrayList<>();

    public LogEndpoint() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/log", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
    }

    /** The log lines received, in order. */
    public synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers first, then keeps the line: once it is kept, the poster is done with the exchange. */
    private void handle(HttpExchange exchange) throws IOException {
        String log = null;
        try {
            log = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("log");
        } catch (JSONException e) {
            // not a log line
        }
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(log == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        if (log != null) {
            synchronized (this) {
                logs.add(log);
            }
        }
    }
}
