/*
 * Sends PIN pad and payment requests to a back end as JSON POSTs through AsyncHttpClient, and
 * turns each answer into a call on the shared PowaServerCallbackIntMgr instance. Login stores the
 * returned token through setToken. Every later request carries that token in a TOKEN header, so
 * login has to succeed first. Binary PIN pad data goes out as a hex string and comes back
 * hex-decoded. Results arrive asynchronously in the handler callbacks, and an answer counts as
 * success only when its status string is exactly "100".
 */
package com.calbelia.android.sdk.powapin.drivers.server.powapos;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaTransaction;
import com.calbelia.android.sdk.powapin.core.server.PowaBaseServer;
import com.calbelia.android.sdk.powapin.core.server.PowaServer;
import com.calbelia.android.sdk.powapin.core.server.PowaServerCallback;
import com.calbelia.android.sdk.powapin.core.server.PowaServerCallbackIntMgr;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request method builds its own client and JSON body. The activity context, the token and
 * setAdditionalDataToJSON are inherited from PowaBaseServer.
 */
public class PowaPosServer extends PowaBaseServer implements PowaServer {

    private static final String BASE_URL = "https://203.0.113.40:4080/FrontMobile/webresources/VTMobile/";

    /**
     * Holds only the client of the most recent request, because every request method assigns a new
     * instance here before posting.
     */
    AsyncHttpClient client;

    private String baseUrl = BASE_URL;


    /**
     * The context and callback are handed to the base class, while the methods below report their
     * results through the PowaServerCallbackIntMgr singleton.
     */
    public PowaPosServer(Context activity, PowaServerCallback callback) {
        super(activity, callback);
    }

    /**
     * Sets the back end's base URL (ending in '/'); by default it is BASE_URL.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Joins the two parts by plain concatenation: a base ending in "/VTMobile/" plus "login" gives
     * ".../VTMobile/login", but a base without the trailing slash would give ".../VTMobilelogin".
     */
    private String getAbsoluteUrl(String relativeUrl) {
        return baseUrl + relativeUrl;
    }


    @Override
    public void doServerUserLogin(String userName, String password, String deviceID){
        client = new AsyncHttpClient();
        try {
            // The login body holds only the user name and password, with no
            // setAdditionalDataToJSON and no TOKEN header, because the token comes from this
            // call's answer.
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("userName", userName);
            jsonParams.put("password", password);
            ByteArrayEntity entity = new ByteArrayEntity(jsonParams.toString().getBytes());
            client.post(activity, getAbsoluteUrl("login"), entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        String status = response.getString("status");
                        if(status.equals("100")){
                            // The token is stored before the success callback fires, so a request
                            // started from inside that callback already sends it. If data or token
                            // is absent, the JSONException goes to the catch below.
                            setToken(response.getJSONObject("data").getString("token"));
                            PowaServerCallbackIntMgr.getInstance().onServerUserLoginResult(PowaPINEnums.LoginServerResult.SUCCESSFUL);
                        } else {
                            // Any status other than "100" maps to INVALID_LOGIN.
                            PowaServerCallbackIntMgr.getInstance().onServerUserLoginResult(PowaPINEnums.LoginServerResult.INVALID_LOGIN);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String resposeString, Throwable throwable) {
                    // Errors that reach this handler are reported as
                    // HOST_CONNECTION_NOT_AVAILABLE.
                    PowaServerCallbackIntMgr.getInstance().onServerUserLoginResult(PowaPINEnums.LoginServerResult.HOST_CONNECTION_NOT_AVAILABLE);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void doServerSendReceipt(final String transactionID, String method, String destination){
        client = new AsyncHttpClient();
        try {
            JSONObject jsonParams = new JSONObject();
            // The base-class fields are added first, so the id, method and destination put next
            // replace any keys with the same names, since JSONObject.put overwrites.
            setAdditionalDataToJSON(jsonParams);
            jsonParams.put("id", transactionID);
            jsonParams.put("method", method);
            jsonParams.put("destination", destination);
            ByteArrayEntity entity = new ByteArrayEntity(jsonParams.toString().getBytes());
            Header headers[] = new Header[1];
            // Sends the token saved by a successful doServerUserLogin.
            headers[0] = new BasicHeader("TOKEN", token);
            client.post(activity, getAbsoluteUrl("sendReceipt"), headers, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] responseHeaders, JSONObject response) {
                    try {
                        String status = response.getString("status");
                        // A status other than "100" and a parse exception both end as
                        // MESSAGE_FORMAT with an empty message.
                        if(status.equals("100")){
                            PowaServerCallbackIntMgr.getInstance().onServerSendReceiptResult(PowaPINEnums.ServerResult.SUCCESSFUL);
                        }else{
                            PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.MESSAGE_FORMAT, "");
                        }
                    } catch (Exception e) {
                        PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.MESSAGE_FORMAT, "");
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String resposeString, Throwable throwable) {
                    // The response text is forwarded as the error detail.
                    PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.HOST_CONNECTION_NOT_AVAILABLE, resposeString);
                }
            });

        } catch (JSONException e) {
        }
    }

    @Override
    public void doServerTransactionRequest(byte[] data, int waitTime, PowaPINEnums.Operation transactionType, PowaPINEnums.PayloadType type) {
        // Transaction and configuration requests share doServerDataRequest and differ only in the
        // endpoint path.
        doServerDataRequest("doTransaction", data);
    }

    /**
     * Posts the PIN pad's data to the back end's path; on status "100" the answer's data goes to
     * onServerResponse.
     */
    private void doServerDataRequest(String path, byte[] data) {
        client = new AsyncHttpClient();
        try {
            JSONObject jsonParams = new JSONObject();
            setAdditionalDataToJSON(jsonParams);
            // The PIN pad bytes are hex-encoded for the JSON body: for example, bytes {0x1A, 0xFF}
            // become "1aff" under the cardData key.
            String cardData = String.valueOf(Hex.encodeHex(data));
            jsonParams.put("cardData", cardData);
            ByteArrayEntity entity = new ByteArrayEntity(jsonParams.toString().getBytes());
            Header headers[] = new Header[1];
            headers[0] = new BasicHeader("TOKEN", token);
            client.post(activity, getAbsoluteUrl(path), headers, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        String status = response.getString("status");
                        if(status.equals("100")){
                            // Both id and powaPinResponseData are read from the data object. A
                            // missing key, or bad hex such as the odd-length "abc", throws and is
                            // reported as MESSAGE_FORMAT by the catch below.
                            String id = response.getJSONObject("data").getString("id");
                            String data = response.getJSONObject("data").getString("powaPinResponseData");
                            // Decoding reverses the request's encoding, so "1aff" becomes {0x1A,
                            // 0xFF} before it reaches onServerResponse, and the third argument is
                            // always an empty string.
                            PowaServerCallbackIntMgr.getInstance().onServerResponse(Hex.decodeHex(data.toCharArray()), id, "");
                        }else{
                            PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.MESSAGE_FORMAT, "");
                        }
                    } catch (Exception e) {
                        PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.MESSAGE_FORMAT, "");
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String resposeString, Throwable throwable) {
                    // A transport failure is reported as HOST_CONNECTION_NOT_AVAILABLE with the
                    // response text, the same way as in the other requests.
                    PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.HOST_CONNECTION_NOT_AVAILABLE, resposeString);
                }

            });

        } catch (JSONException e) {
        }

    }

    @Override
    public void doServerSetSignature(final String transactionID, String signature){
        client = new AsyncHttpClient();
        try {
            JSONObject jsonParams = new JSONObject();
            setAdditionalDataToJSON(jsonParams);
            // The transaction id ties the signature to a transaction, and the signature string is
            // sent exactly as given.
            jsonParams.put("id", transactionID);
            jsonParams.put("signature", signature);
            ByteArrayEntity entity = new ByteArrayEntity(jsonParams.toString().getBytes());
            Header headers[] = new Header[1];
            headers[0] = new BasicHeader("TOKEN", token);
            client.post(activity, getAbsoluteUrl("addSignature"), headers, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] responseHeaders, JSONObject response) {
                    try {
                        String status = response.getString("status");
                        if(status.equals("100")){
                            // Only status "100" reports SUCCESSFUL here; every other outcome goes
                            // through onServerError.
                            PowaServerCallbackIntMgr.getInstance().onServerSetSignatureResult(PowaPINEnums.ServerResult.SUCCESSFUL);
                        }else{
                            PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.MESSAGE_FORMAT, "");
                        }
                    } catch (Exception e) {
                        PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.MESSAGE_FORMAT, "");
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String resposeString, Throwable throwable) {
                    PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.HOST_CONNECTION_NOT_AVAILABLE, resposeString);
                }
            });

        } catch (JSONException e) {
        }
    }




    @Override
    public void doServerConfigurationRequest(byte[] data, int waitTime){
        // Configuration data is posted to the "configurationTable" path, and its answer comes back
        // through onServerResponse just like a transaction.
        doServerDataRequest("configurationTable", data);
    }

    @Override
    public void doServerGetTransactionList(String from, String to, byte[] data){
        client = new AsyncHttpClient();
        try {
            JSONObject jsonParams = new JSONObject();
            setAdditionalDataToJSON(jsonParams);
            // The from and to strings are passed unchanged, while the extra bytes are hex-encoded
            // under the "data" key.
            jsonParams.put("from", from);
            jsonParams.put("to", to);
            String hexData = String.valueOf(Hex.encodeHex(data));
            jsonParams.put("data", hexData);
            ByteArrayEntity entity = new ByteArrayEntity(jsonParams.toString().getBytes());
            Header headers[] = new Header[1];
            headers[0] = new BasicHeader("TOKEN", token);
            client.post(activity, getAbsoluteUrl("transactionList"), headers, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        String status = response.getString("status");
                        if(status.equals("100")){
                            List<PowaTransaction> transactions = new LinkedList<>();
                            // The transactionList value is a JSON string nested inside data, so it
                            // is parsed a second time into a JSONArray.
                            String transactionList = response.getJSONObject("data").getString("transactionList");
                            JSONArray transactionArray = new JSONArray(transactionList);
                            // Every entry must contain all the keys read below. One missing key or
                            // one non-numeric amount throws, and then the whole list is reported
                            // as MESSAGE_FORMAT and no transactions are delivered.
                            for(int i =0; i<transactionArray.length(); i++){
                                JSONObject transaction = transactionArray.getJSONObject(i);
                                // The constructor arguments are positional, so their order must
                                // match the PowaTransaction constructor. The three amounts are
                                // read with getInt, which also accepts numeric strings.
                                PowaTransaction t = new PowaTransaction(transaction.getString("id"), transaction.getString("operation"), transaction.getInt("totalAmount"), transaction.getString("transactionDate"), transaction.getString("transactionDate"), transaction.getString("pan"), transaction.getString("cardScheme"), transaction.getString("transactionType"), transaction.getString("productDecription."), transaction.getString("geoLocation"), transaction.getString("geoLocation"), transaction.getInt("refundableAmount"), transaction.getInt("refundTotalAmount"));
                                transactions.add(t);
                            }
                            // An empty array still reports SUCCESSFUL, with an empty list.
                            PowaServerCallbackIntMgr.getInstance().onServerGetTransactionListResult(PowaPINEnums.ServerResult.SUCCESSFUL, transactions);
                        }else{
                            PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.MESSAGE_FORMAT, "");
                        }
                    } catch (Exception e) {
                        PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.MESSAGE_FORMAT, "");
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String resposeString, Throwable throwable) {
                    // Connection failures are reported with the response text, as in the other
                    // requests.
                    PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.HOST_CONNECTION_NOT_AVAILABLE,  resposeString);
                }
            });

        } catch (JSONException e) {
        }

    }
}
