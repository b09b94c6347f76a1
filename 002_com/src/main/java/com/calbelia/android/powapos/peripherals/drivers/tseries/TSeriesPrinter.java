/*
 * Takes text and image print requests, builds each message on one worker thread and sends the
 * messages to the printer one at a time. addMessage sends a message at once when the printer is
 * idle and queues it otherwise. printEvent.onEnded reports a successful job, then either sends the
 * next queued message or clears isPrinting. On error, event clears the queue, sends a
 * sequence-reset message and reports an aborted job. addMessage, onEnded and onError change the
 * queue, isPrinting and currentMessage while holding the lock on messages.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import android.graphics.Bitmap;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallbackIntMgr;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPrinter;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**class TSeriesPrinter
 * Purpose: command and API class for Printer
 * */

class TSeriesPrinter implements PowaPrinter
{
    PowaDeviceConn connection;
    LinkedList<TSeriesPrintMsg> messages;
    /**
     * This is the message that receives incoming bytes through onReceive; after an error it holds
     * the reset-sequence message.
     */
    PowaMsg currentMessage;
    PowaReqMsg.Receiver messageReceiver;
    private final ExecutorService messageBuilder = Executors.newSingleThreadExecutor();

    /**
     * Stays true from the first send until onEnded finds the queue empty or reset runs.
     */
    boolean isPrinting = false;

    public TSeriesPrinter(PowaDeviceConn connection, PowaReqMsg.Receiver messageReceiver) {
        this.connection = connection;
        this.messageReceiver = messageReceiver;

        messages = new LinkedList<>();
        isPrinting = false;
    }

    public void disconnect() {}
    public boolean isConnected(){ return true; }
    public void connect(){}

    @Override
    public void printText(final String text) {
        // Messages are built on a single worker thread because image packing is slow; the queue
        // order therefore follows call order.
        messageBuilder.execute(new Runnable() {
            @Override
            public void run() {
                TSeriesPrintTextMsg message = new TSeriesPrintTextMsg(connection, printEvent, text);
                message.setEventReceiver(event);
                addMessage(message);
            }
        });
    }

    /**
     * Runs on the same worker as printText, so text and images enter the queue in call order.
     */
    @Override
    public void printImage(final Bitmap image) {
        messageBuilder.execute(new Runnable() {
            @Override
            public void run() {
                TSeriesPrintImageMsg message = new TSeriesPrintImageMsg(connection, printEvent, image);
                message.setEventReceiver(event);
                addMessage(message);
            }
        });
    }

    /**
     * Sends status value 0x01 immediately, outside the queue and without becoming currentMessage.
     */
    public void enableStatus()
    {
        TSeriesPrinterStatusMsg message = new TSeriesPrinterStatusMsg(connection,(byte) 0x01);
        message.send();
    }
    /**
     * Drops the active message and every queued one. It takes no lock itself, so onError calls it
     * inside the messages lock.
     */
    public void reset()
    {
        isPrinting = false;
        if (currentMessage != null) currentMessage.reset();
        messages.clear();
        currentMessage = null;
    }

    /**
     * Handle received data from inward pipeline
     */
    public void onReceive(byte[] data) { if (currentMessage != null) currentMessage.onReceive(data); }

    private void addMessage(TSeriesPrintMsg message)
    {
        synchronized (messages)
        {
            if(isPrinting)
            {
                messages.add(message);
            }
            else
            {
                isPrinting = true;
                currentMessage = message;
                currentMessage.send();
            }
        }
    }
    PowaMsg.Event event = new PowaMsg.Event() {
        @Override public void onEvent(PowaMsgHeader header, byte[] data) { }

        @Override
        public  void onError(String data){
            synchronized (messages) {
                reset();
            }
            resetSequence();
            PowaPeripheralCallbackIntMgr.getInstance().onPrintJobCompleted(PowaPOSEnums.PrintJobResult.ABORTED);
        }
    };

    /**
     * Runs once for each finished message, so every queued text or image reports its own
     * SUCCESSFUL result before the next one is sent.
     */
    TSeriesPrintMsg.PrintEvent printEvent = new TSeriesPrintMsg.PrintEvent() {
        @Override
        public void onEnded() {
            synchronized (messages)
            {
                PowaPeripheralCallbackIntMgr.getInstance().onPrintJobCompleted(PowaPOSEnums.PrintJobResult.SUCCESSFUL);

                if(messages.isEmpty())
                {
                    isPrinting = false;
                }
                else
                {
                    currentMessage = messages.remove();
                    currentMessage.send();
                }
            }
        }
    };
    /**
     * Replaces currentMessage with the reset-sequence message; any exception while building or
     * sending it is ignored.
     */
    protected void resetSequence() {
        try{
            currentMessage = new TSeriesResetSequenceMsg(connection);
            currentMessage.send();
        }catch (Exception e){

        }

    }
}
