package com.calbelia.android.sdk.powapos.core.dataobjects;

/**
 * A firmware version published for the MCU, with its description.
 */
public class PowaFirmwareInfo {

    private String version;
    private String versionInfo;

    /**
     * Both fields are set only here and the class has no setters, so an instance never changes.
     */
    public PowaFirmwareInfo(String version, String versionInfo) {
        this.version = version;
        this.versionInfo = versionInfo;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionInfo() {
        return versionInfo;
    }
}
