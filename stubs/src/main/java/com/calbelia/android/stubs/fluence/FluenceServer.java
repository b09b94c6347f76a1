/*
 * Stand-in for the Fluence shop, update and pos services (a JDK HttpServer on 127.0.0.1).
 */
package com.calbelia.android.stubs.fluence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calbelia.android.stubs.xengo.XengoPos;

import static com.calbelia.android.stubs.pinpad.PinPad.hex;

/**
 * Stand-in for the Fluence servers, as one HTTP server on 127.0.0.1 taking JSON POSTs:
 * <ul>
 * <li>shop service /shop/: process and annulation open a transaction for the terminal (the reply is
 * its id, with a session cookie), getTransaction and getTransactionList report them;</li>
 * <li>pos service /pos/: getCommand hands the terminal whose request carries that cookie the
 * commands of its transaction, in hex, for the POS ("411": start, then "471": complete, the
 * last with status "1"), else the idle "[ACK]"; setCommand takes the POS replies, which move the
 * transaction on (0 started, 1 running, 2 accepted, 3 refused); getDownload hands out a pending
 * software in framed blocks ("D0" + size + id, then "D1" + 16 bytes in hex each) and
 * setResultDownload takes the POS replies;</li>
 * <li>update service /update/: getTerminalInfo counts the terminal's pending software,
 * downloadFile describes it and downloadStatus tells how its download went (4000 waiting, 4001
 * running, 4003 done, 4004 failed).</li>
 * </ul>
 * Unknown requests get 404.
 */
public class FluenceServer implements AutoCloseable {

    private static final int BLOCK_SIZE = 16;

    private final HttpServer server;
    private final Map<String, byte[]> updates = new HashMap<>();
    private final Map<String, Download> downloads = new HashMap<>();
    private final List<Transaction> transactions = new ArrayList<>();

    public FluenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Adds a software update waiting for the terminal. */
    public synchronized void addUpdate(String terminalId, byte[] software) {
        updates.put(terminalId, software);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        int code = 200;
        String reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), new JSONObject(body), cookie, exchange);
        } catch (Exception e) {
            reply = null;
        }
        if (reply == null) {
            code = 404;
            reply = "";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String path, JSONObject request, String cookie, HttpExchange exchange)
            throws Exception {
        String terminalId = request.optString("terminalId",
                request.has("terminal") ? request.getJSONObject("terminal").getString("terminalId") : null);
        switch (path) {
            case "/shop/process":
            case "/shop/annulation": {
                Transaction transaction = new Transaction(terminalId, request, path.endsWith("annulation"));
                transactions.add(transaction);
                exchange.getResponseHeaders().add("Set-Cookie", transaction.session);
                return transaction.id;
            }
            case "/shop/getTransaction":
                for (Transaction transaction : transactions) {
                    if (transaction.id.equals(request.getString("transactionId"))) {
                        return new JSONObject().put("transaction", transaction.toJson()).toString();
                    }
                }
                return null;
            case "/shop/getTransactionList": {
                JSONArray list = new JSONArray();
                int max = request.getInt("max");
                for (int i = transactions.size() - 1; i >= 0 && list.length() < max; i--) {
                    if (transactions.get(i).terminalId.equals(terminalId)) {
                        list.put(transactions.get(i).toJson());
                    }
                }
                return new JSONObject().put("transaction", list).toString();
            }
            case "/pos/getCommand":
                for (Transaction transaction : transactions) {
                    if (transaction.session.equals(cookie) && !transaction.commands.isEmpty()) {
                        String command = transaction.commands.poll();
                        return new JSONObject().put("commandLine", hex(command.getBytes(StandardCharsets.US_ASCII)))
                                .put("status", transaction.commands.isEmpty() ? "1" : "0").toString();
                    }
                }
                return new JSONObject().put("commandLine", "[ACK]").put("status", "0").toString();
            case "/pos/setCommand":
                for (Transaction transaction : transactions) {
                    if (transaction.session.equals(cookie)) {
                        transaction.onPosReply(posReply(request.getString("commandLine")));
                    }
                }
                return "";
            case "/update/getTerminalInfo":
                return new JSONObject().put("terminal2",
                        new JSONObject().put("nbUpdates", String.valueOf(updates.containsKey(terminalId) ? 1 : 0)))
                        .toString();
            case "/update/downloadFile": {
                byte[] software = updates.get(terminalId);
                if (software == null) {
                    return null;
                }
                Download download = new Download("DL" + (downloads.size() + 1), software);
                downloads.put(terminalId, download);
                return new JSONObject().put("download", new JSONObject().put("fileSize", String.valueOf(software.length))
                        .put("nbBlocks", String.valueOf(download.dataBlocks())).put("uid", download.id)).toString();
            }
            case "/update/downloadStatus":
                for (Download download : downloads.values()) {
                    if (download.id.equals(request.getString("downloadId"))) {
                        return new JSONObject().put("statusCommunication",
                                new JSONObject().put("mainStatus", String.valueOf(download.status))).toString();
                    }
                }
                return null;
            case "/pos/getDownload": {
                Download download = downloads.get(terminalId);
                download.status = 4001;
                return new JSONObject().put("reponse", hex(download.frame(request.getInt("numBlock")))).toString();
            }
            case "/pos/setResultDownload": {
                Download download = downloads.get(terminalId);
                String reply = request.getString("commandLine");
                if (reply.equals("99")) {
                    download.status = 4004;
                } else if (request.getInt("numBlock") == download.dataBlocks() && posReply(reply).endsWith("0")) {
                    download.status = 4003;
                    updates.remove(terminalId);
                }
                return "";
            }
            default:
                return null;
        }
    }

    /** The message of a POS reply given in hex: ACK, STX, message, ETX, LRC. */
    private static String posReply(String hexReply) {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i + 1 < hexReply.length(); i += 2) {
            int b = Integer.parseInt(hexReply.substring(i, i + 2), 16);
            if (b == 0x03) {
                break;
            } else if (b >= 0x20) {
                message.append((char) b);
            }
        }
        return message.toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static class Transaction {
        final String id;
        final String session;
        final String terminalId;
        final String merchantRef;
        final String creationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        final long amount;
        final ArrayDeque<String> commands = new ArrayDeque<>();
        int mainStatus;
        String detailStatus = "";

        Transaction(String terminalId, JSONObject request, boolean refund) throws Exception {
            this.terminalId = terminalId;
            id = "TX" + System.nanoTime();
            session = "FLUENCE_SESSION=" + id;
            merchantRef = request.optString("merchantRef", "");
            amount = Math.round(Double.parseDouble(request.getString("amount").replace(',', '.')) * 100);
            commands.add("411" + (refund ? "C" : "D") + String.format("%012d", amount) + request.optString("currency"));
            commands.add("471" + String.format("%012d", amount));
        }

        void onPosReply(String message) {
            detailStatus = message;
            if (message.startsWith("41")) {
                mainStatus = 1;
            } else if (message.startsWith("47")) {
                mainStatus = message.endsWith("0") ? 2 : 3;
            }
        }

        JSONObject toJson() throws Exception {
            return new JSONObject().put("id", id).put("creationDate", creationDate).put("amount", String.valueOf(amount))
                    .put("mainStatus", String.valueOf(mainStatus)).put("detailStatus", detailStatus)
                    .put("merchantRef", merchantRef);
        }
    }

    private static class Download {
        final String id;
        final byte[] software;
        int status = 4000;

        Download(String id, byte[] software) {
            this.id = id;
            this.software = software;
        }

        int dataBlocks() {
            return (software.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        }

        /** Block 0 announces the software, blocks 1 to dataBlocks() carry it; each framed for the POS. */
        byte[] frame(int block) {
            String message;
            if (block == 0) {
                message = "D0" + String.format("%08d", software.length) + id;
            } else {
                int from = (block - 1) * BLOCK_SIZE;
                byte[] data = new byte[Math.min(BLOCK_SIZE, software.length - from)];
                System.arraycopy(software, from, data, 0, data.length);
                message = "D1" + hex(data);
            }
            return XengoPos.frame(message);
        }
    }
}
