package com.calbelia.android.powapin.internal.conn.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;

import com.calbelia.android.powapin.PowaPinLog;
import com.calbelia.android.powapin.internal.conn.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Bluetooth Connection is responsible for establishing a RFCOMM Bluetooth
 * connection. This class is to be viewed as an internal class, to be used by
 * different protocols to implement controlling a PIN pad for a certain use
 * case.
 * <p>
 * This means that this class only supports establishing a physical connection
 * between two Devices.
 * <p>
 * The class performs read actions on a separate thread, and inbound data can be
 * processed by implementing the {@link BluetoothConnectionReadListener}
 * interface.
 * </p>
 */
public final class BluetoothConnection
{
    private static final String LOG_TAG = BluetoothConnection.class.getSimpleName();

    /**
     * Constant that indicates the current connection state
     * {@link com.calbelia.android.powapin.internal.conn.bluetooth.BluetoothConnection.NewBluetoothConnectionHandler#handleMessage}
     */
    private static final int MESSAGE_STATE_CHANGED = 1;

    /**
     * Constant that indicates an error when trying to establish a connection.
     */
    private static final int MESSAGE_CONNECTION_FAILED = 2;

    /**
     * How many bytes the reader will try to read simultaneously. This defines the underlying buffer for the inbound stream (byte[])
     */
    private static final int READ_BUFFER_SIZE = 512;

    /**
     * Both listener lists are guarded by this. They are copied before iteration so a listener may
     * add or remove listeners from inside its own callback.
     */
    private final List<BluetoothConnectionStateListener> connectionStateListeners;

    private final List<BluetoothConnectionReadListener> readListeners;

    /**
     * Guarded by this. It changes only through setState, which also posts the change to the
     * handler.
     */
    private BluetoothConnectionState state = BluetoothConnectionState.DISCONNECTED;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread. The constructor must
     * therefore run on a thread with a Looper, and state callbacks are delivered on that thread.
     */
    private final BluetoothConnection.NewBluetoothConnectionHandler handler;

    private ReadThread readWriteThread;

    private ConnectThread connectThread;

    /**
     * Shared with both worker threads. Closing it through either cancel() ends the current attempt
     * or read, and SafeBluetoothSocket makes repeated closes no-ops.
     */
    private final SafeBluetoothSocket socket;

    /**
     * Only set inside the synchronized disconnect, so other threads never see it true. It only
     * stops a nested disconnect on the same thread.
     */
    private boolean disconnecting;

    

    /**
     * Created by SafeBluetoothSocket's constructor with that socket, giving one connection per
     * socket.
     */
    BluetoothConnection(SafeBluetoothSocket socket)
    {
        this.socket = socket;
        this.handler = new NewBluetoothConnectionHandler(this);
        this.connectionStateListeners = new ArrayList<BluetoothConnectionStateListener>();
        this.readListeners = new ArrayList<BluetoothConnectionReadListener>();
    }

    

    /**
     * Attempts to establish a connection. This can be a lengthy operation,
     * which is why clients have full control over when this is done.
     * <p>
     * The connection can be obtained by
     * {@link SafeBluetoothSocket#openConnection()}
     * </p>
     * <p>
     * Connection state can be monitored by adding a
     * {@link BluetoothConnectionStateListener}
     * </p>
     * 
     * @return <code>true</code> if an attempt to connect is asynchronously
     *         made, <code>false</code> if the connection already has an
     *         established connection.
     */
    public boolean connect()
    {
        synchronized (this)
        {
            // A CONNECTING state is not excluded. A second call during an attempt cancels it by
            // closing the shared socket, then starts a new attempt.
            if (state == BluetoothConnectionState.CONNECTED) return false;

            // Cancel any thread currently running a connection attempt
            cancelConnectThread();

            // Cancel any thread currently running a connection
            if (readWriteThread != null)
            {
                // cancel() closes the socket, so the reader's blocking read fails and it runs
                // connectionLost.
                readWriteThread.cancel();
                readWriteThread = null;
            }

            // Start the thread to connect with the given device
            setState(BluetoothConnectionState.CONNECTING);
            // CONNECTING is posted first. The connect thread needs this lock to post CONNECTED or
            // a failure, so listeners always see CONNECTING before either.
            startConnectThread();

            return true;
        }
    }

    /**
     * Terminates a connection. Will set it to disconnected state before
     * cancelling the connect thread, so that any listeners are made aware of the
     * change of state (as part of this operation) in order to react to this
     * change.
     * 
     * @return <code>true</code> if a disconnect was executed.
     */
    public boolean disconnect()
    {
        synchronized (this)
        {
            // Returns false when already disconnected or when a disconnect is already running on
            // this thread.
            if (state == BluetoothConnectionState.DISCONNECTED || disconnecting)
                return false;

            disconnecting = true;

            // Cancel any thread currently running a connection
            if (readWriteThread != null)
            {
                readWriteThread.cancel();
                readWriteThread = null;
            }

            setState(BluetoothConnectionState.DISCONNECTED);
            
            // If an attempt was still CONNECTING, closing its socket makes the connect thread
            // report onEstablishConnectionFailed after this DISCONNECTED. Its own DISCONNECTED is
            // then dropped as a repeat.
            cancelConnectThread();

            disconnecting = false;
            return true;
        }
    }

    public SafeBluetoothSocket getSocket()
    {
        return socket;
    }

    public BluetoothConnectionState getState()
    {
        synchronized (this)
        {
            return state;
        }
    }

    private synchronized void setState(final BluetoothConnectionState state)
    {
        // Repeated states are dropped, so listeners see each transition once.
        if (state == this.state) return;

        this.state = state;

        // Give the new state to the Handler so the state listeners are notified
        handler.obtainMessage(MESSAGE_STATE_CHANGED, state.ordinal(), 0)
               .sendToTarget();
    }

    public boolean isConnected()
    {
        synchronized (this)
        {
            return this.state == BluetoothConnectionState.CONNECTED;
        }
    }

    public boolean addConnectionStateListener(
            BluetoothConnectionStateListener listener)
    {
        synchronized (this)
        {
            // Duplicates, compared by equals, are refused and return false.
            if (!connectionStateListeners.contains(listener))
                return connectionStateListeners.add(listener);
            return false;
        }

    }

    public boolean removeConnectionStateListener(
            BluetoothConnectionStateListener listener)
    {
        synchronized (this)
        {
            return connectionStateListeners.remove(listener);
        }
    }

    public boolean addReadListener(BluetoothConnectionReadListener listener)
    {
        synchronized (this)
        {
            if (!readListeners.contains(listener))
                return readListeners.add(listener);
            return false;
        }
    }

    public boolean removeReadListener(BluetoothConnectionReadListener listener)
    {
        synchronized (this)
        {
            return readListeners.remove(listener);
        }
    }

    /**
     * Tries to write to byteBuffer to the output stream.
     * 
     * @param byteBuffer
     *            Raw bytes that should be written to the Connection.
     * @throws BluetoothConnectionClosedException 
     *             if the Connection is already closed
     */
    public void write(byte[] byteBuffer) throws BluetoothConnectionClosedException
    {
        // A null byteBuffer throws NullPointerException here, before the state check.
        write(byteBuffer, 0, byteBuffer.length);
    }

    /**
     * Tries to write to byteBuffer to the output stream.
     * 
     * @param byteBuffer Raw bytes that should be written to the Connection.
     * @throws BluetoothConnectionClosedException 
     *             if the Connection is already closed
     */
    public void write(final byte[] byteBuffer, int off, int len) throws BluetoothConnectionClosedException
    {
        synchronized (this)
        {
            // Checked under the lock, so a concurrent disconnect cannot clear readWriteThread
            // between this check and the write. The blocking stream write also holds the lock, so
            // a slow write delays connect, disconnect and state queries.
            if (this.state != BluetoothConnectionState.CONNECTED)
                throw new BluetoothConnectionClosedException("Not connected");
            
            this.onBytesWrite(byteBuffer, 0, len);
            // An IOException here disconnects instead of throwing, so the caller learns of it only
            // through a DISCONNECTED state change.
            readWriteThread.write(byteBuffer, off, len);
        }
    }

    /**
     * Starts reading and writing on a separate thread.
     */
    synchronized void open()
    {
        // Reached from the connect thread through connected(). Does nothing if already connected.
        if (state == BluetoothConnectionState.CONNECTED) return;

        // Start the thread to manage the connection and perform transmissions
        try
        {
            readWriteThread = new ReadThread(socket);
            readWriteThread.start();
            // The reader may start reading at once, but onBytesRead needs this lock, so no data
            // reaches listeners before CONNECTED is set.
            setState(BluetoothConnectionState.CONNECTED);
        }
        catch (ConnectionException e)
        {
            PowaPinLog.e(e, "Could not create read/write thread");
            // Stream setup failure ends the attempt: listeners get the failure, then DISCONNECTED.
            connectionFailed(e);
        }
    }

    /**
     * Handle read's from the InputStream. Passes data to listener.
     * 
     * @see ReadThread#run
     */
    void onBytesRead(byte[] readBytes, int off, int len)
    {
        PowaPinLog.v("Read %d bytes", len);

        List<BluetoothConnectionReadListener> listeners;
        synchronized (this)
        {
            // Callbacks run on the read thread outside the lock, so a listener may call write or
            // change listeners without deadlock.
            listeners = new ArrayList<BluetoothConnectionReadListener>(readListeners);
        }
        for (BluetoothConnectionReadListener listener : listeners)
        {
            // Every listener gets the same freshly copied array, and the offset is always 0.
            listener.onRead(this, readBytes, off, len);
        }
    }
    
    void onBytesWrite(byte[] writeBytes, int off, int len) {
        PowaPinLog.v("Write %d bytes", len);
    }

    /**
     * Static, holding a WeakReference, so queued messages do not keep the connection alive. Once
     * it has been collected, messages are ignored.
     */
    private static class NewBluetoothConnectionHandler extends Handler
    {
        private final WeakReference<BluetoothConnection> connection;

        public NewBluetoothConnectionHandler(BluetoothConnection connection)
        {
            this.connection = new WeakReference<BluetoothConnection>(connection);
        }

        @Override
        public void handleMessage(Message msg)
        {
            BluetoothConnection bluetoothConnection = connection.get();
            if (bluetoothConnection == null) return;
            List<BluetoothConnectionStateListener> listeners = new ArrayList<BluetoothConnectionStateListener>(bluetoothConnection.connectionStateListeners);
            switch (msg.what)
            {
                case MESSAGE_STATE_CHANGED:
                    for (BluetoothConnectionStateListener listener : listeners)
                    {
                        // arg1 holds the ordinal sent by setState.
                        listener.onConnectionStateChanged(bluetoothConnection, BluetoothConnectionState.values()[msg.arg1]);
                    }
                    break;
                case MESSAGE_CONNECTION_FAILED:
                    for (BluetoothConnectionStateListener listener : listeners)
                    {
                        listener.onEstablishConnectionFailed(bluetoothConnection, (Exception) msg.obj);
                    }
                    break;
            }
        }
    }

    /**
     * Wrapper for established connection that safely reads and writes inside
     * the blocking InputStream.
     */
    private class ReadThread extends Thread
    {
        private final SafeBluetoothSocket socket;

        private final InputStream inStream;

        private final OutputStream outStream;

        public ReadThread(SafeBluetoothSocket socket) throws ConnectionException
        {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the socket input and output streams
            try
            {
                // Streams are taken before the thread starts, so a failure surfaces in open as a
                // ConnectionException.
                tmpIn = socket.socket.getInputStream();
                tmpOut = socket.socket.getOutputStream();
            }
            catch (IOException e)
            {
                throw new ConnectionException("Could not open streams", e);
            }

            inStream = tmpIn;
            outStream = tmpOut;
        }

        public void cancel()
        {
            try
            {
                // Closing the socket makes the blocking read in run() throw, which ends the
                // thread.
                socket.close();
            }
            catch (IOException e)
            {
                PowaPinLog.w(LOG_TAG, "close() of read thread socket failed", e);
            }
        }

        @Override
        public void run()
        {
            PowaPinLog.d("Start %s for socket %s", ReadThread.class.getSimpleName(), socket);

            setName(ReadThread.class.getSimpleName() + socket);

            // Keep listening to the InputStream while connected
            byte[] readBuffer = new byte[READ_BUFFER_SIZE];
            // The loop exits only through an IOException, which closing the socket triggers.
            while (true)
            {
                try
                {
                    // Read from the InputStream; this blocks the Thread
                    // while there is nothing to read.
                    int bytesRead = inStream.read(readBuffer, 0, readBuffer.length);
                    if (bytesRead > 0) {
                        // Copied because readBuffer is reused on the next read. With the 512-byte
                        // buffer, a 20-byte read delivers a new 20-byte array.
                        byte[] readResult = new byte[bytesRead];
                        System.arraycopy(readBuffer, 0, readResult, 0, bytesRead);
                        // Trigger handling of bytes
                        BluetoothConnection.this.onBytesRead(readResult, 0, bytesRead);
                    }
                }
                catch (IOException e)
                {
                    PowaPinLog.w(e, "Error reading from socket %s, socket closed", socket);
                    // After a requested disconnect the state is already DISCONNECTED, so this does
                    // nothing further.
                    BluetoothConnection.this.connectionLost();
                    break;
                }
            }
        }

        public void write(byte[] buffer, int off, int len)
        {
            try
            {
                outStream.write(buffer, off, len);
            }
            catch (IOException e)
            {
                PowaPinLog.w(e, "Error attempting to write %s, socket closed", socket);
                // Runs while write() holds the connection lock. The lock is reentrant, so
                // disconnect proceeds on this thread.
                BluetoothConnection.this.disconnect();
            }
        }
    }

    /**
     * Call when the connection is lost.
     */
    private synchronized void connectionLost()
    {
        PowaPinLog.w("Connection lost");

        this.disconnect();
    }

    /**
     * Cancel current connectingAttemptThread if exists.
     */
    private void cancelConnectThread()
    {
        // Callers hold the connection lock. cancel() closes the socket that the rest of the
        // connection also uses.
        if (connectThread != null)
        {
            connectThread.cancel();
            connectThread = null;
        }
    }

    /**
     * Called once the socket is connected; opens the read/write thread.
     */
    private synchronized void connected()
    {
        this.open();
    }

    /**
     * Indicate that the connection attempt failed.
     * 
     * @param exception
     *            The cause of the failure
     */
    private synchronized void connectionFailed(Exception exception)
    {
        // Cancel the thread that completed the connection
        if (readWriteThread != null)
        {
            readWriteThread.cancel();
            readWriteThread = null;
        }

        // The failure is posted before DISCONNECTED, so listeners see onEstablishConnectionFailed
        // first.
        handler.obtainMessage(MESSAGE_CONNECTION_FAILED, exception).sendToTarget();
        setState(BluetoothConnectionState.DISCONNECTED);
    }

    private void startConnectThread()
    {
        // Start the thread that attempts the connection
        connectThread = new ConnectThread(socket);
        // Called under the lock from connect(), so connectThread is replaced atomically with the
        // state change.
        connectThread.start();
    }

    /**
     * This thread runs while attempting to make an outgoing connection with a
     * device. It runs straight through; the connection either succeeds or
     * fails.
     */
    private class ConnectThread extends Thread
    {
        private final SafeBluetoothSocket socket;

        @SuppressLint("NewApi")
        public ConnectThread(SafeBluetoothSocket socket)
        {
            this.socket = socket;
        }

        public void cancel()
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                PowaPinLog.w(e, "Attempt to close socket %s failed", socket);
            }

        }

        @Override
        public void run()
        {
            PowaPinLog.d("Start %s for socket %s",
                         ConnectThread.class.getSimpleName(),
                         socket);

            setName(ConnectThread.class.getSimpleName() + socket);

            // Always cancel discovery because it will slow down a connection
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            // Make a connection to the BluetoothSocket
            try
            {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.socket.connect();
            }
            catch (IOException e)
            {
                PowaPinLog.w(e, "Could not connect to socket %s", socket);
                try
                {
                    // A no-op if cancel() already closed the socket.
                    socket.close();
                }
                catch (IOException e2)
                {
                    PowaPinLog.w(e2,
                                 BluetoothConnection.LOG_TAG,
                                 "Unable to close %s socket during connection failure",
                                 socket);
                }
                // Also reached when disconnect or a new connect() cancelled this attempt by
                // closing the socket.
                connectionFailed(e);
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (this)
            {
                connectThread = null;
            }

            // Start the connected thread
            connected();
        }
    }
}
