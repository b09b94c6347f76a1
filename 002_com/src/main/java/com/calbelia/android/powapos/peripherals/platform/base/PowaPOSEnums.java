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
        OUT_OF_PAPER((byte) 0x02);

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
        INVALID_IMAGE((byte)0x01);

        /**
         * INVALID_IMAGE, 0x01, is the only defined reason.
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
}
