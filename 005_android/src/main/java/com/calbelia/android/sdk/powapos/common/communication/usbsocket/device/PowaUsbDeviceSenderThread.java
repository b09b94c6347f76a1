package com.calbelia.android.sdk.powapos.common.communication.usbsocket.device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.common.communication.usbsocket.UsbCommandQueue;

import java.io.FileOutputStream;

/**
 * Writes queued commands to the accessory. run() is a polling loop, but sendDirect and
 * sendWithThread also write from the caller's thread, so every write is guarded by the commandList
 * lock.
 */
public class PowaUsbDeviceSenderThread extends Thread {
	private String TAG = "PowaUsbDeviceSenderThread";
	FileOutputStream mOutputStream;
	Handler clientHandler;
	UsbCommandQueue commandList;
	boolean running;
	boolean closeCommand = false;
	boolean sendToMcu = false;
	boolean isSending = false;
	State currentState;
	byte[] commandToSend;

	public enum State {
		IDLE,
		COMMAND_AVAILABLE,
		ERROR,
	}

	public PowaUsbDeviceSenderThread(FileOutputStream os, Handler clientHandler) {
		this.mOutputStream = os;
		this.clientHandler = clientHandler;
		this.commandList = new UsbCommandQueue();
		this.currentState = State.IDLE;
	}

	public void run() {
		super.run();
		running = true;

		while (running) {
			if (currentState == State.COMMAND_AVAILABLE) {
				// There are commands to send
				// Start sending command
				if (sendOneCommand()) {
					Log.d(TAG, "Sending Data Success");
					// After each successful send the state goes back to IDLE, so the close flag
					// and the queue are rechecked before the next write.
					currentState = State.IDLE;
				} else {
					currentState = State.ERROR;
				}
			} else if (currentState == State.IDLE) {
				// No more command to send
				if (closeCommand == true) {
					// Close Thread
					running = false;
				} else {
					// The emptiness check holds the same lock as the writers, so the queue is
					// never read while another thread appends to it.
					synchronized (commandList) {
						if (!commandList.isEmpty()) {
							currentState = State.COMMAND_AVAILABLE;
						}
					}
				}
			} else if (currentState == State.ERROR) {
				// Exception happened
				// Leave Thread
				Log.v(TAG, "Leaving Writing Thread because an exception was thrown");
				sendToClientHandler(1);
				return;
			}

			// The 2 ms pause keeps the idle loop from spinning the CPU while it polls the queue.
			delay(2);
		}

		// Release resources
		releaseUsbResources();
		return;
	}

	private boolean sendOneCommand() {
		// Getting the next command and writing it happen under one lock, so two threads can never
		// interleave their commands on the stream.
		synchronized (commandList) {
			try {
				// Get next command in the list and send
				commandToSend = commandList.getNext();
				mOutputStream.write(commandToSend);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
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
	 * Writes synchronously on the caller's thread. A failed write sends the error message 1.
	 */
	public void sendDirect(byte[] commandToMcu) {
		if (closeCommand) {
			// Command received after exiting thread
			return;
		} else {
			synchronized (commandList) {
				commandList.addLast(commandToMcu);

				// Calls sendOneCommand on the command that was just appended. If other commands
				// were queued earlier, the oldest one is sent first.
				if (!sendOneCommand()) {
					// Exception occurred while sending
					PowaLog.getInstance().logError(TAG, "Leaving Writing Thread because an exception was thrown");
					sendToClientHandler(1);
				}
			}
		}
	}

	/**
	 * The caller's array is copied before queuing, so the caller may reuse it right after this
	 * returns.
	 */
	public void sendWithThread(byte[] commandToMcu) {
		if (closeCommand) {
			// Command received after exiting thread
			return;
		} else {
			synchronized (commandList) {
				// Start temporary thread to send commands
				int len = commandToMcu.length;
				byte[] cmd = new byte[len];
				System.arraycopy(commandToMcu, 0, cmd, 0, len);
				commandList.addLast(cmd);

				// At most one helper thread drains the queue at a time. isSending is only changed
				// while the commandList lock is held.
				if (!isSending) {
					isSending = true;
					Thread sendThread = new Thread(new Runnable() {

						@Override
						public void run() {
							PowaLog.getInstance().log(TAG, "Starting Sender temporary thread");

							// The helper holds the lock for the whole drain, so other senders
							// block until the queue is empty.
							synchronized (commandList) {
								while (commandList.isEmpty() == false) {
									// Get next command in the list and send
									if (!sendOneCommand()) {
										// Exception occurred while sending
										PowaLog.getInstance().logError(TAG, "Leaving Writing Thread because an exception was thrown");
										sendToClientHandler(1);
										return;
									}

									PowaLog.getInstance().log(TAG, "Sending Data Success");
								}

								PowaLog.getInstance().log(TAG, "Leaving Sender temporary thread");
								// If a send fails, the method returns before this line, so
								// isSending stays true and no new helper thread is started
								// afterwards.
								isSending = false;
							}
						}
					});

					sendThread.start();
				}
			}
		}
	}

	private void sendToClientHandler(int cmd)
	{
		Message msg = clientHandler.obtainMessage();
		msg.what = cmd;
		msg.sendToTarget();
	}

	private void releaseUsbResources() {
		PowaLog.getInstance().log(TAG, "Closing Sender Thread");
		// Inform UI Thread that close action was executed successfully
		sendToClientHandler(0);
	}

	/**
	 * The close flag stops new commands from being accepted, and message 0 is sent right away even
	 * if the run loop has not exited.
	 */
	public void close() {
		closeCommand = true;
		releaseUsbResources();
	}
}
