/*
 * Declares the FTDI port contract: every call names its PowaFTDIPort first, and the configuration
 * and control-line setters each have a request counterpart.
 */
package com.calbelia.android.sdk.powapos.core.abstracts;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIBaud;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIDataBits;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIParity;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIPort;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIStopBits;

/**
 * The operations on the FTDI serial ports. Replies and data arrive through PowaPOSCallback.
 */
public interface PowaUSBFTDI extends PowaPeripheral {

    void openFTDIPort(PowaFTDIPort port);

    void closeFTDIPort(PowaFTDIPort port);

    /**
     * Takes baud, parity, stop bits, data bits, while PowaPOSCallback.onFTDIPortConfiguration
     * reports baud, data bits, parity, stop bits, so match the values by type rather than by
     * position.
     */
    void setFTDIPortConfiguration(PowaFTDIPort port, PowaFTDIBaud baud, PowaFTDIParity parity, PowaFTDIStopBits stopBits, PowaFTDIDataBits dataBits);

    void requestFTDIPortConfiguration(PowaFTDIPort port);

    void setFTDIPortControlLineState(PowaFTDIPort port, boolean rtsState, boolean dtrState, boolean rtsUsage, boolean dtrUsage);

    void requestFTDIPortControlLineState(PowaFTDIPort port);

    void writeFTDIData(PowaFTDIPort port, byte[] data);
}
