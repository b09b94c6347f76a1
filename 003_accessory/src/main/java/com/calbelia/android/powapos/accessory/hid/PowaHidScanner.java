/*
 * Collects keystrokes from a keyboard-type HID device into one scan and delivers it once keys stop
 * arriving. Each visual key moves the scanner from IDLE to DECODING, reporting the start once, and
 * hands its bytes to SliceTimer. SliceTimer appends them to a 256-byte buffer and starts a fresh
 * thread that sleeps 300 ms. Only the thread started last still matches validThreadId when it
 * wakes, so the scan is emitted 300 ms after the final key. That thread copies and resets the
 * buffer and posts to the main looper, where the state returns to IDLE and onScanFinishedDecoding
 * receives the bytes. Control keys are forwarded at once.
 */
package com.calbelia.android.powapos.accessory.hid;

import android.os.Handler;
import android.os.Looper;

import com.calbelia.android.powapos.accessory.abstraction.PowaHidKeyDecoder;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class PowaHidScanner extends PowaHidKeyDecoder{

    enum STATE {IDLE, DECODING}
    STATE curState;

    public interface Callback {
        void onScannerReady();
        void onScannerDetached();
        void onScanStartDecoding();
        void onScanFinishedDecoding(byte[] scanData);
        void onControlKeyScanned(PowaHidKeyDecoder.CONTROL_KEY key);
    }
    Callback mCallback;
    SliceTimer slicer;
    /**
     * Holds the receivedCounter value at the previous delivered scan, and the difference is logged
     * for each scan.
     */
    long prevCounter = 0;

    public PowaHidScanner(Callback callback) {
        super();
        curState = STATE.IDLE;
        mCallback = callback;
        slicer = new SliceTimer();
    }

    @Override
    public void onHIDDeviceAttached(PowaPOSEnums.PowaHIDPort hidPort, PowaPOSEnums.PowaHIDType hidType) {
        if (hidType == PowaPOSEnums.PowaHIDType.KEYBOARD){
            port = hidPort;
            mCallback.onScannerReady();
        }
    }

    @Override
    public void onHIDDeviceDetached(PowaPOSEnums.PowaHIDPort hidPort, PowaPOSEnums.PowaHIDType hidType) {
        if (port == hidPort) {
            mCallback.onScannerDetached();
        }
    }

    @Override
    public boolean isDeviceMatchingHidType(PowaPOSEnums.PowaHIDType hidType, byte[] packet) {
        if (hidType == PowaPOSEnums.PowaHIDType.KEYBOARD){
            return true;
        }else {
            return false;
        }
    }

    static public PowaHidScanner create(Callback callback){
        return (new PowaHidScanner(callback));
    }

    @Override
    protected void onVisualKeyPressed(byte[] keyUTF8) {
        // The start is reported only on the first key of a scan, because the state returns to IDLE
        // only when a scan is delivered.
        if (curState == STATE.IDLE){
            curState = STATE.DECODING;
            mCallback.onScanStartDecoding();
        }
        slicer.onReceive(keyUTF8);
    }

    @Override
    protected void onControlKeyPressed(PowaHidKeyDecoder.CONTROL_KEY key) {
        mCallback.onControlKeyScanned(key);
    }

    class SliceTimer{
        Object lock = new Object();
        final long factor = 1000000; // to get milliseconds (assume
                                                    // nano-second)
        Handler handler;
        public SliceTimer() {
            validThreadId = new AtomicLong();
            // Bound to the main looper, so completion callbacks run on the main thread whichever
            // timeout thread fires.
            handler = new Handler(Looper.getMainLooper());
        }

        class TimeoutRunnable implements Runnable{
            @Override
            public void run() {
                try {
                    // This is the quiet period: a new key within 300 ms starts a newer thread, and
                    // this one then fails the id check.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // only the most recently started thread delivers the scan
                if (validThreadId.get() == Thread.currentThread().getId()) {
                    PowaLog.getInstance().logErrorInternal("",
                            "Timeout in thread id: " + Thread.currentThread().getId());
                    // copy the packet and deliver it on the main thread
                    int tempOffset = offset;
                    // offset is zeroed before the copy so that keys arriving afterwards begin a
                    // new scan. tempOffset bounds the copy, e.g. 13 one-byte keys copy
                    // packet[0..13).
                    offset = 0;
                    final byte[] resp = Arrays.copyOfRange(packet, 0, tempOffset);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread and sets IDLE again, so the next key reports
                            // a new start.
                            curState = STATE.IDLE;
                            long diff = receivedCounter - prevCounter;
                            prevCounter = receivedCounter;
                            PowaLog.getInstance().logErrorInternal("", "last scan length: " + Long.toString(diff));
                            mCallback.onScanFinishedDecoding(resp);
                        }
                    });
                }
            }
        }

        Thread timeOutThread;
        AtomicLong validThreadId;
        int offset = 0;
        byte[] packet = new byte[256];
        long waitTime;
        long prev, diff;

        public void onReceive(byte[] chunck) {
            // Every chunk spawns its own thread, and storing its id makes every earlier thread
            // skip delivery.
            timeOutThread = new Thread(new TimeoutRunnable());
            validThreadId.set(timeOutThread.getId());
            timeOutThread.start();
            // The copy is clipped to the space left, so bytes beyond 256 are dropped, e.g. at
            // offset 250 a 10-byte chunk copies only 6.
            int len = Math.max(0, Math.min(chunck.length, packet.length - offset));
            System.arraycopy(chunck, 0, packet, offset, len);
            offset += len;
            PowaLog.getInstance().logInternal("", "new thread with id: " + Long.toString(validThreadId.get()));
        }
    }
}
