/*
 * Callback contract a client implements to follow a PED session. It covers connection and
 * initialisation results, firmware and configuration update progress, prompts, and transaction
 * steps such as amount confirmation, application selection and card reading. It also covers online
 * host requests and the final result or error.
 */
package com.calbelia.android.powapin;

import com.calbelia.android.powapin.internal.PromptMessage;
import com.calbelia.android.powapin.internal.eft.PowaApplication;

import java.util.List;

public interface DeviceOperationCallbacks {

    void onPEDConnectionResult(ConnectionResult connectionResult);

    void onPEDInitialised(PEDInitResult initialisationResult);

    void onPEDFirmwareUpdatedStarted();

    void onPEDFirmwareUpdateProcess(int progress);

    void onPEDFirmwareUpdateFinished(PEDFinishResult commandCompletionResult);

    void onTransactionError(TransactionError transactionError);

    void onNoUpdate();

    void onUpdateStarted();

    void onPromptMessage(PromptMessage message);

    void onOnlineConfigRequest(byte[] octetStream, int timeout);

    void onUpdateFinished();

    void onTransactionStarted();

    void onAmountConfirmed(boolean confirmed);

    /**
     * Declared to throw OperationException, so an implementation may reject the application
     * selection request from inside this callback.
     */
    void onSelectApplication(boolean orderAllowed, List<PowaApplication> applications, int timeout) throws OperationException;

    void onApplicationSelected(PowaApplication applicationType);

    void onReadCard(String aid, String pinBlock, byte[] tlv);

    void onOnlineAuthorizationRequest(String aid, String pinBlock, byte[] hostMessage, int timeout);

    void onOnlineAdviceRequest(byte[] hostMessage, int timeout);

    void onVerifySignature(int transactionLogId);

    void onTransactionFinished(TransactionResult transactionResult);

}
