/*
 * Drives a USB-attached MCU base that also serves as printer and cash drawer, tracking connection
 * and protocol phase in two state fields. connect() binds the socket; onBound starts a chain of
 * firmware version, hardware version and serial number requests, where each reply in
 * messageReceiver sends the next, and the chain ends in bound(), which marks the device connected.
 * Public commands must pass verifyAll() first; printing and the cash drawer are handed to helper
 * objects, while other commands build a request held in currentMessage. onReceive checks each
 * incoming frame's header and routes it by device type to the printer, the cash drawer, the USB
 * callbacks, the rotation-sensor callback or currentMessage. Firmware and bootloader updates run
 * as start, data and end messages, each step started by the previous reply. Connection and message
 * errors reset state, and some of them disconnect and reconnect after a short delay on a new
 * thread.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.common.communication.PowaAckMsg;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.powapos.common.communication.usbsocket.PowaUsbSocket;
import com.calbelia.android.powapos.peripherals.platform.base.PowaCashDrawer;
import com.calbelia.android.powapos.peripherals.platform.base.PowaMCU;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallbackIntMgr;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPrinter;
import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaDeviceInfo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class PowaTSeries implements PowaMCU, PowaPrinter, PowaCashDrawer {
    private static String TAG = "PowaTSeries";
    /**
     * Context passed to the USB socket and used for the Toast shown when construction fails.
     */
    Context activity;
    PowaDeviceConn connection;
    /**
     * Moves from disconnected to connecting in connect() and to connected in bound(); reset(),
     * disconnect() and onUnbound() set it back to disconnected.
     */
    public enum CONNECTION_STATE {
        disconnected,
        connecting,
        connected
    }
    /**
     * Protocol phase: verifyAll() rejects commands in restarting and the three updating states,
     * and onReceive drops the state back to idle after each frame otherwise.
     */
    enum STATE{
        idle,
        loading_info,
        sending,

        updating_start,
        updating_send,
        updating_end,

        restarting
    }

    CONNECTION_STATE connectionState;
    /**
     * Set by the update methods; while true, onBound restarts the update instead of loading device
     * info, and onReceive leaves currentState alone.
     */
    boolean isUpdating;
    STATE currentState;

    /**
     * The single outstanding request: most non-event frames are forwarded to it, getUpdatePercent
     * reads it, and each new request replaces it.
     */
    PowaMsg currentMessage;
    /**
     * Decides which completion callback the end step reports, and is copied onto the data message
     * before it is sent.
     */
    boolean isUpdatingBoot;

    /**
     * Image passed to updateFirmware or updateBootloader, kept so the later data step can send it.
     */
    byte[] updateData;

    TSeriesPrinter printer;
    TSeriesCashDrawer cashDrawer;
    /**
     * Most recent write message for each port, replaced on every writeUSBData call to that port.
     */
    TSeriesUSBCOMWriteDataMsg messageUSB1;
    TSeriesUSBCOMWriteDataMsg messageUSB2;

    /**
     * Stay empty strings until the info chain fills them from the device replies.
     */
    String firmwareVersion = "";
    String hardwareVersion = "";

    String serialNumber = "";

    @Override
    public List<PowaDeviceInfo> getInformation(){
        List<PowaDeviceInfo> infos = new LinkedList<PowaDeviceInfo>();
        PowaDeviceInfo info = new PowaDeviceInfo(PowaPOSEnums.DeviceInfoType.MCU, serialNumber, hardwareVersion, firmwareVersion);
        infos.add(info);
        return infos;
    }



    /**
     * The receiver and messageReceiver field initializers run before this body, so they are
     * non-null when passed here; any exception is shown as a short Toast instead of being thrown,
     * leaving later fields at their Java defaults.
     */
    public PowaTSeries(Context activity) {
        this.activity = activity;

        try {
            connection = new PowaUsbSocket(activity, receiver);
            isUpdating = false;
            isUpdatingBoot = false;
            currentState = STATE.idle;
            connectionState = CONNECTION_STATE.disconnected;

            printer = new TSeriesPrinter(connection, messageReceiver);
            cashDrawer = new TSeriesCashDrawer(connection, messageReceiver);
        } catch (Exception ex) {
            Toast.makeText(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean isConnected(){
        return connectionState == CONNECTION_STATE.connected;
    }

    @Override
    public void connect(){
        // Binds only from disconnected, so calls made while connecting or connected, such as a
        // second delayed reconnect, do nothing.
        if(connectionState.equals(CONNECTION_STATE.disconnected)) {
            connectionState = CONNECTION_STATE.connecting;
            connection.bind();
        }
    }

    @Override
    public void disconnect(){
        // reset() also sets disconnected, idles currentState and resets the outstanding message;
        // unbind is guarded because the constructor may have failed before connection was set.
        connectionState = CONNECTION_STATE.disconnected;
        reset();
        if(this.connection != null) {
            this.connection.unbind();
        }
    }

    @Override
    public void resetAIO(){
        // Once the device acknowledges the reset, messageReceiver sets restarting, and verifyAll()
        // then rejects every command until reset() returns the state to idle.
        if (!verifyAll()) return;

        try {
            // Marks sending; onReceive returns currentState to idle after the next processed
            // frame.
            startSending();
            currentMessage = new TSeriesRequestResetMsg(connection, messageReceiver);
            // Attaches the shared event handler, so a failure of this message reaches
            // event.onError.
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void requestSystemConfiguration(){
        if (!verifyAll()) return;

        try {
            startSending();
            currentMessage = new TSeriesRequestSystemConfigurationMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void writeUSBData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data){
        if (!verifyAll()) return;

        try {
            startSending();

            TSeriesUSBCOMWriteDataMsg message = new TSeriesUSBCOMWriteDataMsg(connection, port, data);
            if(port.equals(PowaPOSEnums.PowaUSBCOMPort.USBCOM_1)){
                messageUSB1 = message;
            }
            else if(port.equals(PowaPOSEnums.PowaUSBCOMPort.USBCOM_2)){
                messageUSB2 = message;
            }
            message.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void openCashDrawer(){
        if (!verifyAll()) return;

        try {
            cashDrawer.openCashDrawer();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void requestCashDrawerStatus(){
        if (!verifyAll()) return;

        try {
            cashDrawer.requestCashDrawerStatus();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void requestRotationSensorStatus(){
        if (!verifyAll()) return;

        try {
            startSending();
            currentMessage = new TSeriesRequestRotationSensorStatusMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void printText(String text){
        if (!verifyAll()) return;

        try {
            printer.printText(text);
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void printImage(Bitmap image){
        if (!verifyAll()) return;

        try {
            printer.printImage(image);
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }



    @Override
    public boolean isFirmwareDownloadNeeded() {
        List<PowaDeviceInfo> infos = getInformation();
        for(PowaDeviceInfo info : infos){
            if(info.deviceType.equals(PowaPOSEnums.DeviceInfoType.MCU)){
                return info.firmwareVersion == null ? false : info.firmwareVersion.startsWith("8");
            }
        }
        return false;
    }

    @Override
    public void updateFirmware(byte[] data){
        if (!verifyAll()) return;

        try {
            isUpdating = true;
            updateData = data;
            isUpdatingBoot = false;
            sendStartData();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void updateBootloader(byte[] data){
        if (!verifyAll()) return;

        try {
            isUpdating = true;
            isUpdatingBoot = true;
            updateData = data;
            sendBootCodeStartData();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public float getUpdatePercent() {
        if (currentMessage == null) return 0;
        float percent = 0;
        if (currentMessage instanceof TSeriesRequestUpdateDataMsg) {
            TSeriesRequestUpdateDataMsg message = (TSeriesRequestUpdateDataMsg)currentMessage;
            percent = message.getUpdatePercent();
        }
        return percent;
    }


    /**
     * Called from bound() while connectionState is still connecting, so it skips verifyAll(),
     * which would reject it; the local sequence counters are cleared before the message is sent.
     */
    protected void resetSequence(){
        try {
            currentMessage = new TSeriesResetSequenceMsg(connection);
            setupMessage(currentMessage);
            PowaMsgHeader.resetAllSequences();
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Guarded like the public commands and marks sending until the next processed frame.
     */
    protected void updateSequences(){
        if (!verifyAll()) return;

        try {
            startSending();
            currentMessage = new TSeriesUpdateSequenceNumbersMsg(connection);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * First step of the info chain; it runs while connecting, so it has no verifyAll() check.
     * event.onError calls it again if a message fails during loading_info.
     */
    protected void requestFirmwareVersionMessage(){
        try {
            currentMessage = new TSeriesRequestFirmwareVersionMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }
    /**
     * Second step of the info chain, sent from messageReceiver once the firmware version reply is
     * stored.
     */
    protected void requestHardwareVersionMessage(){
        try {
            currentMessage = new TSeriesRequestHardwareVersionMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }
    /**
     * Last step of the info chain; its reply calls bound().
     */
    protected void requestSerialNumberMessage(){
        try {
            currentMessage = new TSeriesRequestSerialNumberMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Common recovery step for every failure path: idles the protocol state, marks disconnected
     * and clears both update flags. currentMessage is reset but not cleared, and the socket is not
     * unbound.
     */
    protected void reset(){
        endSending();
        connectionState = CONNECTION_STATE.disconnected;
        isUpdating = false;
        isUpdatingBoot = false;

        if(currentMessage != null) {
            currentMessage.reset();
        }
    }
    
    /**
     * connectionState must become connected before requestRotationSensorStatus(), whose
     * verifyAll() check would otherwise drop the request. resetSequence() and then the rotation
     * request each replace currentMessage in turn.
     */
    protected void bound(){
        resetSequence();
        if(printer != null) {
            printer.reset();
            printer.enableStatus();
        }
        connectionState = CONNECTION_STATE.connected;
        PowaPeripheralCallbackIntMgr.getInstance().onMCUInitialized(PowaPOSEnums.InitializedResult.SUCCESSFUL);

        requestRotationSensorStatus();
    }

    /**
     * Firmware update step 1; messageReceiver starts the data step only when the first reply byte
     * is 0xF2.
     */
    protected void sendStartData(){
        try {
            currentState = STATE.updating_start;
            currentMessage = new TSeriesRequestUpdateStartMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Bootloader update step 1; a reply of 0x5A reports an invalid image and ends the update, and
     * 0xF8 starts the data step.
     */
    protected void sendBootCodeStartData(){
        try {
            currentState = STATE.updating_start;
            currentMessage = new TSeriesRequestUpdateBootCodeStartMsg(connection, updateData, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        }
        catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * The whole image goes into one data message that also tracks progress for getUpdatePercent.
     */
    protected void sendUpdateData(){
        try {
            currentState = STATE.updating_send;
            currentMessage = new TSeriesRequestUpdateDataMsg(connection, messageReceiver, updateData);
            ((TSeriesRequestUpdateDataMsg) currentMessage).isUpdatingBoot = isUpdatingBoot;
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Sent once the data message reports back; the reply finishes the update in messageReceiver.
     */
    protected void sendUpdateEnd(){
        try {
            currentState = STATE.updating_end;
            currentMessage = new TSeriesRequestUpdateEndMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Socket callbacks: binding, unbinding, errors and raw incoming frames.
     */
    PowaDeviceConn.ConnectionEvents receiver = new PowaDeviceConn.ConnectionEvents() {

        // Holds the frame being processed; it is cleared after each frame and when the header
        // length is too small.
        protected byte[] currentData = new byte[0];
        @Override
        public void onBound() {
            if(!isUpdating) {
                currentState = STATE.loading_info;
                requestFirmwareVersionMessage();
            }
            else{
                sendStartData();
            }
        }

        @Override
        public void onUnbound() {
            connectionState = CONNECTION_STATE.disconnected;
        }
        
        @Override
        public void onError(PowaDeviceConn.Error error){
            if(error.equals(PowaDeviceConn.Error.CONNECTION_FAILED)) {
                reset();
                PowaPeripheralCallbackIntMgr.getInstance().onMCUInitialized(PowaPOSEnums.InitializedResult.ERROR);
            }
            else if(error.equals(PowaDeviceConn.Error.USB_READING_FAILED) || error.equals(PowaDeviceConn.Error.USB_SENDING_FAILED)) {
                disconnect();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                        connect();
                    }
                }).start();
            }
        }

        @Override
        public void onReceive(byte[] data) {

            try {
                String str = String.valueOf(Hex.encodeHex(data));
                PowaLog.getInstance().log(TAG, "Data received: (" + str + ") ");

                currentData = data;

                // The header is parsed from the raw bytes before any length check, and its
                // declared length drives the checks below.
                PowaMsgHeader header = new PowaMsgHeader(currentData);

                // A declared length below the header size cannot be a valid frame, so the bytes
                // are discarded.
                if(header.getLength() < PowaMsgHeader.HEADER_LENGTH){
                    currentData = new byte[]{};
                    return;
                }

                // Fewer bytes than a header returns early without routing, and the next call
                // overwrites currentData.
                if(currentData.length < PowaMsgHeader.HEADER_LENGTH){
                    return;
                }
                else if( currentData.length > header.getLength() ){
                    currentData = Arrays.copyOf(currentData, header.getLength());
                }

                if(header.getDeviceType().equals(PowaMsgHeader.DeviceType.PRINTER)){
                    if(header.getMessageType().equals(PowaMsgHeader.MessageType.ACKNOWLEDGEMENT)){
                        printer.onReceive(data);
                    }
                    else if(header.getMessageType().equals(PowaMsgHeader.MessageType.DATA)){
                        byte[] dataOnly = PowaMsg.getOnlyData(data);
                        if(dataOnly.length >= 3) {
                            // Bit 2 of the third payload byte signals out of paper: 0x04 gives
                            // (0x04 >> 2) & 1 = 1, while 0x03 gives 0. Shift binds tighter than
                            // the mask, so no parentheses are needed.
                            byte flag = dataOnly[2];
                            int bit2 = flag >> 2 & 0x01;
                            if (bit2 == 1) {
                                //out of paper
                                PowaPeripheralCallbackIntMgr.getInstance().onPrintJobCompleted(PowaPOSEnums.PrintJobResult.OUT_OF_PAPER);
                            }
                        }
                    }
                }
                else if(header.getDeviceType().equals(PowaMsgHeader.DeviceType.CASH_DRAWER)){
                    cashDrawer.onReceive(data);
                }
                else if(header.getDeviceType().equals(PowaMsgHeader.DeviceType.USB_EXTERNAL_1) || header.getDeviceType().equals(PowaMsgHeader.DeviceType.USB_EXTERNAL_2)){
                    // The port enum is looked up from the numeric value of the device type.
                    PowaPOSEnums.PowaUSBCOMPort port = PowaPOSEnums.PowaUSBCOMPort.valueOf(header.getDeviceType().getValue());
                    byte[] dataOnly = PowaMsg.getOnlyData(data);
                    PowaPeripheralCallbackIntMgr.getInstance().onUSBReceivedData(port, dataOnly);
                }

                // A separate check, not part of the chain above; the status comes from the first
                // payload byte and is forwarded only to a pending rotation-sensor request.
                if(header.getDeviceType().equals(PowaMsgHeader.DeviceType.ROTATION_SENSOR)){
                    byte[] dataOnly = PowaMsg.getOnlyData(data);

                    if(dataOnly.length > 0) {
                        PowaPOSEnums.RotationSensorStatus status = PowaPOSEnums.RotationSensorStatus.valueOf(dataOnly[0]);
                        PowaPeripheralCallbackIntMgr.getInstance().onRotationSensorStatus(status);

                        if(currentMessage != null && currentMessage instanceof TSeriesRequestRotationSensorStatusMsg){
                            currentMessage.onReceive(currentData);
                        }
                    }
                }

                // On MCU frames, payload codes 8 and 9 are unsolicited attach and detach events
                // that take the port from byte 6 of the raw frame; they are not forwarded, so an
                // outstanding request does not see them as its reply.
                boolean isEvent = false;
                if(header.getDeviceType().equals(PowaMsgHeader.DeviceType.MCU)){
                    byte[] dataOnly = PowaMsg.getOnlyData(data);
                    if(dataOnly.length > 0) {
                        if (dataOnly[0] == 8) { // USB Attached
                            PowaPOSEnums.PowaUSBCOMPort type = PowaPOSEnums.PowaUSBCOMPort.valueOf(data[6]);
                            PowaPeripheralCallbackIntMgr.getInstance().onUSBDeviceAttached(type);
                            isEvent = true;
                        } else if (dataOnly[0] == 9) { // USB Detached
                            PowaPOSEnums.PowaUSBCOMPort type = PowaPOSEnums.PowaUSBCOMPort.valueOf(data[6]);
                            PowaPeripheralCallbackIntMgr.getInstance().onUSBDeviceDetached(type);
                            isEvent = true;
                        }
                    }
                    if(!isEvent) {
                        if(currentMessage != null) {
                            currentMessage.onReceive(currentData);
                        }
                    }
                }
                else{
                    // Every non-MCU frame, including printer, cash drawer and rotation-sensor
                    // frames already handled above, is also passed to the outstanding request.
                    if(currentMessage != null) {
                        currentMessage.onReceive(currentData);
                    }
                }

                str = String.valueOf(Hex.encodeHex(currentData));
                PowaLog.getInstance().log(TAG, "Data processed: (" + str + ") ");

                // Once a reset has been acknowledged, the restarting state stays in place so
                // verifyAll() keeps rejecting commands. The update states also stay in place while
                // an update runs. Otherwise every frame puts the state back to idle.
                if(!currentState.equals(STATE.restarting) && !isUpdating) {
                    currentState = STATE.idle;
                }
                currentData = new byte[]{};
            }
            catch(Exception ex){

            }
        }
    };

    /**
     * Attached to each request through setupMessage(); only message errors are acted on.
     */
    PowaMsg.Event event = new PowaMsg.Event() {
        @Override
        public void onEvent(PowaMsgHeader header, byte[] data) {
        }

        @Override
        public void onError(String error) {
            if(printer != null) {
                printer.reset();
            }
            if(currentState.equals(STATE.loading_info)){
                requestFirmwareVersionMessage();
            }
            else {
                disconnect();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                        }
                        connect();
                    }
                }).start();
            }
        }
    };

    /**
     * Advances the multi-step chains: every reply handled here starts the next step or ends the
     * sequence.
     */
    PowaReqMsg.Receiver messageReceiver = new PowaReqMsg.Receiver() {
        @Override
        public void onReceive(PowaReqMsg owner, byte[] data, Object dataConverted) {

            if(owner instanceof TSeriesRequestFirmwareVersionMsg){
                firmwareVersion = dataConverted.toString();
                // currentMessage is cleared before the next info request replaces it.
                currentMessage = null;
                requestHardwareVersionMessage();
            }
            else if(owner instanceof TSeriesRequestHardwareVersionMsg){
                hardwareVersion = dataConverted.toString();
                currentMessage = null;
                requestSerialNumberMessage();
            }
            else if(owner instanceof TSeriesRequestSerialNumberMsg){
                // The serial number is the last value of the chain, so the state goes back to idle
                // before bound() finishes setup.
                serialNumber = dataConverted.toString();
                currentState = STATE.idle;
                currentMessage = null;
                bound();
            }
            else if(owner instanceof TSeriesRequestUpdateStartMsg){
                // Only 0xF2 starts the data step; any other reply value does nothing, leaving the
                // update in updating_start.
                if(data[0] == (byte)0xF1) {
                }
                if (data[0] == (byte) 0xF2) {
                    PowaMsgHeader.resetAllSequences();
                    PowaPeripheralCallbackIntMgr.getInstance().onMCUFirmwareUpdateStarted();
                    sendUpdateData();
                }
            }
            else if(owner instanceof TSeriesRequestUpdateBootCodeStartMsg){
                // Ends the bootloader update with an invalid-image failure and clears the flags
                // that verifyAll() and onReceive check.
                if(data[0] == (byte)0x5A) {
                    currentMessage = null;
                    PowaMsgHeader.resetAllSequences();

                    isUpdating = false;
                    isUpdatingBoot = false;
                    currentState = STATE.idle;

                    PowaPeripheralCallbackIntMgr.getInstance().onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError.INVALID_IMAGE);
                }
                if (data[0] == (byte) 0xF8) {
                    PowaMsgHeader.resetAllSequences();
                    PowaPeripheralCallbackIntMgr.getInstance().onMCUBootloaderUpdateStarted();
                    sendUpdateData();
                }
            }
            else if(owner instanceof TSeriesRequestUpdateDataMsg){
                // Any reply to the data message moves the update to the end step.
                sendUpdateEnd();
            }
            else if(owner instanceof TSeriesRequestUpdateEndMsg){
                // Completes the update: sequences and state are cleared and the printer is reset.
                // isUpdatingBoot is not cleared here; it picks the callback below and stays set
                // until the next update or reset().
                currentMessage = null;
                PowaMsgHeader.resetAllSequences();

                isUpdating = false;
                currentState = STATE.idle;

                if(printer != null) {
                    printer.reset();
                }

                if (!isUpdatingBoot) {
                    PowaPeripheralCallbackIntMgr.getInstance().onMCUFirmwareUpdateFinished();
                } else {

                    PowaPeripheralCallbackIntMgr.getInstance().onMCUBootloaderUpdateFinished();
                }
            }
            else if(owner instanceof TSeriesRequestResetMsg){
                // Makes verifyAll() reject commands, and onReceive keeps this state after the
                // frame.
                currentState = STATE.restarting;
            }
            else if(owner instanceof TSeriesRequestRotationSensorStatusMsg){
            }
            else if(owner instanceof TSeriesRequestCashDrawerStatusMsg){
            }
        }
    };

    
    /**
     * MCU frames need at least 7 bytes, with the event code at byte 5 and the port at byte 6;
     * printer frames are answered with an acknowledgement; rotation status is read from byte 0 of
     * the data.
     */
    private void processEvent(PowaMsgHeader header, byte[] data){
        if(header.getDeviceType().equals(PowaMsgHeader.DeviceType.MCU)){
            if(data.length < 7) return;
            if(data[5] == 8) { // USB Attached
                PowaPOSEnums.PowaUSBCOMPort type = PowaPOSEnums.PowaUSBCOMPort.valueOf(data[6]);
                PowaPeripheralCallbackIntMgr.getInstance().onUSBDeviceAttached(type);
            }
            else if(data[5] == 9) { // USB Detached
                PowaPOSEnums.PowaUSBCOMPort type = PowaPOSEnums.PowaUSBCOMPort.valueOf(data[6]);
                PowaPeripheralCallbackIntMgr.getInstance().onUSBDeviceDetached(type);
            }
        }

        if(header.getDeviceType().equals(PowaMsgHeader.DeviceType.PRINTER)){
            String str = String.valueOf(Hex.encodeHex(data));
            PowaAckMsg ackMsg = new PowaAckMsg(connection, PowaMsgHeader.DeviceType.PRINTER);
            ackMsg.send();
        }

        if(header.getDeviceType().equals(PowaMsgHeader.DeviceType.ROTATION_SENSOR)){
            PowaPeripheralCallbackIntMgr.getInstance().onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus.valueOf(data[0]));
        }
    }

    /**
     * Marks a command in flight; onReceive returns the state to idle once a frame is processed,
     * unless the device is restarting or updating.
     */
    private void startSending(){
        currentState = STATE.sending;
    }
    private void endSending(){
        currentState = STATE.idle;
    }
    /**
     * The parameter shadows the field, so only the message passed in gets the event handler.
     */
    private void setupMessage(PowaMsg currentMessage){
        currentMessage.setEventReceiver(event);
    }

    /**
     * Commands need a connected device that is neither restarting nor updating; for example,
     * sending and loading_info still pass.
     */
    private boolean verifyAll(){
        if (!connectionState.equals(CONNECTION_STATE.connected)) return false;
        if (currentState.equals(STATE.restarting) ||
                currentState.equals(STATE.updating_start) ||
                currentState.equals(STATE.updating_send) ||
                currentState.equals(STATE.updating_end)) {
            return false;
        }
        return true;
    }
}
