/*
 * Stand-in for the PowaPosServer back end (a JDK HttpServer on 127.0.0.1).
 */
package com.calbelia.android.stubs.posserver;

import static com.calbelia.android.stubs.pinpad.PinPad.concat;
import static com.calbelia.android.stubs.pinpad.PinPad.find;
import static com.calbelia.android.stubs.pinpad.PinPad.hex;
import static com.calbelia.android.stubs.pinpad.PinPad.tlv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the PowaPosServer back end (login, doTransaction, configurationTable,
 * transactionList, sendReceipt, addSignature): a JDK HttpServer on 127.0.0.1 answering the JSON
 * the SDK posts. It knows one user, authorises amounts up to a limit (issuer response code 8A
 * "00", else "51"), keeps the authorised transactions and lists them, and hands out its
 * configuration tables by number.
 */
public class PosServerBackEnd {

    private static final String PATH = "/FrontMobile/webresources/VTMobile/";
    private static final String[] OPERATIONS = {"READ_CARD", "SALE", "REFUND", "CANCELLATION"};

    private final HttpServer server;
    private final String userName;
    private final String password;
    private final long approvalLimit;
    private final List<JSONObject> transactions = new ArrayList<>();
    /** The terminal table (country and currency, GBP), then the card application it accepts. */
    private final List<byte[]> configurationTables = List.of(
            concat(tlv(0x9F1A, new byte[]{0x08, 0x26}), tlv(0x5F2A, new byte[]{0x08, 0x26})),
            concat(tlv(0x9F06, new byte[]{(byte) 0xA0, 0, 0, 0, 0x03, 0x10, 0x10}), tlv(0xDF2F, "VISA CREDIT".getBytes())));
    private String token;
    private int lastId;

    public PosServerBackEnd(String userName, String password, long approvalLimit) throws IOException {
        this.userName = userName;
        this.password = password;
        this.approvalLimit = approvalLimit;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The base URL to give PowaPosServer.setBaseUrl. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public List<byte[]> getConfigurationTables() {
        return configurationTables;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(PATH.length());
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = new JSONObject();
            String status = "100";
            if (endpoint.equals("login")) {
                if (userName.equals(request.optString("userName")) && password.equals(request.optString("password"))) {
                    token = UUID.randomUUID().toString();
                    data.put("token", token);
                } else {
                    status = "101";
                }
            } else if (token == null || !token.equals(exchange.getRequestHeaders().getFirst("TOKEN"))) {
                status = "102";
            } else if (endpoint.equals("doTransaction")) {
                transaction(request, data);
            } else if (endpoint.equals("configurationTable")) {
                status = configurationTable(find(unhex(request.getString("cardData")), 0xE0, 0xDF3E), data);
            } else if (endpoint.equals("transactionList")) {
                synchronized (transactions) {
                    data.put("transactionList", new JSONArray(transactions).toString());
                }
            } else if (!known(request.optString("id"))) { // sendReceipt, addSignature
                status = "103";
            }
            answer.put("status", status);
            answer.put("data", data);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** An online authorisation, or the completion advice that follows it (it carries DF1F). */
    private void transaction(JSONObject request, JSONObject data) throws JSONException {
        byte[] card = unhex(request.getString("cardData"));
        if (find(card, 0xE0, 0xDF1F).length > 0) {
            synchronized (transactions) {
                data.put("id", String.valueOf(lastId));
            }
            data.put("powaPinResponseData", hex(tlv(0xE0, tlv(0xDF43, new byte[]{0}))));
            return;
        }
        long amount = Long.parseLong(hex(find(card, 0xE0, 0x9F02)));
        boolean approved = amount <= approvalLimit;
        String id;
        synchronized (transactions) {
            id = String.valueOf(++lastId);
            if (approved) {
                JSONObject t = new JSONObject();
                t.put("id", id);
                t.put("operation", OPERATIONS[find(card, 0xE0, 0xDF18)[0]]);
                t.put("totalAmount", amount);
                t.put("transactionDate", hex(find(card, 0xE0, 0x9A)));
                t.put("pan", new String(find(card, 0xE0, 0xDF39)));
                t.put("cardScheme", new String(find(card, 0xE0, 0x50)));
                t.put("transactionType", "00");
                t.put("productDecription.", request.optString("productDescription"));
                t.put("geoLocation", request.optString("geoLocation"));
                t.put("refundableAmount", amount);
                t.put("refundTotalAmount", 0);
                transactions.add(t);
            }
        }
        data.put("id", id);
        data.put("powaPinResponseData", hex(tlv(0xE0, concat(tlv(0x8A, (approved ? "00" : "51").getBytes()),
                tlv(0x89, String.format("%06d", Integer.parseInt(id)).getBytes())))));
    }

    /** The table of the number the PIN pad asks for (DF3E), saying whether more follow (DF43). */
    private String configurationTable(byte[] number, JSONObject data) throws JSONException {
        int table = number.length == 1 ? number[0] & 0xFF : configurationTables.size();
        if (table >= configurationTables.size()) {
            return "104";
        }
        data.put("id", String.valueOf(table));
        data.put("powaPinResponseData", hex(tlv(0xE0, concat(tlv(0xDF43, new byte[]{(byte) (table + 1 < configurationTables.size() ? 1 : 0)}),
                tlv(0xE2, configurationTables.get(table))))));
        return "100";
    }

    private boolean known(String id) throws JSONException {
        synchronized (transactions) {
            for (JSONObject t : transactions) {
                if (t.getString("id").equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }
}
