package com.calbelia.android.powapos.peripherals.platform.base;

/**
 * This class contains enums which are only applicable to this SDK
 */
public class PowaPOSEnums {

    /**
     * DeviceInfo types
     */
    public enum DeviceInfoType {
        /**
         * Indicates MCU
         */
        MCU((byte)0x01),

        /**
         * Indicates Printer
         */
        PRINTER((byte) 0x02);

        /**
         * Byte value sent or received on the wire for this type.
         */
        private byte value;

        DeviceInfoType(byte value) {
            this.value = value;
        }

        /**
         * Returns null when no constant matches, so callers must check for null. For example
         * valueOf((byte) 0x03) gives null.
         */
        public static DeviceInfoType valueOf(byte byteValue) {
            DeviceInfoType result = null;
            for (DeviceInfoType type : DeviceInfoType.values()) {
                if (type.getValue() == byteValue) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * USBCOM port types for communicating with peripherals
     */
    public enum PowaUSBCOMPort {
        /**
         * First USBCOM port
         */
        USBCOM_1((byte) 0x05),

        /**
         * Second USBCOM port
         */
        USBCOM_2((byte) 0x06);

        /**
         * Port byte; it is also used as the header DeviceType value when writing USB data.
         */
        private byte value;

        PowaUSBCOMPort(byte value) {
            this.value = value;
        }

        /**
         * Returns null for any byte other than 0x05 or 0x06.
         */
        public static PowaUSBCOMPort valueOf(byte byteValue) {
            PowaUSBCOMPort result = null;
            for (PowaUSBCOMPort type : PowaUSBCOMPort.values()) {
                if (type.getValue() == byteValue) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Result of the initialization of a device
     */
    public enum InitializedResult {
        /**
         * The initialization was successfully
         */
        SUCCESSFUL((byte)0x01),

        /**
         * The initialization failed
         */
        ERROR((byte)0x00);

        /**
         * SUCCESSFUL is 0x01 and ERROR is 0x00, the reverse of PrintJobResult, where 0x00 means
         * success.
         */
        private byte value;

        InitializedResult(byte value) {
            this.value = value;
        }

        /**
         * Returns null for any byte other than 0x00 or 0x01, so an unknown byte is neither success
         * nor error.
         */
        public static InitializedResult valueOf(byte byteValue) {
            InitializedResult result = null;
            for (InitializedResult type : InitializedResult.values()) {
                if (type.getValue() == byteValue) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * The Cash Drawer status
     */
    public enum CashDrawerStatus {
        /**
         * The cash drawer is closed
         */
        CLOSED((byte)0x01),

        /**
         * The cash drawer is Open
         */
        OPEN((byte)0x00);

        /**
         * CLOSED is 0x01 and OPEN is 0x00; the order is easy to misread as a boolean "is open".
         */
        private byte value;

        CashDrawerStatus(byte value) {
            this.value = value;
        }

        /**
         * Returns null for any byte other than 0x00 or 0x01.
         */
        public static CashDrawerStatus valueOf(byte byteValue) {
            CashDrawerStatus result = null;
            for (CashDrawerStatus type : CashDrawerStatus.values()) {
                if (type.getValue() == byteValue) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * The Rotation Sensor status
     */
    public enum RotationSensorStatus {
        /**
         * The rotation sensor is on the primary state
         */
        PRIMARY((byte)0x00),

        /**
         * The rotation sensor is on the rotated state
         */
        ROTATED((byte)0x01);

        /**
         * PRIMARY is 0x00 and ROTATED is 0x01.
         */
        private byte value;

        RotationSensorStatus(byte value) {
            this.value = value;
        }

        /**
         * Returns null for any byte other than 0x00 or 0x01.
         */
        public static RotationSensorStatus valueOf(byte byteValue) {
            RotationSensorStatus result = null;
            for (RotationSensorStatus type : RotationSensorStatus.values()) {
                if (type.getValue() == byteValue) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Result of the print job
     */
    public enum PrintJobResult {
        /**
         * The printing was successfully
         */
        SUCCESSFUL((byte) 0x00),

        /**
         * The printing process has been aborted
         */
        ABORTED((byte) 0x01),

        /**
         * The printer is out of paper
         */
        OUT_OF_PAPER((byte) 0x02),

        /**
         * The printer has recovered from an error and is ready again
         */
        READY((byte) 0x03),

        /**
         * The printer head is up
         */
        ERROR_HEAD_UP((byte) 0x04),

        /**
         * The printer stopped because it ran out of paper
         */
        ERROR_OUT_OF_PAPER((byte) 0x05),

        /**
         * The printer reported an error while receiving data
         */
        ERROR_RECEIVING_DATA((byte) 0x06),

        /**
         * The printer reported a voltage error
         */
        ERROR_VOLTAGE((byte) 0x07),

        /**
         * The printer reported a thermal or motor error
         */
        ERROR_THERMAL_MOTOR((byte) 0x08),

        /**
         * The printer reported a hardware error, or did not answer
         */
        ERROR_HARDWARE((byte) 0x09);

        /**
         * Here 0x00 means success, unlike InitializedResult, where 0x01 does.
         */
        private byte value;

        PrintJobResult(byte value) {
            this.value = value;
        }

        /**
         * Returns null for any byte other than 0x00, 0x01 or 0x02.
         */
        public static PrintJobResult valueOf(byte byteValue) {
            PrintJobResult result = null;
            for (PrintJobResult type : PrintJobResult.values()) {
                if (type.getValue() == byteValue) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Boot loader update failure reason
     */
    public enum BootloaderUpdateError {

        /**
         * Indicates the bootloader image is invalid
         */
        INVALID_IMAGE((byte)0x01),

        /**
         * Indicates the bootloader update has not been unlocked
         */
        UPDATE_NOT_ALLOWED((byte)0x02);

        /**
         * INVALID_IMAGE is 0x01 and UPDATE_NOT_ALLOWED 0x02.
         */
        private byte value;

        BootloaderUpdateError(byte value) {
            this.value = value;
        }

        /**
         * Returns null for any other byte, including 0x00, so a failure callback may receive null.
         */
        public static BootloaderUpdateError valueOf(byte byteValue) {
            BootloaderUpdateError result = null;
            for (BootloaderUpdateError type : BootloaderUpdateError.values()) {
                if (type.getValue() == byteValue) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Printer code pages. The value is the printer command selecting the page (ESC t n); CP_KANJI
     * holds the commands that enter ([0..1]) and cancel ([2..3]) the Kanji mode.
     */
    public enum PowaCodePage {
        CP_DEFAULT(new byte[]{0x1B, 0x74, 0x00}),
        CP_USA(new byte[]{0x1B, 0x74, 0x00}),
        CP_MULTILINGUAL(new byte[]{0x1B, 0x74, 0x02}),
        CP_PORTUGUESE(new byte[]{0x1B, 0x74, 0x03}),
        CP_CANADIAN_FRENCH(new byte[]{0x1B, 0x74, 0x04}),
        CP_NORDIC(new byte[]{0x1B, 0x74, 0x05}),
        CP_WINDOWS_1252(new byte[]{0x1B, 0x74, 0x10}),
        CP_CYRILLIC(new byte[]{0x1B, 0x74, 0x11}),
        CP_LATIN_2(new byte[]{0x1B, 0x74, 0x12}),
        CP_KANJI(new byte[]{0x1C, 0x26, 0x1C, 0x2E});

        private byte[] value;

        PowaCodePage(byte[] value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }
    }

    /**
     * Printing speed, the n of the printer command ESC s n. AUTOMATIC lets the printing quality
     * choose the speed.
     */
    public enum PowaPrintingSpeed {
        AUTOMATIC((byte) 0x00),
        SPEED_SLOW((byte) 0x01),
        SPEED_MEDIUM((byte) 0x02),
        SPEED_FAST((byte) 0x03);

        private byte value;

        PowaPrintingSpeed(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Bar code types. [0] is the m of the printer command GS k m n; the CODE_128 types add the code
     * set in [1].
     */
    public enum PowaPrintBarCodeType {
        UPC_A(new byte[]{0x41}),
        UPC_E(new byte[]{0x42}),
        JAN_EAN_13(new byte[]{0x43}),
        JAN_EAN_8(new byte[]{0x44}),
        CODE_39(new byte[]{0x45}),
        ITF(new byte[]{0x46}),
        CODE_128_A(new byte[]{0x49, 'A'}),
        CODE_128_B(new byte[]{0x49, 'B'}),
        CODE_128_C(new byte[]{0x49, 'C'});

        private byte[] value;

        PowaPrintBarCodeType(byte[] value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }
    }

    /**
     * QR code data modes, valued as the QR mode indicators.
     */
    public enum PowaQRCodeMode {
        NUMERIC((byte) 0x01),
        ALPHANUMERIC((byte) 0x02),
        LATIN_JAPANESE_8BIT((byte) 0x04),
        KANJI((byte) 0x08);

        private byte value;

        PowaQRCodeMode(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * QR code module size; the value fills the low three bits of the QR options byte.
     */
    public enum PowaQRCodeMagnification {
        X1((byte) 0x01),
        X2((byte) 0x02),
        X3((byte) 0x03),
        X4((byte) 0x04),
        X5((byte) 0x05),
        X6((byte) 0x06),
        X7((byte) 0x07);

        private byte value;

        PowaQRCodeMagnification(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * QR code error correction level; the value fills bits 3 and 4 of the QR options byte.
     */
    public enum PowaQRCodeErrorCorrection {
        LOW((byte) 0x00),
        MEDIUM((byte) 0x08),
        QUARTILE((byte) 0x10),
        HIGH((byte) 0x18);

        private byte value;

        PowaQRCodeErrorCorrection(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Printer fonts; the value is the printer command ESC M n.
     */
    public enum PowaPrintFont {
        FONT_A(new byte[]{0x1B, 0x4D, 0x00}),
        FONT_B(new byte[]{0x1B, 0x4D, 0x01});

        private byte[] value;

        PowaPrintFont(byte[] value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }
    }

    /**
     * Print formats; the value is the printer command (ESC ! n for the print mode, ESC a n for the
     * alignment).
     */
    public enum PowaPrintFormat {
        NORMAL(new byte[]{0x1B, 0x21, 0x00}),
        BOLD(new byte[]{0x1B, 0x21, 0x08}),
        DOUBLE_HEIGHT(new byte[]{0x1B, 0x21, 0x10}),
        DOUBLE_WIDTH(new byte[]{0x1B, 0x21, 0x20}),
        UNDERLINE(new byte[]{0x1B, 0x21, (byte) 0x80}),
        ALIGN_LEFT(new byte[]{0x1B, 0x61, 0x00}),
        ALIGN_CENTER(new byte[]{0x1B, 0x61, 0x01}),
        ALIGN_RIGHT(new byte[]{0x1B, 0x61, 0x02});

        private byte[] value;

        PowaPrintFormat(byte[] value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }
    }

    /**
     * Result of a firmware history request
     */
    public enum PowaFirmwareHistoryResult { SUCCESSFUL, CONNECTION_ERROR }

    /**
     * Result of a check for an available firmware
     */
    public enum PowaFirmwareAvailableResult { AVAILABLE, NOT_AVAILABLE, CONNECTION_ERROR }

    /**
     * Result of a firmware download
     */
    public enum PowaFirmwareDownloadResult { SUCCESSFUL, FAILURE, CONNECTION_ERROR }

    /**
     * USB ports of the MCU; the value is the port's device type.
     */
    public enum PowaPort {
        USB_INTERNAL((byte) 0x04),
        USB_EXTERNAL_1((byte) 0x05),
        USB_EXTERNAL_2((byte) 0x06);

        private byte value;

        PowaPort(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * FTDI serial ports of the MCU; the value is the port's device type, which carries its data.
     */
    public enum PowaFTDIPort {
        FTDI_1((byte) 0x07),
        FTDI_2((byte) 0x08);

        private byte value;

        PowaFTDIPort(byte value) {
            this.value = value;
        }

        /**
         * Returns null for any byte other than 0x07 or 0x08.
         */
        public static PowaFTDIPort valueOf(byte byteValue) {
            for (PowaFTDIPort type : PowaFTDIPort.values()) {
                if (type.getValue() == byteValue) {
                    return type;
                }
            }
            return null;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * FTDI port baud rates
     */
    public enum PowaFTDIBaud {
        BAUD_1200((byte) 0x01),
        BAUD_2400((byte) 0x02),
        BAUD_4800((byte) 0x03),
        BAUD_9600((byte) 0x04),
        BAUD_19200((byte) 0x05),
        BAUD_38400((byte) 0x06),
        BAUD_57600((byte) 0x07),
        BAUD_115200((byte) 0x08);

        private byte value;

        PowaFTDIBaud(byte value) {
            this.value = value;
        }

        public static PowaFTDIBaud valueOf(byte byteValue) {
            for (PowaFTDIBaud type : PowaFTDIBaud.values()) {
                if (type.getValue() == byteValue) {
                    return type;
                }
            }
            return null;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * FTDI port parity
     */
    public enum PowaFTDIParity {
        NONE((byte) 0x00),
        ODD((byte) 0x01),
        EVEN((byte) 0x02),
        MARK((byte) 0x03),
        SPACE((byte) 0x04);

        private byte value;

        PowaFTDIParity(byte value) {
            this.value = value;
        }

        public static PowaFTDIParity valueOf(byte byteValue) {
            for (PowaFTDIParity type : PowaFTDIParity.values()) {
                if (type.getValue() == byteValue) {
                    return type;
                }
            }
            return null;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * FTDI port stop bits
     */
    public enum PowaFTDIStopBits {
        STOP_BITS_1((byte) 0x01),
        STOP_BITS_2((byte) 0x02);

        private byte value;

        PowaFTDIStopBits(byte value) {
            this.value = value;
        }

        public static PowaFTDIStopBits valueOf(byte byteValue) {
            for (PowaFTDIStopBits type : PowaFTDIStopBits.values()) {
                if (type.getValue() == byteValue) {
                    return type;
                }
            }
            return null;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * FTDI port data bits
     */
    public enum PowaFTDIDataBits {
        DATA_BITS_7((byte) 0x07),
        DATA_BITS_8((byte) 0x08);

        private byte value;

        PowaFTDIDataBits(byte value) {
            this.value = value;
        }

        public static PowaFTDIDataBits valueOf(byte byteValue) {
            for (PowaFTDIDataBits type : PowaFTDIDataBits.values()) {
                if (type.getValue() == byteValue) {
                    return type;
                }
            }
            return null;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * HID ports of the MCU; the value is the port's device type.
     */
    public enum PowaHIDPort {
        HID_1((byte) 0x0A),
        HID_2((byte) 0x0B);

        private byte value;

        PowaHIDPort(byte value) {
            this.value = value;
        }

        public static PowaHIDPort valueOf(byte byteValue) {
            for (PowaHIDPort type : PowaHIDPort.values()) {
                if (type.getValue() == byteValue) {
                    return type;
                }
            }
            return null;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Kinds of HID device, valued as the USB HID boot interface protocol.
     */
    public enum PowaHIDType {
        KEYBOARD((byte) 0x01),
        MOUSE((byte) 0x02);

        private byte value;

        PowaHIDType(byte value) {
            this.value = value;
        }

        public static PowaHIDType valueOf(byte byteValue) {
            for (PowaHIDType type : PowaHIDType.values()) {
                if (type.getValue() == byteValue) {
                    return type;
                }
            }
            return null;
        }

        public byte getValue() {
            return value;
        }
    }
}
