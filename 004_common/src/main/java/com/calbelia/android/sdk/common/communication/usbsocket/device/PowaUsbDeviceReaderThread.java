package com.calbelia.android.sdk.common.communication.usbsocket.device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;

public class PowaUsbDeviceReaderThread extends Thread {
	/**
	 * Powa Device Reader Thread
	 * 
	 * This class read a particular number of bytes from a buffer in the MCU device
	 * and communicate the read bytes with the device client handler.
	 * In case of an error during reading process, the device client handler will be
	 * notified.
	 */
	
	private String TAG = "Tomas at PowaUsbDeviceReaderThread";
	
	private FileInputStream mInputStream;
	private Handler clientHandler;
	private boolean running = false;
	private boolean closeCommand = false;
	private State currentState;
	
	/**
	 * Reused for every read, so each chunk is copied out before being posted; one read delivers at
	 * most 256 bytes.
	 */
	private byte[] commandResponse = new byte[256];
	
	private enum State {
		WAITING_RESPONSE,
		ERROR;
	}
	
	public PowaUsbDeviceReaderThread(FileInputStream mInputStream, Handler handlerResponse) {
		this.mInputStream = mInputStream;
		this.clientHandler = handlerResponse;
		currentState = State.WAITING_RESPONSE;
	}
	
	@Override
	public void run() {
		super.run();
		
		running = true;
		while (running) {
			
			if (currentState == State.WAITING_RESPONSE) { 
				if (readCommandResponse() == true) {
					// The close flag is checked only after a read returns, so a reader blocked in
					// read() stops only when data arrives or the stream fails.
					if (closeCommand) {
						running = false;
					}
					continue;
				} else {
					currentState = State.ERROR;
				}
			} else if (currentState == State.ERROR) {
				Log.v(TAG, "Leaving Reader Thread because an exception was thrown");
				// What 7 goes to the handler as a reading error; resources are not released on
				// this path, which returns before the release step.
				sendMesgToClientHandler(null, 7);	// reading error
				return;
			}
		}
		
		// Reached only after a requested close, never after an error.
		releaseUsbResources();
	}
	
	private boolean readCommandResponse() {
		/**
		 * Read a particular number of consecutive bytes from internal Device buffer
		 * Read operation is blocking.
		 */
		int ret = 0;
		try {
			ret = mInputStream.read(commandResponse);
			// A positive count is copied into a fresh array of exactly that length, e.g. 10 bytes
			// read gives a 10-byte message object.
			if (ret > 0) {
				byte mReceivedValue[] = new byte[ret];
				System.arraycopy(commandResponse, 0, mReceivedValue, 0, ret);
				sendMesgToClientHandler(mReceivedValue, 1);	// response chunk received
				Log.v(TAG, "Reading " + ret + " byte from Input buffer");
				return true;
			} else if (ret < 0 ) {
				Log.v(TAG, "ret=-1, Input buffer end reached");
				return false;
			}
			else {
				Log.v(TAG, "Read 0 byte from Input buffer");
				// A zero-byte read is not an error; the loop simply reads again.
				return true;
			}
			
		} catch (ClosedByInterruptException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}


	/**
	 * Both branches post the same what code; obj is set only when there is a payload.
	 */
	private void sendMesgToClientHandler(byte[] response, int cmd) {
		Message msg = clientHandler.obtainMessage();
		
		if (response != null) {
			msg.what = cmd;
			msg.obj = response;
			msg.sendToTarget();
		} else {
			msg.what = cmd;
			msg.sendToTarget();
		}
	}
	
	private void releaseUsbResources() {
		Log.d(TAG,"closing Reader Thread");
		//notify the client handler of closed thread
		PowaUsbDeviceReaderThread.this.sendMesgToClientHandler(null, 5);
		mInputStream = null;
		clientHandler = null;
	}
	
	private void delay(int delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void close() {
		Log.d(TAG, "trying to close Reader Thread");
		// Only sets a flag; the thread ends after its current blocking read returns.
		closeCommand = true;
	}
}
