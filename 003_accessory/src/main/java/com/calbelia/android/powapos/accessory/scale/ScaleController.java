/*
 * Serialises commands to the scale. Each request from BrecknellScaleMessageBuilder goes into a
 * FIFO queue, and only one command is in flight at a time; its expected state is copied into
 * curState so that parseComingMessage knows what a reply means. onReceive feeds raw chunks to the
 * packet checker and parses each completed packet. A recognised reply calls onMessageReceived,
 * which stops the timer and sends the next queued command. If no reply arrives before the timeout,
 * the queue, state and partial packet buffer are all cleared and BRECKNELL_SCALE_TIMEOUT is
 * reported. curState is shared by the sending path, the parser and the timeout thread.
 */
package com.calbelia.android.powapos.accessory.scale;

import com.calbelia.android.sdk.powapos.PowaPOS;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.sdk.powapos.common.utils.ByteUtils;
import com.calbelia.android.sdk.common.utils.TimeoutThread;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

import java.util.LinkedList;

class ScaleController {

    String TAG = "ScaleController";

    PowaPOS powaPOS;
    PowaPOSEnums.PowaFTDIPort scaleFtdiPort;
    Callback mListener;

    BrecknellScalePacketChecker brecknellScalePacketChecker;
    BrecknellMessenger brecknellMessenger;

    /**
     * The check is size() > QUEUE_MAX, so a request is rejected only when 21 are already waiting;
     * together with the one in flight, 22 commands can be outstanding.
     */
    private int QUEUE_MAX = 20;

    /**
     * Reply parsing has branches only for WAITING_WEIGHT, WAITING_CURRENT_UNIT,
     * WAITING_UNIT_CHANGE and WAITING_MAX; status packets are recognised whatever the state.
     */
    enum STATE {
        IDLE, WAITING_WEIGHT, WAITING_STATUS, WAITING_UNIT_CHANGE,
        WAITING_CURRENT_UNIT, WAITING_MAX, WAITING_ZERO_KEY,
        WAITING_HOLD_KEY, WAITING_OFF_KEY, WAITING_OPOS_SUPPORT, WAITING_IS_OPOS_AVAILABLE
    }

    /**
     * Written by sendMessage, by the parser on each handled reply, by goNextMessage and by the
     * timeout thread.
     */
    STATE curState;

    public static interface Callback {
        public void onWeightUpdate(String weight, ScaleStatus scaleStatus);

        public void onStatusUpdate(ScaleStatus status);

        public void onUnitRequested(PowaBrecknellScale.WEIGHT_UNIT newUnit);

        public void onUnitChanged(PowaBrecknellScale.WEIGHT_UNIT newUnit, ScaleStatus status);

        public void onMaxRequested(String value);

        public void onError(PowaBrecknellScale.ERROR error);
    }

    /**
     * A fresh packet checker and messenger mean no buffered bytes or queued commands carry over
     * from an earlier controller.
     */
    public ScaleController(PowaPOS powaPOS, PowaPOSEnums.PowaFTDIPort scaleFtdiPort, Callback mListener) {
        curState = STATE.IDLE;//default state

        this.powaPOS = powaPOS;
        this.scaleFtdiPort = scaleFtdiPort;
        this.mListener = mListener;

        brecknellScalePacketChecker = new BrecknellScalePacketChecker();
        brecknellMessenger = new BrecknellMessenger();
    }

    //start messages
    public void getWeight() {
        // Every request method follows this pattern: the builder supplies both the command bytes
        // and the state to wait in.
        BrecknellScaleMessageBuilder.OutputMessage message = BrecknellScaleMessageBuilder.buildRequestWeightMessage();
        brecknellMessenger.addAndSendMessage(message);
    }

    public void getStatus() {
        BrecknellScaleMessageBuilder.OutputMessage message = BrecknellScaleMessageBuilder.buildRequestStatusMessage();
        brecknellMessenger.addAndSendMessage(message);
    }

    public void changeUnit() {
        BrecknellScaleMessageBuilder.OutputMessage message = BrecknellScaleMessageBuilder.buildChangeUnitMessage();
        brecknellMessenger.addAndSendMessage(message);
    }

    public void getUnit() {
        BrecknellScaleMessageBuilder.OutputMessage message = BrecknellScaleMessageBuilder.buildRequestUnitMessage();
        brecknellMessenger.addAndSendMessage(message);
    }

    public void getMaxWeight() {
        BrecknellScaleMessageBuilder.OutputMessage message = BrecknellScaleMessageBuilder.buildRequestMaxWeightMessage();
        brecknellMessenger.addAndSendMessage(message);
    }

    public void pressZeroKey() {
        BrecknellScaleMessageBuilder.OutputMessage message = BrecknellScaleMessageBuilder.buildPressZeroKeyMessage();
        brecknellMessenger.addAndSendMessage(message);
    }

    public void pressHoldKey() {
        BrecknellScaleMessageBuilder.OutputMessage message = BrecknellScaleMessageBuilder.buildPressHoldKeyMessage();
        brecknellMessenger.addAndSendMessage(message);
    }

    public void pressOffKey() {
        BrecknellScaleMessageBuilder.OutputMessage message = BrecknellScaleMessageBuilder.buildPressOffKeyMessage();
        brecknellMessenger.addAndSendMessage(message);
    }

    public void getOposSupport() {
        BrecknellScaleMessageBuilder.OutputMessage message = BrecknellScaleMessageBuilder.buildRequestOposSupportMessage();
        brecknellMessenger.addAndSendMessage(message);
    }

    public void isOposAvailable() {
        BrecknellScaleMessageBuilder.OutputMessage message = BrecknellScaleMessageBuilder.buildRequestIsOposAvailableMessage();
        brecknellMessenger.addAndSendMessage(message);
    }
    //end messages

    public void onReceive(byte[] data) {
        PowaLog.getInstance().logInternal(TAG, "Brecknell Message chunk: " + ByteUtils.byteArrayToHexStringPretty(data));
        try {
            // A packet may be split across chunks, so the checker keeps the partial bytes and
            // reports empty until a whole packet is present.
            brecknellScalePacketChecker.insert(data);
            if (brecknellScalePacketChecker.isEmpty()) {
                PowaLog.getInstance().logInternal(TAG, "Message incomplete, lets wait for 'STX' on next chunk");
                return;
            }
            // One chunk can complete several packets, and they are parsed in arrival order.
            while (!brecknellScalePacketChecker.isEmpty()) {
                byte[] message = brecknellScalePacketChecker.pop();

                PowaLog.getInstance().logInternal(TAG, "Brecknell Message Completed: " + ByteUtils.byteArrayToHexStringPretty(message));
                parseComingMessage(message);
            }
        } catch (Exception e) {
            // Any exception, such as an index past the end of a truncated packet inside a decoder,
            // is reported as a protocol error; onMessageReceived is not reached, so the pending
            // command's timer keeps running.
            e.printStackTrace();
            mListener.onError(PowaBrecknellScale.ERROR.BRECKNELL_WRONG_PROTOCOL);
        }
    }

    void parseComingMessage(byte[] message) {
        // A valid packet starts with a line feed (0x0A). A second byte of 0x53 marks a status
        // packet, which is handled before the state is consulted.
        if ((message[0] ) == 0x0A) {
            //valid message
            if ((message[1])  == 0x53) {
                //status message
                ScaleStatus scaleStatus = ScaleStatus.newInstance(message, 2);

                // The status bytes begin after the 0x0A and 0x53 header.
                mListener.onStatusUpdate(scaleStatus);
                //notify that is it ready
                curState = STATE.IDLE;
                // A status packet completes whichever command is pending, even if a weight or unit
                // reply was expected.
                brecknellMessenger.onMessageReceived();
            } else if (curState == STATE.WAITING_WEIGHT) {
                // The weight text begins right after the leading 0x0A.
                WeightDecoder wd = WeightDecoder.newInstance(message, 1);

                //notify back
                mListener.onWeightUpdate(wd.getWeight(), wd.getStatus());
                curState = STATE.IDLE;//notify that is it ready
                brecknellMessenger.onMessageReceived();
            } else if (curState == STATE.WAITING_CURRENT_UNIT) {
                // Only a 4-byte packet counts as a unit reply; any other length leaves the command
                // pending. Example: {0x0A, 0xB2, x, x} gives 0xB2 & 0x7F = 0x32, which is kg.
                if (message.length == 4) {
                    byte valueNoParity = (byte) ((message[1]) & 0x7F);
                    mListener.onUnitRequested(PowaBrecknellScale.WEIGHT_UNIT.fromValue(valueNoParity));
                    //notify that is it ready
                    curState = STATE.IDLE;
                    brecknellMessenger.onMessageReceived();
                }
            } else if (curState == STATE.WAITING_UNIT_CHANGE) {
                UnitChangeDecoder ud = UnitChangeDecoder.newInstance(message, 1);
                mListener.onUnitChanged(ud.getNewUnit(), ud.getStatus());
                //notify that is it ready
                curState = STATE.IDLE;
                brecknellMessenger.onMessageReceived();
            } else if(curState == STATE.WAITING_MAX) {
                // The maximum is formatted with lb as the unit, whatever unit the scale is
                // currently using.
                String max = MaxWeightDecoder.formatMaxWeight(message, PowaBrecknellScale.WEIGHT_UNIT.lb, 1);
                mListener.onMaxRequested(max);

                //notify that is it ready
                curState = STATE.IDLE;
                brecknellMessenger.onMessageReceived();
            }
        } else {
            // A packet with any other leading byte still releases the queue, whereas a 0x0A packet
            // that matches no branch leaves the command waiting for its timer.
            PowaLog.getInstance().logInternal(TAG, "Not attended Brecknell Scale message");
            brecknellMessenger.onMessageReceived();
        }
    }

    /**
     * curMesg is non-null exactly while a command awaits its reply; the messages list is also the
     * lock for queue and slot changes.
     */
    class BrecknellMessenger {
        TimeoutThread timeoutThread;
        BrecknellScaleMessageBuilder.OutputMessage curMesg = null;
        private LinkedList<BrecknellScaleMessageBuilder.OutputMessage> messages = new LinkedList<BrecknellScaleMessageBuilder.OutputMessage>();

        public void addAndSendMessage(BrecknellScaleMessageBuilder.OutputMessage newMessage) {
            synchronized (messages) {
                if (messages.size() > QUEUE_MAX) {
                    PowaLog.getInstance().logError(TAG, "Last message sent to scale discarded. Message queue is full. Slow the frequency which you call the scale methods.");
                    mListener.onError(PowaBrecknellScale.ERROR.BRECKNELL_SCALE_QUEUE_FULL);
                    return;
                }
                PowaLog.getInstance().logInternal(TAG, "Adding message to Scale Queue");
                messages.add(newMessage);
                // Sends at once only when nothing is in flight; otherwise goNextMessage sends the
                // command after the current reply or leaves it for the next one.
                if (curMesg == null) {
                    sendMessage();
                }
            }
        }

        private void sendMessage() {
            // Both call sites ensure the queue is non-empty here, so poll returns a message.
            curMesg = messages.poll();
            // The state is set before writing so that a fast reply is parsed against the right
            // expectation.
            curState = curMesg.getState();

            PowaLog.getInstance().logErrorInternal(TAG, "Writing message from Scale Queue");
            powaPOS.writeFTDIData(scaleFtdiPort, curMesg.getCommand());
            startTimeoutThread();
        }

        public void onMessageReceived() {
            // Stopping the old timer before the next command is sent stops it from firing and
            // wiping out the new command.
            stopTimeout();//clean timeout

            PowaLog.getInstance().logErrorInternal(TAG, "Receiving message from Brecknell Scale");
            goNextMessage();
        }

        private void goNextMessage() {
            synchronized (messages) {
                // Clearing curMesg lets the next addAndSendMessage send straight away instead of
                // queueing behind a finished command.
                if (messages.isEmpty()) {
                    //queue is free
                    curMesg = null;
                    curState = STATE.IDLE;
                } else {
                    sendMessage();
                }
            }
        }

        void startTimeoutThread() {
            // timeout in case the scale doesn't answer
            timeoutThread = new TimeoutThread(3000, TAG, new TimeoutThread.Action() {
                @Override
                public void onTimeout() {
                    PowaLog.getInstance().logErrorInternal(TAG, "Timeout for brecknell scale");
                    synchronized (messages) {
                        //clean stuff
                        messages.clear();
                        curMesg = null;
                        curState = STATE.IDLE;
                        // Drops any partial packet so that a late reply fragment is not joined to
                        // the next command's reply.
                        brecknellScalePacketChecker.clean();
                        // Reported while the lock is held and on the timeout thread;
                        // PowaBrecknellScale reposts the error to the main thread.
                        mListener.onError(PowaBrecknellScale.ERROR.BRECKNELL_SCALE_TIMEOUT);
                    }
                }

                @Override
                public void onKilled() {
                }
            });
             timeoutThread.start();
        }

        void stopTimeout() {
            // timeoutThread is null until the first command is sent.
            if (timeoutThread != null)
                timeoutThread.stop();
        }
    }
}
