/*
 * Runs a loop on its own thread that reads raw bytes from the accessory input stream and posts
 * each chunk to the client Handler as message 2. A failed read or the end of the stream ends the
 * loop with message 5. A close request ends the loop after the next successful read with message
 * 4, and then drops the stream and handler references. The owner passes in an opened stream and a
 * Handler, then calls start.
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket.device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;

public class PowaUsbDeviceReaderThread extends Thread {
	private String TAG = "Dana at PowaUsbDeviceReaderThread";
	private FileInputStream mInputStream;
	private Handler clientHandler;
	private boolean running = false;
	private boolean closeCommand = false;
	/**
	 * The same buffer is used for every read, so each chunk is copied out before it is posted. A
	 * single read never delivers more than 256 bytes.
	 */
	private byte[] commandResponse = new byte[256];
	private State currentState;

	private enum State {
		WAITING_RESPONSE,
		ERROR,
	}

	public PowaUsbDeviceReaderThread(FileInputStream is, Handler clientHandler) {
		this.mInputStream = is;
		this.clientHandler = clientHandler;
		this.currentState = State.WAITING_RESPONSE;
	}

	public void run() {
		super.run();
		running = true;

		while (running) {
			if (currentState == State.WAITING_RESPONSE) {
				// Read command response and send to client handler
				if (readCommandResponse()) {
					// Check if a close was requested
					if (closeCommand) {
						running = false;
					}
				} else {
					currentState = State.ERROR;
				}
			} else if (currentState == State.ERROR) {
				Log.v(TAG, "Leaving Reader Thread because an exception was thrown");
				// This path returns without releaseUsbResources, so the owner receives 5 from this
				// thread and never 4.
				sendMesgToClientHandler(null, 5);
				return;
			}
		}

		// Release resources
		releaseUsbResources();
		return;
	}

	private boolean readCommandResponse() {
		int ret = 0;
		try
		{
			ret = mInputStream.read(commandResponse);
			if (ret > 0)
			{
				// Example: a read of 10 bytes posts a new 10-byte array, and the next read is then
				// free to overwrite the shared buffer.
				byte[] respChunk = new byte[ret];
				System.arraycopy(commandResponse, 0, respChunk, 0, ret);
				sendMesgToClientHandler(respChunk, 2);
				Log.v(TAG, "Reading " + ret + " byte from Input buffer");
				return true;
			}
			else if (ret < 0)
			{
				Log.v(TAG, "ret=-1, Input buffer end reached");
				return false;
			}
			else	// if ret == 0
			{
				Log.v(TAG, "Read 0 byte from Input buffer");
				return true;
			}
		}
		catch (ClosedByInterruptException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	public void close() {
		Log.d(TAG, "trying to close Reader Thread");
		closeCommand = true;
	}

	private void sendMesgToClientHandler(byte[] response, int cmd)
	{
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
		Log.d(TAG, "closing Reader Thread");

		sendMesgToClientHandler(null, 4);
		mInputStream = null;
		clientHandler = null;
	}

	private void delay(int delay)
	{
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
