/*
 * Base for reading peripheral settings and building a PowaPOS from them. A subclass fills options,
 * whose four keys each name a driver class, then calls setupSDK, which loads each named class by
 * reflection and adds what it gets to a new PowaPOS. getPeripherals returns that PowaPOS, or null
 * before setupSDK has run.
 */
package com.calbelia.android.powapos.peripherals;

import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaDevice;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallback;

import java.lang.reflect.Constructor;
import java.util.Dictionary;
import java.util.Hashtable;

abstract class PowaConfig {
    public static final String SCANNER_CLASS_PATH = "scanner";
    public static final String MCU_CLASS_PATH = "mcu";
    public static final String PRINTER_CLASS_PATH = "printer";
    public static final String CASH_DRAWER_CLASS_PATH = "cash_drawer";

    /**
     * Preset to empty strings; an empty or unloadable class name yields no driver, so an unset key
     * just leaves that peripheral out.
     */
    protected Dictionary<String, String> options = new Hashtable<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(SCANNER_CLASS_PATH, "");
            put(MCU_CLASS_PATH, "");
            put(PRINTER_CLASS_PATH, "");
            put(CASH_DRAWER_CLASS_PATH, "");
        }
    };

    protected final static String TAG = "PowaConfig";
    protected Context context;
    protected PowaPeripheralCallback peripheralCallback;
    protected PowaPOS peripherals;

    public PowaConfig(Context context, PowaPeripheralCallback peripheralCallback) {
        this.context = context;
        this.peripheralCallback = peripheralCallback;
    }

    public abstract void createSDK();

    public PowaPOS getPeripherals() {
        return peripherals;
    }

    public String getOption(String key) {
        return options.get(key);
    }

    public enum Loaded {
        SUCCESS, ERROR
    }

    protected void setupSDK() {
        this.peripherals = new PowaPOS(this.context, this.peripheralCallback);
        PowaDevice powaMCU = null;
        PowaDevice powaPrinter = null;
        PowaDevice powaCashDrawer = null;

        String option = getOption(MCU_CLASS_PATH);
        // A loaded class that is not a PowaDevice makes this cast throw ClassCastException and
        // ends setup; null comes only from a class that cannot be found or built.
        powaMCU = (PowaDevice) createPeripheralDriver(option);

        option = getOption(SCANNER_CLASS_PATH);
        PowaDevice powaScanner = (PowaDevice) createPeripheralDriver(option);

        // addPeripheral also connects, so the scanner connects before the MCU or any printer.
        if (powaScanner != null) {
            peripherals.addPeripheral(powaScanner);
        }

        // Printer and cash drawer are only loaded separately when there is no MCU
        if (powaMCU != null) {
            peripherals.addPeripheral(powaMCU);
        } else {
            option = getOption(PRINTER_CLASS_PATH);
            powaPrinter = (PowaDevice) createPeripheralDriver(option);
            if (powaPrinter != null) {
                peripherals.addPeripheral(powaPrinter);
            }

            option = getOption(CASH_DRAWER_CLASS_PATH);
            powaCashDrawer = (PowaDevice) createPeripheralDriver(option);
            if (powaCashDrawer != null) {
                peripherals.addPeripheral(powaCashDrawer);
            }
        }
    }

    /**
     * Needs a class name Class.forName resolves and a public constructor taking one Context; any
     * failure, including an empty name, returns null rather than throwing.
     */
    protected Object createPeripheralDriver(String path) {
        Object peripheralObj = null;
        Class<?> peripheralClass;

        try {
            peripheralClass = Class.forName(path);

            Constructor<?> constructor;

            constructor = peripheralClass.getConstructor(Context.class);

            peripheralObj = constructor.newInstance(this.context);
        } catch (Exception e) {
            return null;
        }

        return peripheralObj;
    }
}
