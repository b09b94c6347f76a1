/*
 * Runs a background loop that reads from an accessory input stream and posts each chunk of
 * received bytes to a Handler as a USB_RECEIVING_DATA message. The loop stops in one of two ways.
 * After close() sets a flag, it stops once a later read returns without error and posts
 * USB_CLOSE_READER_THREAD. When a read fails, it posts USB_READING_ERROR and returns.
 */
package com.calbelia.android.powapos.common.communication.usbsocket.device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;

public class PowaUsbDeviceReaderThread extends Thread {
	private String TAG = "Alex at PowaUsbDeviceReaderThread";
	private boolean running = false;
	private boolean closeCommand = false;
	private enum State {
		WAITING_RESPONSE, ERROR
	};

	private PowaUsbDeviceReaderThread.State currentState;
	/**
	 * Reused for every read, so at most 256 bytes arrive per message; the handler receives a copy,
	 * never this array.
	 */
	private byte[] commandResponse = new byte[256];
	private FileInputStream mInputStream;
	private Handler clientHandler;

	public PowaUsbDeviceReaderThread(FileInputStream mInputStream, Handler handler) {
		this.mInputStream = mInputStream;
		clientHandler = handler;
		currentState = State.WAITING_RESPONSE;
	}

	@Override
	public void run() {
		super.run();
		running = true;
		while (running) {
			Log.d(TAG, currentState.name());
			if (currentState == State.WAITING_RESPONSE) {
				if (readCommandResponse()){
					// The close flag is checked only after a read returns without error, so
					// close() takes effect only once the blocking read comes back.
					if (closeCommand){
						running = false;
					}

				}
				else {currentState = State.ERROR;}
			}
			else if (currentState == State.ERROR) {
				// This path returns without releaseUsbResources, so the owner gets
				// USB_READING_ERROR but not USB_CLOSE_READER_THREAD.
				Log.v(TAG, "Leaving Reader Thread because an exception was thrown");
				sendMesgToClientHandler(null, PowaUsbDeviceSocket.USB_READING_ERROR);
				return;
			}

			// Pauses 2 ms between reads; an interrupt during the pause is caught and the loop goes
			// on.
			delay(2);
		}
		releaseUsbResources();
	}

	/**
	 * Returns true when data was forwarded or the read returned 0, and false at end of stream (-1)
	 * or on any exception; the caller turns false into the ERROR state.
	 */
	private boolean readCommandResponse() {

		try {
			int ret = 0;
			ret = mInputStream.read(commandResponse);
			if (ret > 0) {
				// Forward only the bytes actually read
				byte[] respChunk = new byte[ret];
				// The copy is needed because the next read overwrites commandResponse, possibly
				// before the handler's thread processes this message; a 10-byte read yields a
				// 10-byte chunk, not the 256-byte buffer.
				System.arraycopy(commandResponse,0, respChunk,0,ret);
				sendMesgToClientHandler(respChunk, PowaUsbDeviceSocket.USB_RECEIVING_DATA);
				Log.v(TAG, "Reading " + ret + " byte from Input buffer");
				return true;
			} else if (ret < 0) {
				Log.v(TAG, "ret=-1, Input buffer end reached");
				return false;
			}
			Log.v(TAG, "Read 0 byte from Input buffer");
			return true;

		} catch (ClosedByInterruptException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void sendMesgToClientHandler (byte[] response, int cmd) {
		Message msg = clientHandler.obtainMessage();
		// Both branches set what; a payload is attached only for non-null responses, so control
		// messages carry no obj.
		if (response !=null){
			msg.what = cmd;
			msg.obj = response;
			msg.sendToTarget();
		}
		else{
			msg.what = cmd;
			msg.sendToTarget();
		}
	}

	private void releaseUsbResources() {
		Log.d(TAG,"closing Reader Thread");
		sendMesgToClientHandler(null, PowaUsbDeviceSocket.USB_CLOSE_READER_THREAD);
		mInputStream = null;
		clientHandler = null;
	}

	private void delay(int delay){
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void close () {
		Log.d(TAG,"trying to close Reader Thread");
		closeCommand = true;
	}
}
