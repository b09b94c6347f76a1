/*
 * Stand-in for the PowaPOS firmware site, which can't be had here: a JDK HttpServer on 127.0.0.1
 * serving info.json (the firmware history and the latest version) and the firmware images, as
 * PowaTSeries reads them.
 */
package com.calbelia.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** info.json: {"history": [version...], "latestVersion": version}, each {version, versionInfo, url, update_file}. */
public class FirmwareSite {

    private final HttpServer server;
    private final Map<String, JSONObject> versions = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    public FirmwareSite() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The site's URL, which the SDK is given (it reads getUrl() + "info.json"). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Publishes a firmware image; the last one published is the latest version. */
    public synchronized void publish(String version, String versionInfo, byte[] image) throws JSONException {
        String file = "firmware-" + version + ".bin";
        versions.put(version, new JSONObject().put("version", version).put("versionInfo", versionInfo)
                .put("url", getUrl()).put("update_file", file));
        files.put(file, image);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        synchronized (this) {
            body = files.get(path);
            if (path.equals("info.json")) {
                JSONObject info = new JSONObject();
                try {
                    JSONObject latest = null;
                    for (JSONObject version : versions.values()) latest = version;
                    info.put("history", new JSONArray(versions.values())).put("latestVersion", latest);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                body = info.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
