package com.calbelia.android.sdk.powapos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.sdk.powapos.common.base.PowaDriver;
import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.sdk.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaCashDrawer;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaMCU;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaPeripheral;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaPrinter;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaScanner;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaUSB;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaUSBFTDI;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackInt;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;
import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaDeviceInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaPrinterSettingsInfo;
import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaScannerInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaUSBDeviceInfo;
import com.calbelia.android.sdk.powapos.drivers.s10.PowaS10Scanner;
import com.calbelia.android.sdk.powapos.drivers.tseries.PowaTSeries;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class is the main class used by the SDK. Programs make use of this class in order to interact with
 * the external peripherals.
 */
public class PowaPOS {

    protected static final String TAG = "PowaPOS";

    protected Context context;	//the current application context
    protected List<PowaPeripheral> peripherals;
    protected PowaPOSCallback externalCallback;

    protected PowaMCU mcu;
    protected PowaUSB usb;
    protected PowaUSBFTDI ftdi;
    protected PowaPrinter printer;
    protected PowaCashDrawer cashDrawer;
    protected PowaScanner scanner;

    /**
     * Default constructor
     */
    protected PowaPOS () {}

    /**
     * Main constructor
     * @param context  Current application context
     * @param callback The class to be used as the callback matching {@link PowaPOSCallback}
     */
    public PowaPOS (Context context, PowaPOSCallback callback) {

        // The context is needed here for the package name and later for constructing drivers in
        // initializeMCU and initializeScanner, so a null context fails fast instead of failing
        // later.
        if(context == null)
            throw new PowaException(TAG, "The context cannot be null.");

        this.context = context;
        this.externalCallback = callback;
        this.peripherals = new ArrayList<>();

        // The anonymous internalCallback is a field initializer, so it already exists here: Java
        // runs field initializers before the constructor body. Its id is the host application's
        // package name.
        internalCallback.setId(context.getPackageName());
        // Registers with the process-wide callback manager singleton, so peripheral events reach
        // this instance. dispose() removes the same listener; an instance that is never disposed
        // stays registered with the singleton.
        PowaPOSCallbackIntMgr.getInstance().addListener(internalCallback);
    }

    /**
     * Retrieves the version of the SDK in use
     * @return the version
     */
    public String getPowaPOSSDKVersion(){
        // The SDK version is read from a properties resource bundled on the classpath.
        Properties config = new Properties();
        InputStream in = getClass().getClassLoader().getResourceAsStream("com/calbelia/android/sdk/powapos/sdkInfo.properties");

        // Any failure, including a missing resource that leaves the stream null, is caught, and an
        // empty string is returned. A resource that lacks the sdk.version key yields null from
        // getProperty.
        try {
            config.load(in);
            return config.getProperty("sdk.version");
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // region on new intent

    /**
     * To be used on the 'onNewIntent' method of the consuming activity. Passes intents being triggered
     * from external actions to the SDK for further processing
     * @param context Current application context
     * @param intent  The new intent originating from outside the application
     */
    public static void onNewIntent(Context context, Intent intent) {

        // Only USB accessory-attached and device-attached intents are forwarded, and any other
        // action is ignored. LocalBroadcastManager delivers the intent only to receivers
        // registered inside this process, such as the SDK's own drivers.
        if(UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction()) || UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    // endregion

    // region peripherals

    /**
     * Add a peripheral used by the SDK and link to the appropriate drivers if necessary
     * @param peripheral The peripheral to be added to the SDK
     */
    public void addPeripheral(PowaPeripheral peripheral) {
        if(peripheral == null)
            throw new PowaException(TAG, "The peripheral cannot be null.");

        // The list is null only when the protected no-argument constructor was used. In that case
        // the peripheral is neither stored nor connected, and the method returns without error.
        if(peripherals == null)
            return;

        // These checks are independent rather than else-if, because one peripheral object may
        // implement several roles and then fills every matching slot. Adding a second peripheral
        // of the same type replaces the slot, but the earlier object stays in the list.
        if(peripheral instanceof PowaPrinter)
            this.printer = (PowaPrinter)peripheral;

        if(peripheral instanceof PowaCashDrawer)
            this.cashDrawer = (PowaCashDrawer)peripheral;

        if(peripheral instanceof PowaUSB)
            this.usb = (PowaUSB)peripheral;

        if(peripheral instanceof PowaUSBFTDI)
            this.ftdi = (PowaUSBFTDI)peripheral;

        if(peripheral instanceof PowaScanner)
            this.scanner = (PowaScanner)peripheral;

        if(peripheral instanceof PowaMCU)
            this.mcu = (PowaMCU)peripheral;

        // The peripheral joins the list before connect() is called, so dispose() also disconnects
        // it even if connect() throws.
        peripherals.add(peripheral);

        //if the peripheral has a driver, initialize it once added
        if(peripheral instanceof PowaDriver) {
            PowaDriver driver = (PowaDriver)peripheral;
            driver.connect();
        }

    }

    /**
     * Disposes all information used by the SDK. This must be called if the SDK is temporarily or
     * permanently disabled.
     */
    public void dispose() {

        // remove the callback
        PowaPOSCallbackIntMgr.getInstance().removeListener(internalCallback);

        if (this.peripherals != null) {

            //disconnect each peripheral that has a driver
            for (PowaPeripheral peripheral: this.peripherals) {
                if (peripheral instanceof PowaDriver) {
                    PowaDriver driver = (PowaDriver)peripheral;
                    driver.disconnect();
                }
            }
            this.peripherals.clear();

        }

        // After these assignments, the guarded methods below throw PowaException until peripherals
        // are added again. Because context is now null, initializeMCU and initializeScanner would
        // pass a null context to new drivers.
        this.mcu = null;
        this.usb = null;
        this.printer = null;
        this.scanner = null;
        this.cashDrawer = null;
        this.ftdi = null;
        this.context = null;
    }

    // endregion

    // region mcu

    /**
     * Retrieves a PowaMCU object that allows the consuming application to interact with the MCU
     * @return A valid PowaMCU object or null if no initialization has been performed
     */
    public PowaMCU getMCU(){ return mcu; }

    /**
     * Initializes the PowaMCU object that will be used to interact with the MCU with a newline
     * appended to all transmissions
     */
    public void initializeMCU() {
        // The current MCU driver is disconnected before it is replaced. Otherwise the old driver
        // would stay connected alongside the new one, since addPeripheral only overwrites the mcu
        // field.
        if( mcu != null && mcu instanceof PowaDriver){
            ((PowaDriver) mcu).disconnect();
        }
        // This local variable shadows the field. addPeripheral assigns the field by type and then
        // connects the new driver. With no argument, a newline is appended to every transmission.
        PowaTSeries mcu = new PowaTSeries(context, true);
        addPeripheral(mcu);
    }

    /**
     * Initializes the PowaMCU object that will be used to interact with the MCU
     * passing the option to append a newline to all transmissions
     * @param appendLF option to append a newline character
     */
    public void initializeMCU(boolean appendLF) {
        if( mcu != null && mcu instanceof PowaDriver){
            ((PowaDriver) mcu).disconnect();
        }
        // Same replacement sequence as initializeMCU(), with the newline option supplied by the
        // caller.
        PowaTSeries mcu = new PowaTSeries(context, appendLF);
        addPeripheral(mcu);
    }

    /**
     * Retrieves the information of the attached devices
     */
    public List<PowaDeviceInfo> getMCUInformation() {
        // Each operation requires its peripheral slot to be filled, either through addPeripheral
        // or an initialize method. Otherwise it throws PowaException rather than returning a
        // default value.
        if(mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        return mcu.getMCUInformation();
    }

    /**
     * Determines if a firmware download is needed for the connected MCU
     */
    public boolean isMCUFirmwareDownloadNeeded() {
        if(mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        return mcu.isFirmwareDownloadNeeded();
    }

    /**
     * Requests the current system configuration of the connected MCU
     */
    public void requestMCUSystemConfiguration() {
        if(mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        mcu.requestMCUSystemConfiguration();
    }

    /**
     * Restarts the connected MCU
     */
    public void resetMCU() {
        if(mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        mcu.restart();
    }

    /**
     * Updates the firmware of the connected MCU with the given firmware data
     * @param firmwarePath The firmware upgrade data
     */
    public void updateMCUFirmware(byte[] firmwarePath) {
        if(mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        mcu.updateMCUFirmware(firmwarePath);
    }

    /**
     * Unlocks the POWA Bootloader of the connected MCU to accept a bootloader file for update
     */
    public void unlockBootloaderUpdate() {
        if(mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        mcu.unlockBootloaderUpdate();
    }

    /**
     * Updates the POWA Bootloader of the connected MCU with the given binary POWA Bootloader
     * @param bootloaderPath The binary POWA Bootloader data
     */
    public void updateMCUBootloader(byte[] bootloaderPath) {
        if(mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        mcu.updateMCUBootloader(bootloaderPath);
    }

    /**
     * Requests the rotation status of the connected MCU
     */
    public void requestMCURotationSensorStatus() {
        if(mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        mcu.requestMCURotationSensorStatus();
    }

    // endregion

    // region usb

    /**
     * Retrieves a PowaUSB object that allows the consuming application to interact with an attached
     * USB object
     * @return A PowaUSB object
     */
    public PowaUSB getUSB() {
        return this.usb;
    }

    /**
     * Writes a byte array to the specified port
     * @param comPort Refer to the PowaUSBCOMPort
     * @param data Refer to the byte array
     */
    public void writeUSBData(PowaPOSEnums.PowaUSBCOMPort comPort, byte[] data) {
        // The USB slot is checked, not the MCU slot, even though the message names the MCU.
        if(usb == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        usb.writeUSBData(comPort, data);
    }

    // endregion

    // region ftdi

    /**
     * Retrieves a PowaUSBFTDI object that allows the consuming application to interact with the USB
     * device
     */
    public PowaUSBFTDI getUSBFtdi() {
        return this.ftdi;
    }

    /**
     * Opens the FTDI port
     * @param ftdiPort Refer to the PowaFTDIPort
     */
    public void openFTDIPort(PowaPOSEnums.PowaFTDIPort ftdiPort) {
        // All FTDI operations require the ftdi slot to have been filled by addPeripheral.
        if(ftdi == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        ftdi.openFTDIPort(ftdiPort);
    }

    /**
     * Closes the FTDI port if already opened
     * @param ftdiPort Refer to the PowaFTDIPort
     */
    public void closeFTDIPort(PowaPOSEnums.PowaFTDIPort ftdiPort) {
        if(ftdi == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        ftdi.closeFTDIPort(ftdiPort);
    }

    /**
     * Sets the different FTDI Port settings
     * @param ftdiPort Refer to the PowaFTDIPort
     * @param ftdiBaudRate Refer to the PowaFTDIBaud
     * @param ftdiParity Refer to the PowaFTDIParity
     * @param ftdiStopBits Refer to the PowaFTDIStopBits
     * @param ftdiDataBits Refer to the PowaFTDIDataBits
     */
    public void setFTDIPortConfiguration(PowaPOSEnums.PowaFTDIPort ftdiPort, PowaPOSEnums.PowaFTDIBaud ftdiBaudRate, PowaPOSEnums.PowaFTDIParity ftdiParity,
                                         PowaPOSEnums.PowaFTDIStopBits ftdiStopBits, PowaPOSEnums.PowaFTDIDataBits ftdiDataBits) {
        if(ftdi == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        ftdi.setFTDIPortConfiguration(ftdiPort, ftdiBaudRate, ftdiParity, ftdiStopBits, ftdiDataBits);
    }

    /**
     * Requests the current FTDI Port configuration settings
     * @param ftdiPort Refer to the PowaFTDIPort
     */
    public void requestFTDIPortConfiguration(PowaPOSEnums.PowaFTDIPort ftdiPort) {
        if(ftdi == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        ftdi.requestFTDIPortConfiguration(ftdiPort);
    }

    /**
     * Sets the Port control lines (RTS and DTR) signal state
     * @param ftdiPort Refer to PowaFTDIPort
     * @param rtsFlag RTS signal state
     * @param dtrFlag DTR signal state
     * @param rtsControl RTS Control Lines State for Auto mode
     * @param dtrControl DTR Control Lines State for Auto mode
     */
    public void setFTDIPortControlLineState(PowaPOSEnums.PowaFTDIPort ftdiPort, boolean rtsFlag, boolean dtrFlag, boolean rtsControl, boolean dtrControl) {
        if(ftdi == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        ftdi.setFTDIPortControlLineState(ftdiPort, rtsFlag, dtrFlag, rtsControl, dtrControl);
    }

    /**
     * Requests the current Port control lines (RTS and DTR) state
     * @param ftdiPort Refer to the PowaFTDIPort
     */
    public void requestSerialPortControlLineState(PowaPOSEnums.PowaFTDIPort ftdiPort) {
        if(ftdi == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        ftdi.requestFTDIPortControlLineState(ftdiPort);
    }

    /**
     * Writes a byte array to the specified port
     * @param ftdiPort Refer to the PowaFTDIPort
     * @param data Refer to the byte array
     */
    public void writeFTDIData(PowaPOSEnums.PowaFTDIPort ftdiPort, byte[] data) {
        if(ftdi == null)
            throw new PowaException(TAG, "MCU has not been initialized. Invoke the addPeripheral method.");

        ftdi.writeFTDIData(ftdiPort, data);
    }

    // endregion

    // region printer

    /**
     * Retrieves a PowaPrinter object that allows the consuming application to interact with the
     * connected Printer
     * @return A PowaPrinter object
     */
    public PowaPrinter getPrinter(){ return this.printer; }

    /**
     * Sets the Printer to start receipt printing mode
     */
    public void startReceipt(){
        // All printer calls only delegate to the stored printer; the receipt flow starts with
        // startReceipt, then the content calls, then printReceipt.
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.startReceipt();
    }

    /**
     * Triggers actual printing of data on the receipt printing mode
     */
    public void printReceipt(){
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.printReceipt();
    }

    /**
     * Resets all settings on the connected Printer
     */
    public void resetPrinter() {
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.resetPrinter();
    }

    /**
     * Change the Printer settings based from the settings set in the PowaPrinterSettingsInfo object
     * @param printerSettings Refer to PowaPrinterSettingsInfo
     */
    public void setPrinterSettings(PowaPrinterSettingsInfo printerSettings){
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.setPrinterSettings(printerSettings);
    }

    /**
     * Set the code page of the connected printer
     * @param codePage Refer to PowaCodePage
     */
    public void setCodePage(PowaPOSEnums.PowaCodePage codePage){
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.setCodePage(codePage);
    }

    /**
     * Set the font of the connected printer
     * @param font Refer to PowaPrintFont
     */
    public void setFont(PowaPOSEnums.PowaPrintFont font){
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.setFont(font);
    }

    /**
     * Set the format of the connected printer
     * @param format Refer to PowaPrintFormat
     */
    public void setFormat(PowaPOSEnums.PowaPrintFormat format){
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.setFormat(format);
    }

    /**
     * Prints a string of text on the connected printer
     * @param text The string to be printed
     */
    public void printText(String text) throws PowaException{
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.printText(text);
    }

    /**
     * Prints a byte array on the connected printer
     * @param data The byte array to be printed
     */
    public void printData(byte[] data) {
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.printData(data);
    }

    /**
     * Prints a Bitmap to the connected printer
     * @param image The Bitmap to be printed
     */
    public void printImage(Bitmap image){
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.printImage(image);
    }

    /**
     * Prints a Bitmap encoded as a base64 string to the connected printer
     * @param base64 The string containing the Base64 image on it
     */
    public void printImage(String base64){
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.printImage(base64);
    }

    /**
     * Prints a bar code on the connected printer
     * @param type The bar code type to be printed
     * @param data A string containing the data to be printed on the bar code
     */
    public void printBarCode(PowaPOSEnums.PowaPrintBarCodeType type, String data) throws PowaException{
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.printBarCode(type, data);
    }

    /**
     * Prints a QR code on the connected printer
     * @param qrCodeSize The QR Code magnification specifying the size of the QR code to print
     */
    public void printQRCode(PowaPOSEnums.PowaQRCodeMagnification qrCodeSize, PowaPOSEnums.PowaQRCodeErrorCorrection qrCodeCorrection, PowaPOSEnums.PowaQRCodeMode qrMode, String data){
        if(printer == null)
            throw new PowaException(TAG, "Printer has not been initialized. Invoke the addPeripheral method.");

        printer.printQRCode(qrCodeSize, qrCodeCorrection, qrMode, data);
    }

    // endregion

    // region cash drawer

    /**
     * Retrieves a PowaCashDrawer object that allows the consuming application to interact with
     * an attached cash drawer
     * @return A PowaCashDrawer object
     */
    public PowaCashDrawer getCashDrawer(){ return this.cashDrawer; }

    /**
     * Triggers the connected cash drawer's command for opening itself
     */
    public void openCashDrawer() {
        // All cash drawer calls require the cash drawer slot to be filled; the status arrives
        // later through onCashDrawerStatus.
        if(cashDrawer == null)
            throw new PowaException(TAG, "Cash Drawer has not been initialized. Invoke the addPeripheral method.");

        cashDrawer.openCashDrawer();
    }

    /**
     * Triggers the connected cash drawer to respond with the status of the cash drawer
     */
    public void requestCashDrawerStatus() {
        if(cashDrawer == null)
            throw new PowaException(TAG, "Cash Drawer has not been initialized. Invoke the addPeripheral method.");

        cashDrawer.requestCashDrawerStatus();
    }

    // endregion

    // region scanner

    /**
     * Retrieves a PowaScanner object that allows the consuming application to interact with an
     * attached scanner
     * @return A PowaScanner object
     */
    public PowaScanner getScanner(){ return this.scanner; }

    /**
     * Initializes the Scanner object that will be used to interact with the Scanner
     */
    public void initializeScanner() {
        // The previous scanner driver is disconnected before a new one is added, for the same
        // reason as with the MCU.
        if( scanner != null && scanner instanceof PowaDriver){
            ((PowaDriver) scanner).disconnect();
        }
        // The local variable shadows the field; addPeripheral stores it in the scanner slot and
        // connects it.
        PowaScanner scanner = new PowaS10Scanner(context);
        addPeripheral(scanner);
    }

    /**
     * Retrieves the current information from the selected scanner
     * @return The current information of the selected scanner
     */
    public PowaScannerInfo getScannerInformation() {
        // All scanner calls require the scanner slot to be filled, through initializeScanner or
        // addPeripheral.
        if(scanner == null)
            throw new PowaException(TAG, "Scanner has not been initialized. Invoke the addPeripheral method.");

        return scanner.getScannerInformation();
    }

    /**
     * Retrieves the list of available scanners attached to the device
     * @return The list of the current available scanners
     */
    public List<PowaDeviceObject> getAvailableScanners() {
        if(scanner == null)
            throw new PowaException(TAG, "Scanner has not been initialized. Invoke the addPeripheral method.");

        return scanner.getAvailableScanners();
    }

    /**
     * Selects the current scanner that will be used to read data from the scanner
     * @param device The selected scanner
     */
    public void selectScanner(PowaDeviceObject device) {
        if(scanner == null)
            throw new PowaException(TAG, "Scanner has not been initialized. Invoke the addPeripheral method.");

        scanner.selectScanner(device);
    }

    // endregion

    // region internal callback

    protected PowaPOSCallbackInt internalCallback = new PowaPOSCallbackInt("PowaPosSDKListener") {


        // region peripheral callbacks

        @Override
        public void onAlert(final String title, final String desc) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onAlert(title, desc);
                    }
                });
        }

        // endregion

        // region mcu callbacks

        @Override
        public void onMCUInitialized(final PowaPOSEnums.InitializedResult result) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUInitialized(result);
                    }
                });
        }

        @Override
        public void onMCUConnectionStateChanged(final PowaEnums.ConnectionState newState) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUConnectionStateChanged(newState);
                    }
                });
        }

        @Override
        public void onMCUSystemConfiguration(final Map<String, String> configuration) {

            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUSystemConfiguration(configuration);
                    }
                });
        }

        @Override
        public void onUSBDeviceInformation(final boolean enabled, final PowaUSBDeviceInfo deviceInfo) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onUSBDeviceInformation(enabled, deviceInfo);
                    }
                });
        }

        // endregion

        // region mcu bootloader update callbacks

        @Override
        public void onMCUBootloaderUpdateFailed(final PowaPOSEnums.BootloaderUpdateError error) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUBootloaderUpdateFailed(error);
                    }
                });
        }

        @Override
        public void onMCUBootloaderUpdateStarted() {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUBootloaderUpdateStarted();
                    }
                });
        }

        // The percentage is forwarded unchanged, and progress events are queued on the main looper
        // in the order they are posted.
        @Override
        public void onMCUBootloaderUpdateProgress(final int percentage) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUBootloaderUpdateProgress(percentage);
                    }
                });
        }

        @Override
        public void onMCUBootloaderUpdateFinished() {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUBootloaderUpdateFinished();
                    }
                });
        }

        // endregion

        // region mcu firmware update callbacks

        @Override
        public void onMCUFirmwareHistoryResult(final PowaPOSEnums.PowaFirmwareHistoryResult result, final ArrayList<PowaFirmwareInfo> data) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUFirmwareHistoryResult(result, data);
                    }
                });
        }

        @Override
        public void onMCUAvailableFirmwareResult(final PowaPOSEnums.PowaFirmwareAvailableResult result, final PowaFirmwareInfo data) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUAvailableFirmwareResult(result, data);
                    }
                });
        }

        @Override
        public void onMCUFirmwareDownloaded(final PowaPOSEnums.PowaFirmwareDownloadResult result, final PowaFirmwareInfo firmwareInfo, final byte[] firmwareData) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUFirmwareDownloaded(result, firmwareInfo, firmwareData);
                    }
                });
        }

        @Override
        public void onMCUFirmwareUpdateStarted() {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUFirmwareUpdateStarted();
                    }
                });
        }

        @Override
        public void onMCUFirmwareUpdateProgress(final int percentage) {

            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUFirmwareUpdateProgress(percentage);
                    }
                });
        }

        @Override
        public void onMCUFirmwareUpdateFinished() {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onMCUFirmwareUpdateFinished();
                    }
                });
        }

        // endregion

        // region printer and cash drawer callbacks

        @Override
        public void onPrintJobResult(final PowaPOSEnums.PrintJobResult result) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onPrintJobResult(result);
                    }
                });
        }

        @Override
        public void onPrinterOutOfPaper() {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onPrinterOutOfPaper();
                    }
                });
        }

        @Override
        public void onCashDrawerAttached() {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onCashDrawerAttached();
                    }
                });
        }

        @Override
        public void onCashDrawerDetached() {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onCashDrawerDetached();
                    }
                });
        }

        @Override
        public void onRotationSensorStatus(final PowaPOSEnums.RotationSensorStatus value) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onRotationSensorStatus(value);
                    }
                });
        }

        @Override
        public void onCashDrawerStatus(final PowaPOSEnums.CashDrawerStatus value) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onCashDrawerStatus(value);
                    }
                });
        }

        // endregion

        // region usb callbacks

        @Override
        public void onUSBDeviceAttached(final PowaPOSEnums.PowaUSBCOMPort type){
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onUSBDeviceAttached(type);
                    }
                });
        }

        @Override
        public void onUSBDeviceDetached(final PowaPOSEnums.PowaUSBCOMPort type){
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onUSBDeviceDetached(type);
                    }
                });
        }

        // The received byte array is passed to the main thread as it is, so the receiver sees the
        // same array reference.
        @Override
        public void onUSBReceivedData(final PowaPOSEnums.PowaUSBCOMPort port, final byte[] receivedData){
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onUSBReceivedData(port, receivedData);
                    }
                });
        }

        // endregion

        // region ftdi only callbacks

        @Override
        public void onFTDIDeviceAttached(final PowaPOSEnums.PowaFTDIPort ftdiPort) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onFTDIDeviceAttached(ftdiPort);
                    }
                });
        }

        @Override
        public void onFTDIDeviceDetached(final PowaPOSEnums.PowaFTDIPort ftdiPort) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onFTDIDeviceDetached(ftdiPort);
                    }
                });
        }

        @Override
        public void onFTDIDeviceOpened(final PowaPOSEnums.PowaFTDIPort ftdiPort) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onFTDIDeviceOpened(ftdiPort);
                    }
                });
        }

        @Override
        public void onFTDIPortConfiguration(final PowaPOSEnums.PowaFTDIPort ftdiPort, final PowaPOSEnums.PowaFTDIBaud baud, final PowaPOSEnums.PowaFTDIDataBits dataBits, final PowaPOSEnums.PowaFTDIParity parity, final PowaPOSEnums.PowaFTDIStopBits stopBits) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onFTDIPortConfiguration(ftdiPort, baud, dataBits, parity, stopBits);
                    }
                });
        }

        @Override
        public void onFTDIPortControlLineState(final PowaPOSEnums.PowaFTDIPort ftdiPort, final boolean rtsFlag, final boolean dtrFlag, final boolean rtsControl, final boolean dtrControl) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onFTDIPortControlLineState(ftdiPort, rtsFlag, dtrFlag, rtsControl, dtrControl);
                    }
                });
        }

        @Override
        public void onFTDIReceivedData(final PowaPOSEnums.PowaFTDIPort ftdiPort, final byte[] receivedData) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onFTDIReceivedData(ftdiPort, receivedData);
                    }
                });
        }

        // endregion

        // region HID callbacks

        @Override
        public void onHIDDeviceAttached(final PowaPOSEnums.PowaHIDPort interfaceType, final PowaPOSEnums.PowaHIDType type) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onHIDDeviceAttached(interfaceType, type);
                    }
                });
        }

        @Override
        public void onHIDDeviceDetached(final PowaPOSEnums.PowaHIDPort interfaceType, final PowaPOSEnums.PowaHIDType type) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onHIDDeviceDetached(interfaceType, type);
                    }
                });
        }

        @Override
        public void onHIDReceivedData(final PowaPOSEnums.PowaHIDPort interfaceType, final PowaPOSEnums.PowaHIDType type, final byte[] receivedData) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onHIDReceivedData(interfaceType, type, receivedData);
                    }
                });
        }

        // endregion

        // region scanner callbacks

        @Override
        public void onScannerInitialized(final PowaPOSEnums.InitializedResult result) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onScannerInitialized(result);
                    }
                });
        }

        @Override
        public void onScannerConnectionStateChanged(final PowaEnums.ConnectionState newState) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onScannerConnectionStateChanged(newState);
                    }
                });
        }

        // Two onScannerRead overloads exist, one for raw bytes and one for text, and each is
        // forwarded to the matching external overload.
        @Override
        public void onScannerRead(final byte[] data) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onScannerRead(data);
                    }
                });
        }

        @Override
        public void onScannerRead(final String data) {
            if(externalCallback != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        externalCallback.onScannerRead(data);
                    }
                });
        }

        // endregion

    };

    // endregion
}
