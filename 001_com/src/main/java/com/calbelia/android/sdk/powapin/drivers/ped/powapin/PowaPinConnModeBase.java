/*
 * Serializable base for connection modes that holds a public Callback, set through setCallback,
 * which receives updated device lists through onDataChanged; subclasses supply searchForDevices
 * and onPause.
 */
package com.calbelia.android.sdk.powapin.drivers.ped.powapin;

import com.calbelia.android.powapin.PowaPINDeviceInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Base class for PowaPinConnectionMode
 */
public abstract class PowaPinConnModeBase implements Serializable, PowaPinConnMode {

    public interface Callback {
        void onDataChanged(List<PowaPINDeviceInfo> devices);
    }

    private static final long serialVersionUID = 1L;

    public Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }


}
