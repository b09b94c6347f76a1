/*
 * Drives a point-of-sale controller board over a USB socket connection and exposes its printer,
 * cash drawer, USB, serial-port, HID and rotation-sensor functions through one object. connect()
 * builds the helper objects and binds the connection. Once bound, the receiver chains
 * firmware-version, hardware-version and serial-number requests before bound() reports the board
 * ready. Every incoming frame goes through receiver.onReceive, which routes it by header device
 * type to a helper or to the one pending request in currentMessage. Request replies arrive at
 * messageReceiver, which advances both the info chain and the firmware-update chain (start, data,
 * end). Most public calls are gated by verifyAll, which reads the shared connectionState and
 * currentState; the firmware catalogue calls fetch an info.json file on background threads and
 * answer through the callback manager.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.calbelia.android.sdk.powapos.common.base.PowaDriver;
import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.sdk.powapos.common.base.PowaEnums.ConnectionState;
import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader.DeviceType;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.powapos.common.communication.usbsocket.PowaUsbSocket;
import com.calbelia.android.sdk.powapos.common.utils.ByteUtils;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIBaud;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIDataBits;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIParity;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIPort;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIStopBits;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaPrintBarCodeType;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaQRCodeErrorCorrection;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaQRCodeMagnification;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaQRCodeMode;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaUSBCOMPort;
import com.calbelia.android.powapos.peripherals.platform.base.PowaCashDrawer;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaMCU;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaPrinter;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaUSB;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaUSBFTDI;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;
import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaDeviceInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaPrinterSettingsInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaUSBDeviceInfo;
import com.calbelia.android.sdk.powapos.drivers.tseries.usb.TSeriesFTDI;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class implementation for TSeries firmware.
 */
public class PowaTSeries   implements  PowaDriver, PowaMCU, PowaPrinter, PowaCashDrawer, PowaUSB, PowaUSBFTDI {

    /**
     * Used as the log tag for every log call in this class.
     */
    private static String TAG = PowaTSeries.class.getSimpleName();
    private static int GOOD_FIRMWARE = 1002;
    /**
     * Held in currentState. verifyAll refuses commands while it is restarting or in any updating_*
     * value. onReceive drops it back to idle after each frame unless it is restarting or an update
     * is running.
     */
    private enum MCUState {
        idle,
        loading_info,
        sending,
        updating_start,
        updating_send,
        updating_end,
        restarting
    }

    /**
     * Created in the constructor and shared with every helper built in connect(); its binding
     * events arrive at receiver.
     */
    private PowaDeviceConn connection;
    private String firmwareVersion = "0.0.0.0";
    private String hardwareVersion = "";
    private String serialNumber = "";
    /**
     * Changed only through updateConnectionState, so listeners hear each real change once.
     */
    private ConnectionState connectionState;
    private MCUState currentState;
    /**
     * Set when an update begins. onBound reads it to choose between resending the update start and
     * running the info chain. It is cleared by reset(), by an invalid boot image reply or by the
     * end-of-update reply.
     */
    private boolean isUpdating;
    /**
     * Copied into the data message and read at the end of an update to pick which finished
     * callback fires.
     */
    private boolean isUpdatingBoot;
    /**
     * Set only by unlockBootloaderUpdate and never cleared in this class, so one unlock allows
     * every later bootloader update on this instance.
     */
    private boolean isBootloaderUpdateUnlocked;
    /**
     * Keeps the image between the start request and the data message that sends it.
     */
    private byte[] updateData;
    /**
     * The single outstanding request. MCU frames that are not attach or detach events, and frames
     * of unmatched device types, are fed to it.
     */
    private PowaMsg currentMessage;
    /**
     * Kept apart from currentMessage so that a rotation status request does not replace a pending
     * request. Rotation-sensor frames are passed to this object.
     */
    private TSeriesRequestRotationSensorStatusMsg requestRotationSensorStatusMsg;
    private TSeriesPrinter printer;
    private TSeriesCashDrawer cashDrawer;
    private TSeriesHID hid;
    private Context context;
    private TSeriesUSB usb;
    private TSeriesFTDI ftdi;
    /**
     * When true, bound() feeds a line on the printer after a reconnect unless an interrupted image
     * print had to be recovered instead.
     */
    private boolean printLineFeed;

    /**
     * Same as the two-argument constructor with the line feed after reconnect turned on.
     */
    public PowaTSeries(Context context) throws PowaException {
        this(context, true);
    }

    public PowaTSeries(Context context, boolean printLineFeed) throws PowaException {
        this.context = context;
        this.printLineFeed = printLineFeed;
        // The receiver field is already set at this point, because instance field initializers run
        // before the constructor body. The same holds for messageReceiver, event and
        // printingImage.
        connection = new PowaUsbSocket(context, receiver);
        isUpdating = false;
        isUpdatingBoot = false;
        isBootloaderUpdateUnlocked = false;
        // Both states start at rest, and connect() acts only from DISCONNECTED.
        currentState = MCUState.idle;
        connectionState = ConnectionState.DISCONNECTED;
    }

    @Override
    public List<PowaDeviceInfo> getMCUInformation() {
        List<PowaDeviceInfo> infos = new LinkedList<PowaDeviceInfo>();
        PowaDeviceInfo info = new PowaDeviceInfo(PowaPOSEnums.DeviceInfoType.MCU, serialNumber, hardwareVersion, firmwareVersion);
        infos.add(info);
        return infos;
    }

    @Override
    public void requestMCUFirmwareHistory(final String url, final String user, final String pass) {
        requestMCUFirmwareHistory(String.format("ftp://%s:%s@%s", user, pass, url));
    }

    @Override
    public void requestMCUFirmwareHistory(final String url) {
        // Returns with no callback at all when the board is not connected or is restarting or
        // updating.
        if(!verifyAll())
        {
            return;
        }

        // The download runs on its own thread because Android does not allow network access on the
        // main thread. Its result is delivered only through the callback manager.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    /** Get information about the historical firmwares **/
                    URL urlObj = new URL(url + "info.json");
                    URLConnection conn = urlObj.openConnection();
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuilder total = new StringBuilder();
                    String line;
                    // Lines are joined with no separator, which is harmless for JSON.
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }

                    String json = total.toString();
                    JSONObject jsonObject = new JSONObject(json);
                    // Expects a top-level "history" array whose entries each have "version" and
                    // "versionInfo". A missing key throws, and the catch below reports it as a
                    // connection error.
                    JSONArray jsonArray = jsonObject.getJSONArray("history");

                    ArrayList<PowaFirmwareInfo> history = new ArrayList<>();
                    
                    for(int i=0; i<jsonArray.length(); i++){
                        jsonObject = jsonArray.getJSONObject(i);
                        PowaFirmwareInfo info = new PowaFirmwareInfo(jsonObject.getString("version"), jsonObject.getString("versionInfo"));
                        history.add(info);
                    }

                    // Any exception, whether from the network or from parsing, goes to the catch
                    // and yields CONNECTION_ERROR with a null list.
                    PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareHistoryResult(PowaPOSEnums.PowaFirmwareHistoryResult.SUCCESSFUL, history);
                    inputStream.close();
                }
                catch(Exception e)
                {
                    PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareHistoryResult(PowaPOSEnums.PowaFirmwareHistoryResult.CONNECTION_ERROR, null);
                }
            }
        }).start();
    }

    @Override
    public void checkMCUAvailableFirmware(final String url, final String user, final String pass) {
        // Builds the same credential URL as requestMCUFirmwareHistory and delegates to the
        // one-argument form.
        checkMCUAvailableFirmware(String.format("ftp://%s:%s@%s", user, pass, url));
    }

    @Override
    public void checkMCUAvailableFirmware(final String url) {
        // Gated the same way as the history request: it returns silently with no callback.
        if(!verifyAll())
        {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    /** Get information about the available firmware **/
                    URL urlObj = new URL(url + "info.json");
                    URLConnection conn = urlObj.openConnection();
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }

                    String json = total.toString();
                    JSONObject jsonObject = new JSONObject(json);
                    // Only the "latestVersion" object is read; the history array is ignored here.
                    jsonObject = jsonObject.getJSONObject("latestVersion");
                    PowaFirmwareInfo info = new PowaFirmwareInfo(jsonObject.getString("version"), jsonObject.getString("versionInfo"));

                    if(!firmwareVersion.equals(jsonObject.getString("version"))) {
                        PowaPOSCallbackIntMgr.getInstance().onMCUAvailableFirmwareResult(PowaPOSEnums.PowaFirmwareAvailableResult.AVAILABLE, info);
                    }
                    else
                    {
                        PowaPOSCallbackIntMgr.getInstance().onMCUAvailableFirmwareResult(PowaPOSEnums.PowaFirmwareAvailableResult.NOT_AVAILABLE, info);
                    }

                    inputStream.close();
                }
                catch(Exception e)
                {
                    PowaPOSCallbackIntMgr.getInstance().onMCUAvailableFirmwareResult(PowaPOSEnums.PowaFirmwareAvailableResult.CONNECTION_ERROR, null);
                }
            }
        }).start();
    }

    @Override
    public void downloadMCUFirmware(final String url) {
        // An empty version string makes the worker pick "latestVersion" instead of searching the
        // history.
        downloadMCUFirmware(url, "");
    }

    @Override
    public void downloadMCUFirmware(final String url, final String user, final String pass) {
        // Wraps the credentials into an FTP URL and asks for the latest version.
        downloadMCUFirmware(String.format("ftp://%s:%s@%s", user, pass, url), "");
    }

    @Override
    public void downloadMCUFirmware(final String url, final String user, final String pass, final String version) {
        downloadMCUFirmware(String.format("ftp://%s:%s@%s", user, pass, url), version);
    }

    @Override
    public void downloadMCUFirmware(final String url, final String version) {
        // Returns with no callback when verifyAll fails.
        if(!verifyAll())
        {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    /** Get information about the available firmware **/
                    URL urlObj = new URL(url + "info.json");
                    URLConnection conn = urlObj.openConnection();
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                    inputStream.close();

                    String json = total.toString();
                    JSONObject jsonObject = new JSONObject(json);

                    // An empty version selects the latest entry. Any other value triggers a linear
                    // search of the history array by exact string match.
                    if(version.isEmpty())
                    {
                        jsonObject = jsonObject.getJSONObject("latestVersion");
                    }
                    else
                    {
                        JSONArray jsonArray = jsonObject.getJSONArray("history");
                        jsonObject = null;

                        // The loop stops at the first match because jsonObject becomes non-null.
                        // If the history lists the same version twice, the earlier entry wins.
                        for(int i=0; i < jsonArray.length() && jsonObject == null; i++)
                        {
                            if(jsonArray.getJSONObject(i).getString("version").equals(version))
                            {
                                jsonObject = jsonArray.getJSONObject(i);
                            }
                        }

                        // An unknown version is reported as FAILURE, which callers can tell apart
                        // from a network CONNECTION_ERROR.
                        if(jsonObject == null)
                        {
                            PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareDownloaded(PowaPOSEnums.PowaFirmwareDownloadResult.FAILURE, null, null);
                            inputStream.close();
                            return;
                        }
                    }


                    urlObj = new URL(jsonObject.getString("url") + jsonObject.getString("update_file"));
                    conn = urlObj.openConnection();
                    inputStream = conn.getInputStream();

                    // The whole image is read into memory and handed to the caller in the
                    // callback. Nothing is sent to the board here; the caller must pass the bytes
                    // to updateMCUFirmware or updateMCUBootloader.
                    byte[] data = ByteUtils.toByteArray(inputStream);
                    inputStream.close();

                    PowaFirmwareInfo info = new PowaFirmwareInfo(jsonObject.getString("version"), jsonObject.getString("versionInfo"));

                    PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareDownloaded(PowaPOSEnums.PowaFirmwareDownloadResult.SUCCESSFUL, info, data);
                }
                catch(Exception e)
                {
                    PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareDownloaded(PowaPOSEnums.PowaFirmwareDownloadResult.CONNECTION_ERROR, null, null);
                }
            }
        }).start();
    }

    @Override
	public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
	public boolean isDriverConnected() {
        // Checks only the socket binding, not connectionState. It is therefore already true while
        // the info chain is running and before CONNECTED is reported.
        return connection != null && connection.isBound();
    }

    @Override
	public void connect() {
        // Runs only from DISCONNECTED, so calling it while connecting or connected does nothing.
        if(connectionState.equals(ConnectionState.DISCONNECTED))
        {
            // Helpers are created lazily and reused. disconnect() drops them, so the next connect
            // builds fresh ones. They must exist before binding, because onReceive dereferences
            // each of them without a null check.
            if(printer == null)
            {
                printer = new TSeriesPrinter(connection, context, this, printingImage, messageReceiver);
            }

            if(cashDrawer == null) {
                cashDrawer = new TSeriesCashDrawer(connection, context, messageReceiver);
            }

            if(usb == null) {
                usb = new TSeriesUSB(connection, context);
            }

            if(ftdi == null) {
                ftdi = new TSeriesFTDI(connection, context);
            }

            if(hid == null) {
                hid = new TSeriesHID(connection, context);
            }

            // CONNECTING is announced before bind(); the outcome arrives later at receiver.onBound
            // or receiver.onError.
            updateConnectionState(ConnectionState.CONNECTING);
            connection.bind();
        }
    }

    @Override
    public void disconnect() {
        // reset() comes first. It announces DISCONNECTED, clears the update flags and resets the
        // pending request before the socket is unbound and the helpers are disposed.
        reset();

        if(connection != null) {
            connection.unbind();
        }

        if(printer != null)
        {
            printer.dispose();
            printer = null;
        }

        if(cashDrawer != null) {
            cashDrawer.dispose();
            cashDrawer = null;
        }

        if(hid != null)
        {
            hid.dispose();
            hid = null;
        }

        if(ftdi != null) {
            ftdi.dispose();
            ftdi = null;
        }

        // The USB helper has no dispose step here and is only dropped.
        usb = null;
    }

    @Override
    public boolean isConnected() {
        return isDriverConnected();
    }

    @Override
    public void restart() {
        // Checks only the binding, not verifyAll, so a restart can be requested even during an
        // update.
        if(connection != null && connection.isBound()) {
            try {
                // The reply sets currentState to restarting, which blocks verifyAll. That state
                // lasts until reset(), the next onBound or an update step overwrites it.
                startSending();
                currentMessage = new TSeriesRequestResetMsg(connection, messageReceiver);
                setupMessage(currentMessage);
                currentMessage.send();
            } catch (Exception ex) {
                reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    @Override
    public void requestMCUSystemConfiguration() {
        // Requires a connected, idle-or-sending board; otherwise it returns with no callback.
        if(!verifyAll()) {
            return;
        }

        try {
            startSending();
            // Its reply falls through to the last branch of messageReceiver, which only clears
            // currentMessage.
            currentMessage = new TSeriesRequestSystemConfigurationMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void requestUSBDeviceInformation(PowaPOSEnums.PowaPort port) {
        if(!verifyAll()) {
            return;
        }

        try {
            // Replaces currentMessage without startSending or setupMessage. The reply is decoded
            // in the TSeriesMCURequestUsbConfMsg branch of messageReceiver.
            currentMessage = new TSeriesMCURequestUsbConfMsg(connection, messageReceiver, port);
            currentMessage.send();
        } catch (Exception ex) {
            // Failures here are only logged; the connection state is left untouched.
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void unlockBootloaderUpdate() {
        // There is no matching lock call in this class.
        isBootloaderUpdateUnlocked = true;
    }

    @Override
    public boolean isFirmwareDownloadNeeded() {
        List<PowaDeviceInfo> infos = getMCUInformation();

        // getMCUInformation always returns exactly one MCU entry, so the first element decides the
        // result.
        for(PowaDeviceInfo info : infos) {
            if(info.deviceType.equals(PowaPOSEnums.DeviceInfoType.MCU)) {

                if(info.firmwareVersion != null && info.firmwareVersion.startsWith("8")) {
                    return true;
                }
                else {
                    return false;
                }

            }
        }

        return false;
    }

    @Override
    public void updateMCUFirmware(byte[] data) {
        if(!verifyAll())
        {
            return;
        }

        try {
            // The flags are set before the start message goes out so that onBound and onReceive
            // treat later traffic as part of the update. The chain is: start request, then a 0xf2
            // first reply byte, then the data message, then any reply, then the end message, then
            // the finished callback.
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
    public void updateMCUBootloader(byte[] data) {
        // The checks run in order: unlock first, then connection, then a null image. Each failure
        // except the connection check gets a callback.
        if(!isBootloaderUpdateUnlocked)
        {
            PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError.UPDATE_NOT_ALLOWED);
            return;
        }

        if(!verifyAll())
        {
            return;
        }

        if(data == null)
        {
            PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError.INVALID_IMAGE);
            return;
        }

        try {
            isUpdating = true;
            isUpdatingBoot = true;
            updateData = data;
            // Unlike the firmware start, the bootloader start message is built with the image
            // itself.
            sendBootCodeStartData();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Returns the first cached entry of the given type, or null when there is none.
     */
    private PowaDeviceInfo getInformationByType(PowaPOSEnums.DeviceInfoType type) {
        for(PowaDeviceInfo info : getMCUInformation()) {
            if(info.deviceType.equals(type))
            {
                return info;
            }
        }

        return null;
    }

    /**
     * Built without a reply receiver, so no answer is expected. The shared header sequence
     * counters are reset after the event hook is attached and before the frame is sent.
     */
    private void resetSequence() {
        try {
            TSeriesResetSequenceMsg message = new TSeriesResetSequenceMsg(connection);
            setupMessage(message);
            PowaMsgHeader.resetAllSequences();
            message.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * First step of the info chain. The next step is issued from messageReceiver when the reply
     * arrives, and a send failure resets the connection.
     */
    private void requestFirmwareVersionMessage() {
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
     * Second step of the info chain, issued after the firmware version has been stored.
     */
    private void requestHardwareVersionMessage() {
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
     * Last step of the info chain. Its reply triggers bound().
     */
    private void requestSerialNumberMessage() {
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
     * Sets updating_start before sending so that verifyAll refuses other commands for the whole
     * update.
     */
    private void sendStartData() {
        try {
            currentState = MCUState.updating_start;
            currentMessage = new TSeriesRequestUpdateStartMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    private void sendBootCodeStartData() {
        try {
            currentState = MCUState.updating_start;
            currentMessage = new TSeriesRequestUpdateBootCodeStartMsg(connection, updateData, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * The cast is needed because isUpdatingBoot is a field of the data message subclass. It must
     * be set before send().
     */
    private void sendUpdateData() {
        try {
            currentState = MCUState.updating_send;
            currentMessage = new TSeriesRequestUpdateDataMsg(connection, messageReceiver, updateData);
            ((TSeriesRequestUpdateDataMsg)currentMessage).isUpdatingBoot = isUpdatingBoot;
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Sent after any reply to the data message. Its own reply completes the update in
     * messageReceiver.
     */
    private void sendUpdateEnd() {
        try {
            currentState = MCUState.updating_end;
            currentMessage = new TSeriesRequestUpdateEndMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * USB write failures are only logged, whereas cash drawer failures reset the whole connection.
     */
    @Override
    public void writeUSBData(PowaUSBCOMPort port, byte[] data) {
        if(!verifyAll())
        {
            return;
        }

        try {
            usb.writeUSBData(port, data);
        } catch (Exception ex) {
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void openFTDIPort(PowaFTDIPort ftdiPort) {
        if(!verifyAll())
        {
            return;
        }

        // No try/catch surrounds the serial-port helper calls, so any exception reaches the
        // caller.
        ftdi.openFTDIPort(ftdiPort);
    }

    @Override
    public void closeFTDIPort(PowaFTDIPort ftdiPort) {
        if(!verifyAll())
        {
            return;
        }

        ftdi.closeFTDIPort(ftdiPort);
    }

    @Override
    public void setFTDIPortConfiguration(PowaFTDIPort ftdiPort, PowaFTDIBaud ftdiBaudRate, PowaFTDIParity ftdiParity, PowaFTDIStopBits ftdiStopBits, PowaFTDIDataBits ftdiDataBits) {
        if(!verifyAll())
        {
            return;
        }

        ftdi.setFTDIPortConfiguration(ftdiPort, ftdiBaudRate, ftdiParity, ftdiStopBits, ftdiDataBits);
    }

    @Override
    public void requestFTDIPortConfiguration(PowaFTDIPort ftdiPort) {
        if(!verifyAll())
        {
            return;
        }

        ftdi.requestFTDIPortConfiguration(ftdiPort);
    }

    @Override
    public void setFTDIPortControlLineState(PowaFTDIPort ftdiPort, boolean rtsState, boolean dtrState, boolean rtsUsage, boolean dtrUsage) {
        if(!verifyAll())
        {
            return;
        }

        ftdi.setFTDIPortControlLineState(ftdiPort, rtsState, dtrState, rtsUsage, dtrUsage);
    }

    @Override
    public void requestFTDIPortControlLineState(PowaFTDIPort ftdiPort) {
        if(!verifyAll())
        {
            return;
        }

        ftdi.requestFTDIPortControlLineState(ftdiPort);
    }

    @Override
    public void writeFTDIData(PowaFTDIPort ftdiPort, byte[] data) {
        if(!verifyAll())
        {
            return;
        }

        ftdi.writeFTDIData(ftdiPort, data);
    }

    @Override
    public void openCashDrawer() {
        if(!verifyAll()) {
            return;
        }

        try {
            cashDrawer.openCashDrawer();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void requestCashDrawerStatus() {
        if(!verifyAll()) {
            return;
        }

        try {
            cashDrawer.requestCashDrawerStatus();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void requestMCURotationSensorStatus() {
        if(!verifyAll()) {
            return;
        }

        try {
            // Sets sending, which verifyAll still accepts. onReceive returns the state to idle
            // after the next frame.
            startSending();
            requestRotationSensorStatusMsg = new TSeriesRequestRotationSensorStatusMsg(connection, messageReceiver);
            setupMessage(requestRotationSensorStatusMsg);
            requestRotationSensorStatusMsg.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void startReceipt() {
        // These printer-setting calls skip verifyAll and need only a printer object, so they work
        // as soon as connect() has run, even before CONNECTED.
        if(printer != null) {
            printer.startReceipt();
        }
    }

    @Override
    public void printReceipt() {
        if(printer != null) {
            printer.printReceipt();
        }
    }

    @Override
    public void resetPrinter() {
        if(printer != null) {
            printer.resetPrinter();
        }
    }

    @Override
    public void setCodePage(PowaPOSEnums.PowaCodePage code) {
        if(printer != null) {
            printer.setCodePage(code);
        }
    }

    @Override
    public void setFormat(PowaPOSEnums.PowaPrintFormat format) {
        if(printer != null) {
            printer.setFormat(format);
        }
    }

    @Override
    public void setFont(PowaPOSEnums.PowaPrintFont font) {
        if(printer != null) {
            printer.setFont(font);
        }
    }

    @Override
    public void setPrinterSettings(PowaPrinterSettingsInfo settings) {
        if(!verifyAll()) {
            return;
        }

        try {
            // A failure resets only the printer, not the connection.
            printer.setPrinterSettings(settings);
        } catch (Exception ex) {
            printer.reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void printText(String text) {
        if(!verifyAll()) {
            return;
        }

        try {
            printer.printText(text);
        } catch (Exception ex) {
            printer.reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void printData(byte[] data) {
        if(!verifyAll()) {
            return;
        }

        try {
            printer.printData(data);
        } catch (Exception ex) {
            printer.reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void printImage(Bitmap image) {
        if(!verifyAll()) {
            return;
        }

        try {
            printer.printImage(image);
        } catch (Exception ex) {
            printer.reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void printImage(String base64) {
        if(!verifyAll()) {
            return;
        }

        try {
            printer.printImage(base64);
        } catch (Exception ex) {
            printer.reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void printImage(Bitmap image, int thresholdPercent) {
        if(!verifyAll()) {
            return;
        }

        // A threshold outside 0..100 is replaced by 50; for example, 120 becomes 50. Both ends, 0
        // and 100, are kept.
        if(thresholdPercent < 0 || thresholdPercent > 100) {
            thresholdPercent = 50;
        }

        try {
            printer.printImage(image, thresholdPercent);
        } catch (Exception ex) {
            printer.reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void printImage(String base64, int thresholdPercent) {
        if(!verifyAll()) {
            return;
        }

        // Uses the same clamp as the Bitmap overload: out-of-range values become 50.
        if(thresholdPercent < 0 || thresholdPercent > 100) {
            thresholdPercent = 50;
        }

        try {
            printer.printImage(base64, thresholdPercent);
        } catch (Exception ex) {
            printer.reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Only a PowaException resets the printer and is rethrown as a new one with the same tag and
     * message. Other exceptions pass through with no printer reset.
     */
    @Override
    public void printBarCode(PowaPrintBarCodeType type, String data) throws PowaException {
        if(!verifyAll()) {
            return;
        }

        try {
            printer.printBarCode(type, data);
        } catch (PowaException ex) {
            printer.reset();
            throw new PowaException(ex.getTag(), ex.getMessage());
        }
    }

    @Override
    public void printBarCode(PowaPrintBarCodeType type, byte[] data) throws PowaException {
        if(!verifyAll()) {
            return;
        }

        try {
            printer.printBarCode(type, data);
        } catch (PowaException ex) {
            printer.reset();
            throw new PowaException(ex.getTag(), ex.getMessage());
        }
    }

    /**
     * Follows the same error rule as the bar-code methods: the printer is reset only for a
     * PowaException, which is then rethrown.
     */
    @Override
    public void printQRCode(PowaQRCodeMagnification magnification, PowaQRCodeErrorCorrection errorCorrection, PowaQRCodeMode mode, String data) throws PowaException {
        if(!verifyAll()) {
            return;
        }

        try {
            printer.printQRCode(magnification, errorCorrection, mode, data);
        } catch (PowaException ex) {
            printer.reset();
            throw new PowaException(ex.getTag(), ex.getMessage());
        }
    }

    @Override
    public void printQRCode(PowaQRCodeMagnification magnification, PowaQRCodeErrorCorrection errorCorrection, PowaQRCodeMode mode, byte[] data) throws PowaException {
        if(!verifyAll()) {
            return;
        }

        try {
            printer.printQRCode(magnification, errorCorrection, mode, data);
        } catch (PowaException ex) {
            printer.reset();
            throw new PowaException(ex.getTag(), ex.getMessage());
        }
    }

    /**
     * Keeps a flag in a private preferences file that is 1 while an image is printing and 0
     * otherwise. Because it is written to storage, it outlives the connection, and bound() uses it
     * to spot an image print cut off by a disconnect.
     */
    private TSeriesPrinter.PrintingImage printingImage = new TSeriesPrinter.PrintingImage() {
        @Override
        public void startImagePrinting() {
            SharedPreferences sharedPref = context.getSharedPreferences("printingImageFile",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            //Set printingImage as 1
            editor.putInt("printingImage", 1);
            // commit() writes synchronously, so the flag is stored before printing continues.
            editor.commit();
        }
        @Override
        public void stopImagePrinting() {
            stopImagePrintingInternal();
        }
    };

    /**
     * Shared by the printer callback and by bound(), which clears the flag after recovering the
     * printer.
     */
    void stopImagePrintingInternal()
    {
        SharedPreferences sharedPref = context.getSharedPreferences("printingImageFile",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        //Set printingImage as 0
        editor.putInt("printingImage", 0);
        editor.commit();
    }

    /**
     * Returns 0 when the flag was never written, which bound() treats as no interrupted image.
     */
    private int getImagePrintingState()
    {
        SharedPreferences sharedPref = context.getSharedPreferences("printingImageFile",Context.MODE_PRIVATE);
        return sharedPref.getInt("printingImage",0);
    }

    /**
     * Returns currentState to idle, announces DISCONNECTED, clears both update flags and resets
     * the pending request. It does not unbind the socket or drop the currentMessage reference.
     */
    private void reset() {
        endSending();
        updateConnectionState(ConnectionState.DISCONNECTED);
        isUpdating = false;
        isUpdatingBoot = false;

        if(currentMessage != null) {
            currentMessage.reset();
        }
    }

    /**
     * Sequences are reset before any new request. CONNECTED must be set before the rotation-sensor
     * request, because that request goes through verifyAll and would otherwise be refused. The
     * success callback fires last.
     */
    private void bound() {
        resetSequence();
        updateConnectionState(ConnectionState.CONNECTED);
        requestMCURotationSensorStatus();
        if(printer != null) {
            printer.reset();
            printer.enableStatus();
            // A stored 1 means an image print was in progress when the link dropped. In that case
            // the printer is restarted and the flag cleared, and no line feed is printed.
            int printingImage = getImagePrintingState();
            if(printingImage == 1) {
            printer.restartPrinter();
                stopImagePrintingInternal();
            }
            else if (printLineFeed) {
                printer.printLineFeed();
            }
        }
        PowaPOSCallbackIntMgr.getInstance().onMCUInitialized(PowaPOSEnums.InitializedResult.SUCCESSFUL);
    }

    private void startSending() {
        currentState = MCUState.sending;
    }

    private void endSending() {
        currentState = MCUState.idle;
    }

    private void setupMessage(PowaMsg message) {
        message.setEventReceiver(event);
    }

    /**
     * Binding loss fails silently, while a wrong connection state or a restart/update state is
     * logged. The idle, sending and loading_info states all pass.
     */
    private boolean verifyAll()
    {
        if(connection == null || !connection.isBound())
        {
            return false;
        }

        if(!connectionState.equals(ConnectionState.CONNECTED))
        {
            PowaLog.getInstance().log(TAG, "The MCU is not connected.");
            return false;
        }

        if(currentState.equals(MCUState.restarting) || currentState.equals(MCUState.updating_start) || currentState.equals(MCUState.updating_send) || currentState.equals(MCUState.updating_end))
        {
            PowaLog.getInstance().log(TAG, "Invalid state. MCU is restarting or updating.");
            return false;
        }

        return true;
    }

    /**
     * Setting the same state again is ignored, so listeners are never told of a change that did
     * not happen.
     */
    private void updateConnectionState(ConnectionState newState) {
        if(connectionState.equals(newState)) {
            return;
        }

        connectionState = newState;

        PowaPOSCallbackIntMgr.getInstance().onMCUConnectionStateChanged(connectionState);
    }

    /**
     * Handles socket events: binding, unbinding, errors and every raw incoming frame.
     */
    private PowaDeviceConn.ConnectionEvents receiver = new PowaDeviceConn.ConnectionEvents() {
        // Holds the frame being parsed. It is reset to an empty array after each frame and after
        // any parse error.
        protected byte[] currentData = new byte[0];

        @Override
        public void onBound() {
            // On a normal bind it enters loading_info and starts the info chain. If an update was
            // running, it resends the update start instead.
            if(!isUpdating) {
                currentState = MCUState.loading_info;
                requestFirmwareVersionMessage();
            }
            else {
                sendStartData();
            }
        }

        @Override
        public void onUnbound() {
            // Only the printer is reset, and the state becomes DISCONNECTED; the other helpers are
            // left as they are.
            if(printer != null) {
                printer.reset();
            }

            updateConnectionState(ConnectionState.DISCONNECTED);
        }

        @Override
        public void onError(PowaDeviceConn.Error error) {
            // A failed connection resets and reports an initialization ERROR. A USB read or send
            // failure tears everything down and reconnects after one second on a new thread. Any
            // other error is ignored.
            if(error.equals(PowaDeviceConn.Error.CONNECTION_FAILED))
            {
                reset();
                PowaPOSCallbackIntMgr.getInstance().onMCUInitialized(PowaPOSEnums.InitializedResult.ERROR);
            }
            else if(error.equals(PowaDeviceConn.Error.USB_READING_FAILED) || error.equals(PowaDeviceConn.Error.USB_SENDING_FAILED))
            {
                disconnect();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An interrupted sleep is ignored, and the reconnect still happens.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }

                        connect();
                    }
                }).start();
            }
        }

        @Override
        public void onReceive(byte[] data) {
            try {
                boolean isEvent = false;
                currentData = data;
                PowaMsgHeader header = new PowaMsgHeader(currentData);

                // The frame is dropped when its declared length is shorter than a header.
                if (header.getLength() < PowaMsgHeader.HEADER_LENGTH) //Length of acknowledgement header.
                {
                    currentData = new byte[0];
                    return;
                }

                // The frame is dropped when it holds fewer bytes than a header.
                if (currentData.length < PowaMsgHeader.HEADER_LENGTH) //Length of acknowledgement header.
                {
                    currentData = new byte[0];
                    return;
                }

                // Extra trailing bytes are trimmed to the declared length; for example, 40
                // received bytes with a declared 32 keep the first 32. Some handlers below receive
                // this trimmed copy, and others the original data array.
                if (currentData.length > header.getLength()) {
                    currentData = Arrays.copyOf(currentData, header.getLength());
                }

                // A frame shorter than its declared length is dropped. The next call replaces
                // currentData with its own bytes, so pieces of a frame are not joined.
                if (currentData.length < header.getLength()) {
                    return;
                }

                PowaLog.getInstance().logInternal(TAG, "TSeries received: " + ByteUtils.byteArrayToHexStringPretty(data));
                // Routing is tested in order, and the first match wins: printer, cash drawer, USB,
                // serial port, rotation sensor, MCU, HID, then the pending request.
                if(header.getDeviceType().equals(PowaMsgHeader.DeviceType.PRINTER)) {
                    // Printer acknowledgements go to the printer whole. DATA frames pass only
                    // their payload as an event, and other message types are ignored.
                    if(header.getMessageType().equals(PowaMsgHeader.MessageType.ACKNOWLEDGEMENT)) {
                        printer.onReceive(data);
                    }
                    else if(header.getMessageType().equals(PowaMsgHeader.MessageType.DATA)) {
                        byte[] dataOnly = PowaMsg.getOnlyData(data);
                        printer.onEvent(dataOnly);
                    }
                }
                else if(header.getDeviceType().equals(PowaMsgHeader.DeviceType.CASH_DRAWER)) {
                    cashDrawer.onReceive(data);
                }
                else if(usb.isUSB(header.getDeviceType().getValue())) {
                    usb.onReceive(data);
                }
                else if(ftdi.isFTDI(header.getDeviceType())) {
                    ftdi.onReceived(header.getDeviceType(), currentData);
                }
                else if(header.getDeviceType().equals(PowaMsgHeader.DeviceType.ROTATION_SENSOR)) {
                    byte[] dataOnly = PowaMsg.getOnlyData(data);

                    // The first payload byte is mapped to a status and reported. An empty payload
                    // is ignored.
                    if (dataOnly.length > 0) {
                        PowaPOSEnums.RotationSensorStatus status = PowaPOSEnums.RotationSensorStatus.valueOf(dataOnly[0]);

                        PowaPOSCallbackIntMgr.getInstance().onRotationSensorStatus(status);

                        if(requestRotationSensorStatusMsg != null) {
                            requestRotationSensorStatusMsg.onReceive(currentData);
                        }
                    }
                }
                else if(header.getDeviceType().equals(PowaMsgHeader.DeviceType.MCU)) {
                    byte[] dataOnly = PowaMsg.getOnlyData(data);

                    if(dataOnly.length > 0) {
                        // A first payload byte of 8 reports an attach and 9 reports a detach. In
                        // both cases the affected device type is read from byte 6 of the untrimmed
                        // frame.
                        if(dataOnly[0] == 8)
                        {
                            DeviceType deviceType = DeviceType.getValueOf(data[6]);

                            if(deviceType.equals(DeviceType.CASH_DRAWER)) {
                                PowaPOSCallbackIntMgr.getInstance().onCashDrawerAttached();
                            }
                            else if(ftdi.isFTDI(deviceType)) {
                                ftdi.onFTDIAttached(deviceType);
                            }
                            else {
                                // A type that is neither the cash drawer nor a serial port is
                                // tried as a USB COM port, and an unmatched value (null) is
                                // ignored.
                                PowaUSBCOMPort type = PowaUSBCOMPort.valueOf(data[6]);
                                if (type != null) {
                                    usb.onUSBCOMPortAttached(type);
                                }
                            }

                            isEvent = true;
                        }
                        else if(dataOnly[0] == 9)
                        {
                            DeviceType deviceType = DeviceType.getValueOf(data[6]);

                            if(deviceType.equals(DeviceType.CASH_DRAWER)) {
                                PowaPOSCallbackIntMgr.getInstance().onCashDrawerDetached();
                            }
                            else if(ftdi.isFTDI(deviceType)) {
                                ftdi.onFTDIDetached(deviceType);
                            }
                            else {
                                PowaUSBCOMPort type = PowaUSBCOMPort.valueOf(data[6]);
                                if (type != null) {
                                    PowaPOSCallbackIntMgr.getInstance().onUSBDeviceDetached(type);
                                }
                            }

                            isEvent = true;
                        }
                    }

                    // MCU frames that are not attach or detach events go both to the pending
                    // request and to the USB helper.
                    if(!isEvent) {
                        if (currentMessage != null) {
                            currentMessage.onReceive(currentData);
                        }

                        usb.onReceive(data);
                    }
                }
                else if(hid.isHID(header.getDeviceType())) {
                    byte[] dataOnly = PowaMsg.getOnlyData(data);
                    hid.onReceived(header.getDeviceType(), dataOnly);
                }
                else if(currentMessage != null) {
                    currentMessage.onReceive(currentData);
                }

                // After every handled frame the state returns to idle unless the board is
                // restarting or updating. This ends both sending and loading_info.
                if(!currentState.equals(MCUState.restarting) && !isUpdating) {
                    currentState = MCUState.idle;
                }

                currentData = new byte[0];
            }
            catch (Exception ex)
            {
                // A parse or handler exception clears the buffer and logs the stack trace without
                // changing any connection state.
                currentData = new byte[0];
                StringWriter error = new StringWriter();
                ex.printStackTrace(new PrintWriter(error));
                PowaLog.getInstance().logError(TAG, error.toString());
            }
        }
    };

    /**
     * Receives decoded replies from request messages, and the type of the owning message selects
     * the branch.
     */
    private PowaReqMsg.Receiver messageReceiver = new PowaReqMsg.Receiver() {
        @Override
        public void onReceive(PowaReqMsg owner, byte[] data, Object dataConverted) {
            // Each info step stores its value, clears currentMessage and issues the next request.
            // The order is firmware, then hardware, then serial, then bound().
            if (owner instanceof TSeriesRequestFirmwareVersionMsg) {
                firmwareVersion = dataConverted.toString();
                currentMessage = null;
                requestHardwareVersionMessage();
            }
            else if (owner instanceof TSeriesRequestHardwareVersionMsg) {
                hardwareVersion = dataConverted.toString();
                currentMessage = null;
                requestSerialNumberMessage();
            }
            else if (owner instanceof TSeriesRequestSerialNumberMsg) {
                serialNumber = dataConverted.toString();
                currentState = MCUState.idle;
                currentMessage = null;
                bound();
            }
            else if (owner instanceof TSeriesRequestUpdateStartMsg) {
                if(data[0] == (byte)0xf1)
                {
                }

                // Only a first reply byte of 0xf2 moves the update forward, resetting sequences
                // and sending the image. Any other byte leaves the update waiting in
                // updating_start.
                if(data[0] == (byte)0xf2)
                {
                    PowaMsgHeader.resetAllSequences();
                    PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareUpdateStarted();
                    sendUpdateData();
                }
            }
            else if (owner instanceof TSeriesRequestUpdateBootCodeStartMsg) {
                // A first byte of 0x5a aborts the bootloader update with INVALID_IMAGE and returns
                // to idle. A first byte of 0xf8 starts sending the image.
                if(data[0] == (byte)0x5a)
                {
                    currentMessage = null;
                    PowaMsgHeader.resetAllSequences();
                    isUpdating = false;
                    isUpdatingBoot = false;
                    currentState = MCUState.idle;
                    PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError.INVALID_IMAGE);
                }

                if(data[0] == (byte)0xf8)
                {
                    PowaMsgHeader.resetAllSequences();
                    PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateStarted();
                    sendUpdateData();
                }
            }
            else if (owner instanceof TSeriesRequestUpdateDataMsg) {
                // Any reply to the data message moves on to the end message, whatever its content.
                sendUpdateEnd();
            }
            else if (owner instanceof TSeriesRequestUpdateEndMsg) {
                // isUpdatingBoot is left set here so that the check below can choose the
                // bootloader or the firmware callback. It stays set until the next update or
                // reset().
                currentMessage = null;
                PowaMsgHeader.resetAllSequences();
                isUpdating = false;
                currentState = MCUState.idle;

                if(printer != null) {
                    printer.reset();
                }

                if(!isUpdatingBoot) {
                    PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareUpdateFinished();
                }
                else {
                    PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateFinished();
                }
            }
            else if (owner instanceof TSeriesRequestResetMsg) {
                // Entering restarting makes verifyAll refuse commands until the board is bound
                // again.
                currentState = MCUState.restarting;
            }
            else if(owner instanceof TSeriesMCURequestUsbConfMsg) {
                PowaUSBDeviceInfo info = null;

                // Vendor and product IDs are read big-endian from bytes 1-2 and 3-4; for example,
                // 0x12 0x34 gives 0x1234. Once the reply is longer than one byte, at least five
                // bytes are expected. The first argument of the callback is true only when byte 0
                // is 0x01.
                if(data.length > 1) {
                    int vid = (data[1]&0xff)<<8 | (data[2]&0xff);
                    int pid = (data[3]&0xff)<<8 | (data[4]&0xff);

                    info = new PowaUSBDeviceInfo(vid, pid);
                }

                PowaPOSCallbackIntMgr.getInstance().onUSBDeviceInformation(data[0] == 0x01, info);
            }
            else {
                // Replies with no branch of their own, such as the system-configuration reply,
                // only clear the pending request.
                currentMessage = null;
            }
        }
    };

    /**
     * Attached by setupMessage to outgoing requests so that their send errors come back here.
     */
    private PowaMsg.Event event = new PowaMsg.Event() {
        @Override
        public void onEvent(PowaMsgHeader header, byte[] data) {
        }

        @Override
        public void onError(String error) {
            // While the info chain is loading, an error retries the whole chain from the
            // firmware-version step. In any other state the driver disconnects and reconnects
            // after 500 ms on a new thread.
            if(printer != null) {
                printer.reset();
            }

            if(currentState.equals(MCUState.loading_info))
            {
                requestFirmwareVersionMessage();
            }
            else
            {
                disconnect();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }

                        connect();
                    }
                }).start();
            }
        }
    };
}
