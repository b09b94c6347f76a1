/*
 * Connects a weighing scale on a given port to the app's Callback: requests are handed to a
 * ScaleController, and its replies come back through scaleControllerCB to mListener. initialise
 * must run first. It builds the controller and asks for the current unit, and the first non-null
 * unit reply sets isInitialized and fires onScaleReady. Incoming port data is filtered by port
 * before it reaches the controller, and a detach clears isInitialized. Errors are moved onto the
 * main thread and delivered only while isConnected() still holds.
 */
package com.calbelia.android.powapos.accessory.scale;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calbelia.android.powapos.accessory.abstraction.PowaFtdiBase;
import com.calbelia.android.sdk.powapos.PowaPOS;
import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

public class PowaBrecknellScale implements PowaFtdiBase {

    /**
     * Set in the constructor to the simple class name and used as the log tag for detach messages.
     */
    String TAG;

    PowaPOS powaPOS;
    ScaleController scaleController;
    PowaPOSEnums.PowaFTDIPort ftdiPort;
    Callback mListener;
    /**
     * Stays false until the first unit reply that maps to a known unit, and is reset on detach;
     * isConnected() and error delivery both depend on it.
     */
    boolean isInitialized;

    /**
     * Each constant holds the byte the scale sends for that unit in a current-unit reply, compared
     * after the top bit is cleared.
     */
    public static enum WEIGHT_UNIT {
        g((byte) 0x31), kg((byte) 0x32), oz((byte) 0x33), lb((byte) 0x34),lb_oz((byte) 0x35);
        public byte value;

        private WEIGHT_UNIT(byte value) {
            this.value = value;
        }

        public byte getValue(){
            return value;
        }

        /**
         * Linear search over the constants; an unmatched byte returns null, which onUnitRequested
         * receives as is, and the scale does not become ready.
         */
        public static WEIGHT_UNIT fromValue(byte inValue) {
            for (WEIGHT_UNIT wu : WEIGHT_UNIT.values()) {
                if (wu.getValue() == inValue)
                    return wu;
            }
            return null;
        }

        /**
         * Exact, case-sensitive match on the constant name, so "kg" yields kg while "KG" yields
         * null; every comparison is logged with an empty tag.
         */
        public static WEIGHT_UNIT fromName(String name) {
            for (WEIGHT_UNIT wu : WEIGHT_UNIT.values()) {
                Log.d("", name + " vs " + wu.name());
                if (wu.name().equals(name))
                    return wu;
            }
            return null;
        }

    }

    /**
     * TIMEOUT comes from the controller's per-command timer, QUEUE_FULL from a rejected request,
     * and WRONG_PROTOCOL from any exception while parsing received data.
     */
    public static enum ERROR {
        BRECKNELL_SCALE_TIMEOUT, BRECKNELL_SCALE_QUEUE_FULL, BRECKNELL_WRONG_PROTOCOL
    }

    public static interface Callback {
        public void onScaleReady();

        public void onScaleDetached();

        public void onWeightUpdate(String weight, ScaleStatus scaleStatus);

        public void onStatusUpdate(ScaleStatus status);

        public void onUnitRequested(WEIGHT_UNIT newUnit);

        public void onUnitChanged(WEIGHT_UNIT newUnit, ScaleStatus status);

        public void onMaxRequested(String value);

        public void onError(ERROR error);
    }


    /**
     * Only stores references; no port is bound and nothing is sent until initialise is called.
     */
    public PowaBrecknellScale(PowaPOS powaPOS, Callback mListener) {
        TAG = PowaBrecknellScale.class.getSimpleName();

        this.powaPOS = powaPOS;
        this.mListener = mListener;
    }

    //basic
    public boolean isConnected() {
        // Needs both a completed unit handshake and an MCU whose connection state is CONNECTED; a
        // null MCU gives false.
        return isInitialized && powaPOS.getMCU() != null && powaPOS.getMCU().getConnectionState() == PowaEnums.ConnectionState.CONNECTED;
    }

    /**
     * Queues a request, and the result arrives later through onWeightUpdate; any exception is
     * printed and swallowed, so the caller gets no return signal.
     */
    public void getWeight() {
        try {
            scaleController.getWeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getStatus() {
        try {
            scaleController.getStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getUnit() {
        try {
            scaleController.getUnit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getMaxWeight() {
        try {
            scaleController.getMaxWeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The scale's answer is delivered through onUnitChanged, possibly with a status block.
     */
    public void changeUnit() {
        try {
            scaleController.changeUnit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the zero-key command; a status packet sent in reply reaches onStatusUpdate, because
     * status packets are accepted in any state.
     */
    public void activateZero() {
        try {
            scaleController.pressZeroKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pressHoldKey() {
        try {
            scaleController.pressHoldKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pressOffKey() {
        try {
            scaleController.pressOffKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //PowaFtdiBase impl
    @Override
    public void initialise(PowaPOSEnums.PowaFTDIPort ftdiPort) {
        // A new controller with an empty queue is built on every call, even when already
        // initialized; only the handshake request is skipped in that case.
        try {
            this.ftdiPort = ftdiPort;
            // scaleControllerCB is a field initialiser, so it is already non-null when the
            // constructor finishes and is safe to pass here.
            scaleController = new ScaleController(powaPOS, ftdiPort, scaleControllerCB);
            // The unit request acts as the handshake, because its reply is what sets
            // isInitialized.
            if (!isInitialized)
                scaleController.getUnit();
            else
                PowaLog.getInstance().logError("", "PowaBrecknellScale already initialized");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFTDIReceivedData(PowaPOSEnums.PowaFTDIPort ftdiPort, byte[] data) {
        try {
            // Data arriving on any other port is ignored.
            if (this.ftdiPort != ftdiPort)
                return;//bail out

            // The controller buffers partial chunks, so one call may produce zero, one or several
            // callbacks.
            scaleController.onReceive(data);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public PowaPOSEnums.PowaFTDIPort getFtdiPort() {
        return ftdiPort;
    }

    @Override
    public String getFtdiDriverName() {
        return PowaBrecknellScale.class.getSimpleName();
    }

    @Override
    public void onFTDIDeviceDetached(PowaPOSEnums.PowaFTDIPort ftdiPort) {
        // Clearing isInitialized makes isConnected() false, so errors still queued for the main
        // thread are dropped; the controller remains until the next initialise replaces it.
        if (this.ftdiPort == ftdiPort) {
            PowaLog.getInstance().log(TAG, "Brecknell Scale on " + ftdiPort.name() + " has been detached");
            isInitialized = false;
            mListener.onScaleDetached();
        }
    }
    //PowaFtdiBase impl -end-

    // callback implementation for the ScaleController
    ScaleController.Callback scaleControllerCB = new ScaleController.Callback() {
        @Override
        public void onWeightUpdate(String weight, ScaleStatus scaleStatus) {
            try {
                mListener.onWeightUpdate(weight, scaleStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUnitRequested(WEIGHT_UNIT newUnit) {
            try {
                // Readiness fires once per initialisation. A null unit, from an unrecognised byte,
                // is still passed to onUnitRequested but does not mark the scale ready.
                if (!isInitialized && newUnit != null) {
                    isInitialized = true;
                    mListener.onScaleReady();
                }

                mListener.onUnitRequested(newUnit);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUnitChanged(final WEIGHT_UNIT newUnit, ScaleStatus scaleStatus) {
            try {
                mListener.onUnitChanged(newUnit, scaleStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStatusUpdate(ScaleStatus scaleStatus) {
            try {
                mListener.onStatusUpdate(scaleStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMaxRequested(String maxWeight) {
            try {
                mListener.onMaxRequested(maxWeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(final ERROR error) {
            try {
                // Errors can be raised on the timeout thread, so they are posted to the main
                // looper; isConnected() is checked when the post runs, not when it is queued.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isConnected()) {
                            mListener.onError(error);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Bound to the main looper at construction, so posted runnables always run on the UI thread.
     */
    Handler  mainHandler = new Handler(Looper.getMainLooper());
}
