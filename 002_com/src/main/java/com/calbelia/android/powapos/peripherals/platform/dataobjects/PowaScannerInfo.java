/*
 * Holds scanner details as public fields, which callers can fill one at a time by field name
 * through setField.
 */
package com.calbelia.android.powapos.peripherals.platform.dataobjects;

import java.lang.reflect.Field;

public class PowaScannerInfo {

    public String  serialNumber;
    public String friendlyName;
    public String hardwareVersion;
    public String firmwareVersion;
    public String modelNumber;
    public String manufacturingDate;
    public Integer fullChargeThreshold;
    public Integer lowBatteryThreshold;
    public Integer cutOffThreshold;
    public Integer autoSleepTime;
    public String bluetoothName;
    public String macAddress;

    public void setField(String field, Object value) {
        try {
            // Only fields declared on this class are found, so an unknown name throws here and
            // nothing is set.
            Field declaredField = PowaScannerInfo.class.getDeclaredField(field);
            // The value must fit the field's type: setField("autoSleepTime", 30) autoboxes to
            // Integer and is stored, while "30" throws and is silently ignored.
            declaredField.set(this,value);
        } catch (Exception ignored) { }
    }

}
