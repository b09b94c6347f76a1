/*
 * Queues command byte arrays for an MCU device and writes them to a USB output stream, reporting
 * failures and shutdown to a client Handler. The run loop is a small state machine polled every 2
 * ms: IDLE checks the shared queue, COMMAND_AVAILABLE writes one command, and ERROR posts message
 * 2 and exits. sendDirect and sendWithThread bypass the loop by writing on the caller's thread or
 * on a temporary thread. All queue access and writes synchronize on commandList.
 */
package com.calbelia.android.sdk.common.communication.usbsocket.device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calbelia.android.powapos.common.communication.usbsocket.UsbCommandQueue;

import java.io.FileOutputStream;

public class PowaUsbDeviceSenderThread extends Thread {
	/**
	 * Powa Device Sender Thread
	 * 
	 * This class is in charge of writing commands into the MCU by adding into a 
	 * standby list all the commands that need to be written for execution 
	 */
	
	private String TAG = "Tomas at PowaUsbDeviceSenderThread";
	
	public enum State {
		IDLE,
		COMMAND_AVAILABLE,
		ERROR;
	}
	
	FileOutputStream mOutputStream;
	Handler clientHandler;
	boolean running;
	boolean closeCommand = false;
	boolean sendToMcu = false;
	boolean isSending = false;
	
	State currentState;
	UsbCommandQueue commandList;
	byte[] commandToSend;
	
	public PowaUsbDeviceSenderThread(FileOutputStream mOutputStream, Handler handlerCommand) {
		this.mOutputStream = mOutputStream;
		this.clientHandler = handlerCommand;
		commandList = new UsbCommandQueue();
		currentState = State.IDLE;
	}

	
	@Override
	public void run() {
		super.run();
		
		running = true;
		while (running) {
			
			// After one write the state returns to IDLE, so each loop pass sends at most one
			// command and the next is found after the 2 ms pause.
			if (currentState == State.COMMAND_AVAILABLE) {
				if (sendOneCommand() == true) {
					Log.d(TAG, "Sending Data Success");
					currentState = State.IDLE;
				} else {
					currentState = State.ERROR;
				}
			} else if (currentState == State.IDLE) {
				// closeCommand is only checked in IDLE, so a write already under way finishes
				// before the loop stops and releases resources.
				if (closeCommand) {
					running = false;
				} else {
					synchronized (commandList) {
						if (!commandList.isEmpty()) {
							currentState = State.COMMAND_AVAILABLE;
						}
					}
				}
			} else if (currentState == State.ERROR) {
				Log.v(TAG, "Leaving Writing Thread because an exception was thrown");
				// Returning here skips releaseUsbResources, so message 0 (sender closed) is not
				// also posted.
				sendToClientHandler(2);	// sending error
				return;
			}
			delay(2);
		}
		
		releaseUsbResources();
	}

	/**
	 * Any exception from the queue or from the write is caught and turned into false, which
	 * callers treat as a fatal error.
	 */
	private boolean sendOneCommand() {
		synchronized (commandList) {
			try {
				commandToSend = commandList.getNext();
				mOutputStream.write(commandToSend);
				Log.d(TAG, "writing to mcu");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "writing to mcu failed, exception thrown.");
				return false;
			}
		}
	}
	
	private void delay(int delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only queues the command; it is written later by the run loop, so the thread must be running.
	 */
	public void send(byte[] commandToMcu) {
		synchronized (commandList) {
			commandList.put(commandToMcu);
		}
	}
	
	/**
	 * Writes on the caller's thread without waiting for the run loop; a failed write sets
	 * closeCommand so later calls return at once.
	 */
	public void sendDirect(byte[] commandToMcu) {
		if (closeCommand){
			return;
		}
		synchronized (commandList) {
			commandList.put(commandToMcu);
			if (!sendOneCommand()) {
				closeCommand = true;
				releaseUsbResources();
			}
		}
	}
	
	public void sendWithThread(final byte[] commandToMcu) {
		if (closeCommand) {
			return;
		}
		synchronized (commandList) {
			// The array is copied so the caller may reuse its buffer while the temporary thread
			// still holds the queued bytes.
			int len = commandToMcu.length;
			byte[] cmd = new byte[len];
			System.arraycopy(commandToMcu, 0, cmd, 0, len);
			commandList.put(cmd);
			// isSending keeps a second temporary thread from starting while one is still draining
			// the queue.
			if (isSending == false) {
				isSending = true;
	    		new Thread(new Runnable() {
	    		    @Override
	    		    public void run() {
	    	    		Log.e("brandt", "Starting Sender temporary thread");
	    		    	synchronized (commandList) {
	    	    			while (commandList.isEmpty() == false) {
	    	    				if (sendOneCommand() == false) {
	    	    					Log.v(TAG, "Leaving Writing Thread because an exception was thrown");
	    	    					closeCommand = true;
	    	    					releaseUsbResources();
	    	    					return;
	    	    				} else {
	    	    					Log.d(TAG, "Sending Data Success");
	    						}
	    	    			}
	    	    			Log.d("brandt", "Leaving Sender temporary thread");
	    	    			isSending = false;
	    		    	}
	    		    }
	    		}).start();
	    	  
			}
		}
	}
	
	private void sendToClientHandler(int cmd) {
		Message msg = clientHandler.obtainMessage();
		msg.what = cmd;
		msg.sendToTarget();
	}
	
	private void releaseUsbResources() {
		// The handler is used here before it is set to null below, so this order must be kept.
		sendToClientHandler(0);	// sending thread closed
		mOutputStream = null;
		clientHandler =null;
		commandList = null;
		commandToSend = null;
		Log.d(TAG, "Closing Sender Thread");
	}
	
	public void close() {
		closeCommand = true;
		releaseUsbResources();
	}
}
