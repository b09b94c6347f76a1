/*
 * Implements PowaServer without any network. Each request is answered within the call by passing a
 * fixed result to the PowaServerCallbackIntMgr singleton. Login, receipt, signature and
 * additional-data requests report success, and transaction history is a generated list.
 * Transaction and configuration requests return payloads from PowaSimulationData, with
 * configuration replies served in turn by the configPos counter, which the constructor starts at 0
 * while also resetting the shared list.
 */
package com.calbelia.android.sdk.powapin.drivers.server.simulation;

import android.content.Context;
import android.util.Log;

import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaTransaction;
import com.calbelia.android.sdk.powapin.core.server.PowaServer;
import com.calbelia.android.sdk.powapin.core.server.PowaServerCallback;
import com.calbelia.android.sdk.powapin.core.server.PowaServerCallbackIntMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PowaSimulationServer implements PowaServer {

    private static final String TAG = "PowaSimulationServer";
    /**
     * Only returned by getCallback, because results are delivered through PowaServerCallbackIntMgr
     * instead.
     */
    PowaServerCallback callback;
    int transactionRequestPos;
    /**
     * Index of the next configuration entry to serve. It stays between 0 and size minus 1 because
     * each request advances it modulo the list size.
     */
    int configPos;
    /**
     * A fixed identifier sent with every transaction and configuration response.
     */
    String transactionId;
    Context activity;

    public PowaSimulationServer(Context activity, PowaServerCallback callback){
        this.activity = activity;
        this.callback = callback;
        transactionRequestPos = 0;
        configPos = 0;
        transactionId = "12345";
        // Clears the static list so that this server's cycle starts at entry 0 of a newly decoded
        // set.
        PowaSimulationData.resetConfigData();

    }

    @Override
    public PowaServerCallback getCallback(){
       return callback;
    }


    @Override
    public void doServerUserLogin(String userName, String password, String deviceID){
        // The arguments are never read, so any credentials yield SUCCESSFUL.
        PowaPINEnums.LoginServerResult result = PowaPINEnums.LoginServerResult.SUCCESSFUL;
        PowaServerCallbackIntMgr.getInstance().onServerUserLoginResult(result);
    }

    @Override
    public void doServerSendReceipt(String transactionID, String method, String destination){
        PowaPINEnums.ServerResult result = PowaPINEnums.ServerResult.SUCCESSFUL;
        PowaServerCallbackIntMgr.getInstance().onServerSendReceiptResult(result);
    }

    /**
     * Only online authorisation and completion advice payloads get a reply. For any other type the
     * method returns without a callback. The data, waitTime and operation arguments are not read.
     */
    @Override
    public void doServerTransactionRequest(byte[] data, int waitTime, PowaPINEnums.Operation operation, PowaPINEnums.PayloadType type) {
        if (type.equals(PowaPINEnums.PayloadType.ONLINE_AUTHORISATION)) {
            PowaServerCallbackIntMgr.getInstance().onServerResponse(
                    PowaSimulationData.onlineAuthorizationServerResponse(), transactionId,
                    "");
            return;
        }
        else if (type.equals(PowaPINEnums.PayloadType.COMPLETITION_ADVICE)){
            PowaServerCallbackIntMgr.getInstance().onServerResponse(
                    PowaSimulationData.completionAdviceServerResponse(), transactionId,
                    "");
            return;
        }
    }

    @Override
    public void doServerSetSignature(String transactionID, String signature){
        PowaPINEnums.ServerResult result = PowaPINEnums.ServerResult.SUCCESSFUL;
        PowaServerCallbackIntMgr.getInstance().onServerSetSignatureResult(result);
    }
    @Override
    public void doServerConfigurationRequest(byte[] data, int waitTime){
        // Hands out the canned configuration messages one by one, cycling back to the start
        byte[] configMessage = PowaSimulationData.configResponse(configPos);
        // configResponse has already thrown if the list is empty, so length is at least 1 here and
        // the modulo below cannot divide by zero.
        int length = PowaSimulationData.getConfigData().size();

        // Example with eleven entries: configPos 9 becomes 10, and 10 becomes (10 + 1) % 11 = 0,
        // so the twelfth request receives entry 0 again.
        configPos = (configPos + 1) % length;

        Log.d(TAG, String.valueOf(configPos - 1) + " - " + String.valueOf(configMessage));
        PowaServerCallbackIntMgr.getInstance().onServerResponse(configMessage, transactionId, "");
    }

    @Override
    public void doServerGetTransactionList(String from, String to, byte[] data){
        PowaPINEnums.ServerResult result = PowaPINEnums.ServerResult.SUCCESSFUL;
        // The from, to and data arguments are ignored, so the reply always carries ten generated
        // transactions.
        List<PowaTransaction> transactions = getTransactionList(10);

        PowaServerCallbackIntMgr.getInstance().onServerGetTransactionListResult(result, transactions);
    }

    @Override
    public void doServerSetAdditionalData(String transactionID, String productImage, String latitude,
                                    String longitude, String productDescription, long transactionUTC, Map<String, Object> customData){
        PowaPINEnums.ServerResult result = PowaPINEnums.ServerResult.SUCCESSFUL;

        PowaServerCallbackIntMgr.getInstance().onServerSetAdditionalDataResult(result);
    }

    /**
     * Builds count placeholder transactions that differ only in their id, which runs from "1" to
     * count. A count of 0 gives an empty list.
     */
    private List<PowaTransaction> getTransactionList(int count) {
        List<PowaTransaction> trasnsactionList = new ArrayList<PowaTransaction>();

        for(int i = 0; i < count; i++) {
            PowaTransaction trans = new PowaTransaction(String.valueOf(i + 1), PowaPINEnums.Operation.SALE.toString(), 100, "Date", "Time", "Masked Pan",
                    "Card scheme", "00", "Product decription.", "latitude", "longitude", 10, 50);
            trasnsactionList.add(trans);
        }


        return trasnsactionList;
    }

}
