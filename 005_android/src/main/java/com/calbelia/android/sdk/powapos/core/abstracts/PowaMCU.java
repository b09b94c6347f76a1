/*
 * Declares the MCU contract. The firmware history, availability and download requests each come
 * with and without a user and password, and downloads can also name a version. Only
 * getMCUInformation, isFirmwareDownloadNeeded and getConnectionState return a value directly.
 */
package com.calbelia.android.sdk.powapos.core.abstracts;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaDeviceInfo;
import com.calbelia.android.sdk.powapos.common.base.PowaEnums;

import java.util.List;

/**
 * The operations of an MCU. Results arrive through PowaPOSCallback.
 */
public interface PowaMCU extends PowaPeripheral {

    List<PowaDeviceInfo> getMCUInformation();

    void requestMCUFirmwareHistory(String url, String user, String pass);

    void requestMCUFirmwareHistory(String url);

    void checkMCUAvailableFirmware(String url, String user, String pass);

    void checkMCUAvailableFirmware(String url);

    void downloadMCUFirmware(String url);

    void downloadMCUFirmware(String url, String user, String pass);

    void downloadMCUFirmware(String url, String user, String pass, String version);

    void downloadMCUFirmware(String url, String version);

    void restart();

    void requestMCUSystemConfiguration();

    void requestUSBDeviceInformation(PowaPOSEnums.PowaPort port);

    void unlockBootloaderUpdate();

    boolean isFirmwareDownloadNeeded();

    void updateMCUFirmware(byte[] data);

    void updateMCUBootloader(byte[] data);

    void requestMCURotationSensorStatus();

    /**
     * Same signature as PowaDriver.getConnectionState, so a driver implementing both interfaces
     * satisfies them with one method.
     */
    PowaEnums.ConnectionState getConnectionState();
}
