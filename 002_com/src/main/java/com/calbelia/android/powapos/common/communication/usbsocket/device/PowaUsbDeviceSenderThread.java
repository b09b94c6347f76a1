/*
 * Runs a background loop that writes queued byte commands to an accessory output stream, one
 * command per pass. Callers enqueue through send(), which locks the same queue object the loop
 * locks, so enqueueing and taking never overlap. After a write failure the loop posts
 * USB_SENDING_ERROR and stops. After close() it first writes the commands still queued, then posts
 * USB_CLOSE_SENDER_THREAD.
 */
package com.calbelia.android.powapos.common.communication.usbsocket.device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calbelia.android.powapos.common.communication.usbsocket.UsbCommandQueue;

import java.io.FileOutputStream;

public class PowaUsbDeviceSenderThread extends Thread {
	private String TAG = "Alex at PowaUsbDeviceSenderThread";
	public enum State {
		IDLE, COMMAND_AVAILABLE, ERROR
	};

	UsbCommandQueue commandList;
	PowaUsbDeviceSenderThread.State currentState;

	byte[] commandToSend;
	FileOutputStream mOutputStream;
	Handler clientHandler;
	boolean running;
	boolean closeCommand = false;
	boolean sendToMcu = false;

	public PowaUsbDeviceSenderThread (FileOutputStream mOutputStream, Handler handler) {
		this.mOutputStream = mOutputStream;
		this.clientHandler = handler;
		commandList = new UsbCommandQueue();
		currentState = State.IDLE;
	}

	@Override
	public void run() {
		super.run();
		running = true;
		while (running) {
			// Each command moves IDLE to COMMAND_AVAILABLE and back to IDLE, so it costs at least
			// two loop passes and their 2 ms pauses.
			if (currentState == State.COMMAND_AVAILABLE){
				if (sendOneCommand()) {
					Log.d(TAG, "Sending Data Success");
					currentState = State.IDLE;
				} else { currentState = State.ERROR; }
			}
			else if (currentState == State.IDLE) {
				synchronized (commandList) {
					if (!commandList.isEmpty()) {
						currentState = State.COMMAND_AVAILABLE;
					} else if (closeCommand) {
						running = false;
					}
				}
			}
			else if (currentState == State.ERROR) {
				// Returns without releaseUsbResources, so USB_CLOSE_SENDER_THREAD is not posted on
				// this path.
				Log.v(TAG, "Leaving Writing Thread because an exception was thrown");
				// Send message to inform writing error
				sendToClientHandler(PowaUsbDeviceSocket.USB_SENDING_ERROR);
				return;
			}
			delay(2);
		}
		releaseUsbResources();
	}

	/**
	 * Holds the queue lock across the write, so a send() caller blocks until the write finishes;
	 * any exception, including from a null or failing stream, returns false.
	 */
	private boolean sendOneCommand() {
		synchronized (commandList) {
			try {
				commandToSend = commandList.getNext();
				mOutputStream.write(commandToSend);
				Log.e(TAG, "writing to mcu");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "writing to mcu failed");
				return false;
			}
		}
	}

	private void delay(int delay){
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * May be called from any thread; it only enqueues, and the write happens later on this thread.
	 */
	public void send(byte[] commandToMcu){
		synchronized (commandList){
			commandList.put(commandToMcu);
		}
	}

	private void sendToClientHandler (int cmd) {
		Message msg = clientHandler.obtainMessage();
		msg.what = cmd;
		msg.sendToTarget();
	}

	private void releaseUsbResources() {
		sendToClientHandler(PowaUsbDeviceSocket.USB_CLOSE_SENDER_THREAD);
		mOutputStream = null;
		clientHandler = null;
		commandList = null;
		commandToSend = null;
		Log.d(TAG,"Closing Sender Thread");
	}

	public void close () {
		// Only sets the flag; the loop stops once the queue is empty.
		closeCommand = true;
	}
}
