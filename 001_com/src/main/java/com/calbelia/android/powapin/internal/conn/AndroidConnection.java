/*
 * Connects to a PowaPIN over a Bluetooth RFCOMM socket, assembles incoming bytes into protocol
 * messages and drives an EftStateFlow state machine. Public operations check that the socket is
 * connected and then hand off to eftStateFlow, which sends its outgoing messages through the
 * messenger field and reports progress through internalCallbacks to whatever callbacks the
 * application set. Incoming bytes arrive through readListener into onRead, a byte-by-byte parser
 * that finds the start sequence, reads the length field, collects the whole frame, and then checks
 * and dispatches it in processBuffer. Bluetooth state changes are mapped to ConnectionState and
 * passed both to registered listeners and to eftStateFlow.
 */
package com.calbelia.android.powapin.internal.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.calbelia.android.powapin.CvmControl;
import com.calbelia.android.powapin.OperationException;
import com.calbelia.android.powapin.PowaPINDeviceInfo;
import com.calbelia.android.powapin.PowaPinException;
import com.calbelia.android.powapin.PowaPinLog;
import com.calbelia.android.powapin.internal.DeviceState;
import com.calbelia.android.powapin.internal.conn.bluetooth.BluetoothConnection;
import com.calbelia.android.powapin.internal.conn.bluetooth.BluetoothConnectionReadListener;
import com.calbelia.android.powapin.internal.conn.bluetooth.BluetoothConnectionState;
import com.calbelia.android.powapin.internal.conn.bluetooth.BluetoothConnectionStateListener;
import com.calbelia.android.powapin.internal.conn.bluetooth.SafeBluetoothSocket;
import com.calbelia.android.powapin.internal.conn.flow.EftStateFlow;
import com.calbelia.android.powapin.internal.conn.flow.Messenger;
import com.calbelia.android.powapin.internal.eft.OperationType;
import com.calbelia.android.sdk.common.tlv.PowaTlvLength;
import com.calbelia.android.powapin.internal.protocol.Message;
import com.calbelia.android.powapin.internal.protocol.MessageHeader;
import com.calbelia.android.powapin.internal.protocol.ResponseCode;
import com.calbelia.android.powapin.internal.protocol.ST;
import com.calbelia.android.powapin.internal.util.ByteUtils;
import com.calbelia.android.powapin.internal.util.LrcUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class AndroidConnection extends AbstractConnection {

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord; it is the only UUID this
     * class connects with.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Stage of the frame parser in onRead; starts at WAITING and is set back there by resetBuffer
     * after each complete, rejected or abandoned frame.
     */
    private BufferState bufferState = BufferState.WAITING;
    /**
     * Bytes of the frame being assembled, starting with the start sequence; resetBuffer replaces
     * it with a new list, so a dispatched frame is never reused.
     */
    private List<Byte> buffer;
    /**
     * Total frame length in bytes, worked out once the length field is complete; zero until then.
     */
    private int messageSize;
    /**
     * Buffer index where the parser expects the last byte of the length field; starts at
     * MessageHeader.LENGTH_OFFSET and moves forward by one or two when the first length byte is a
     * long-form prefix.
     */
    private int lengthOffset;

    /**
     * Each Bluetooth state change goes first to this connection's own listeners and then to
     * eftStateFlow; any state other than CONNECTED and DISCONNECTED arrives as CONNECTING.
     */
    private final BluetoothConnectionStateListener connectionStateListener = new BluetoothConnectionStateListener() {
        @Override
        public void onConnectionStateChanged(BluetoothConnection connection, BluetoothConnectionState state) {
            AndroidConnection.this.onConnectionStateChanged(fromBluetoothConnectionState(state), null);
            eftStateFlow.connectionStateChanged(fromBluetoothConnectionState(state));
        }

        @Override
        public void onEstablishConnectionFailed(BluetoothConnection connection, Exception exception) {

        }
    };
    /**
     * Feeds reads from the Bluetooth connection into the frame parser; registered in
     * connectInternal and removed in disconnectInternal.
     */
    private final BluetoothConnectionReadListener readListener = new BluetoothConnectionReadListener() {
        @Override
        public void onRead(BluetoothConnection connection, byte[] bytes, int offset, int length) {
            AndroidConnection.this.onRead(bytes, offset, length);
        }
    };

    /**
     * Outgoing path used by eftStateFlow: a message is refused with OperationException when no
     * socket is connected, logged as hex, then written whole; an IOException from the write
     * becomes an OperationException that keeps the cause.
     */
    private final Messenger messenger = new Messenger() {
        @Override
        public void sendMessage(Message message) throws OperationException {
            if (bluetoothConnection == null || !bluetoothConnection.isConnected()) {
                throw new OperationException("Cannot send message when device is not connected");
            }
            try {
                byte[] buffer = message.getEncodedData();
                onWrite(buffer, 0, buffer.length);
                bluetoothConnection.write(buffer, 0, buffer.length);
            } catch (IOException e) {
                throw new OperationException("Could not send message", e);
            }
        }
    };
    /**
     * Field initialisers run in declaration order, so messenger and this object must stay above
     * eftStateFlow; moving them below would pass null into the EftStateFlow constructor.
     */
    private final StateMachineConnectionOperationCallbacks internalCallbacks = new StateMachineConnectionOperationCallbacks();
    private EftStateFlow eftStateFlow = new EftStateFlow(messenger, internalCallbacks);

    /**
     * Null before the first connect and after disconnectInternal; getState, isConnected and the
     * messenger all treat null as disconnected.
     */
    private BluetoothConnection bluetoothConnection;

    /**
     * resetBuffer creates the first buffer list here, which onRead needs before any byte arrives.
     */
    AndroidConnection(PowaPINDeviceInfo powaPINDeviceInfo) {
        super(powaPINDeviceInfo);
        resetBuffer();
    }

    static ConnectionState fromBluetoothConnectionState(BluetoothConnectionState state) {
        switch (state) {
            case CONNECTED:
                return ConnectionState.CONNECTED;
            case DISCONNECTED:
                return ConnectionState.DISCONNECTED;
            default:
                return ConnectionState.CONNECTING;
        }
    }

    /**
     * The IOException from opening the socket is not attached to the ConnectionException, so only
     * the message reaches the caller.
     */
    @Override
    public void connect() throws ConnectionException {
        PowaPinLog.d("Attempting to connect");
        try {
            connectInternal(SERIAL_PORT_UUID);
        } catch (IOException e) {
            throw new ConnectionException("Could not connect to PowaPIN");
        }
    }

    /**
     * Does nothing when there is no connected socket; otherwise listeners receive DISCONNECTED
     * with a null exception.
     */
    @Override
    public void disconnect() {
        disconnectInternal(null);
    }

    @Override
    public ConnectionState getState() {
        return bluetoothConnection == null ? ConnectionState.DISCONNECTED : fromBluetoothConnectionState(bluetoothConnection.getState());
    }

    @Override
    public DeviceState getDeviceState() {
        return eftStateFlow.getDeviceState();
    }

    @Override
    public boolean isConnected() {
        return bluetoothConnection != null && bluetoothConnection.isConnected();
    }

    @Override
    public void setOperationCallbacks(ConnectionOperationCallbacks callbacks) {
        this.internalCallbacks.setOperationCallbacks(callbacks);

    }

    /**
     * Each public operation from here on first checks isConnected and throws
     * ConnectionDisconnectedException when it fails, so eftStateFlow is asked to act only while
     * the socket is connected.
     */
    @Override
    public void startTransaction(OperationType operation, long timestamp) throws ConnectionException, OperationException {
        if (!isConnected()) {
            throw new ConnectionDisconnectedException("Connection is not connected");
        }

        eftStateFlow.startTransaction(operation, timestamp);
    }

    @Override
    public void startTransaction(OperationType operationType, int amount, long timestamp, CvmControl cvmControl) throws ConnectionException, OperationException {
        if (!isConnected()) {
            throw new ConnectionDisconnectedException("Connection is not connected");
        }

        eftStateFlow.startTransaction(operationType, amount, timestamp, cvmControl);

    }

    @Override
    public void startTransaction(OperationType operationType, int amount, long timestamp, long originalTimestamp, String originalMerchantTransID) throws PowaPinException, ConnectionException {
        if (!isConnected()) {
            throw new ConnectionDisconnectedException("Connection is not connected");
        }

        eftStateFlow.startTransaction(operationType, amount, timestamp, originalTimestamp, originalMerchantTransID);
    }

    @Override
    public void startTransaction(OperationType operation, long timestamp, long originalTimestamp, String originalMerchantTransID) throws ConnectionException, PowaPinException {
        if (!isConnected()) {
            throw new ConnectionDisconnectedException("Connection is not connected");
        }

        eftStateFlow.startTransaction(operation, timestamp, originalTimestamp, originalMerchantTransID);
    }

    /**
     * Firmware data and length go straight to eftStateFlow; no check here that the length matches
     * the array.
     */
    @Override
    public void initialisePED(String firmwareVersion, byte[] firmwareData, int firmwareLength) throws OperationException, ConnectionException {
        if (!isConnected()) {
            throw new ConnectionDisconnectedException("Connection is not connected");
        }

        eftStateFlow.initialisePED(firmwareVersion, firmwareData, firmwareLength);

    }

    @Override
    public void continueTransaction(byte[] transData, ResponseCode responseCode) throws ConnectionException, OperationException {
        if (!isConnected()) {
            throw new ConnectionDisconnectedException("Connection is not connected");
        }

        eftStateFlow.continueTransaction(transData, responseCode);

    }

    @Override
    public void getPEDConfigurationStatus() throws OperationException, ConnectionException {
        if (!isConnected()) {
            throw new ConnectionDisconnectedException("Connection is not connected");
        }

        eftStateFlow.getPEDConfigurationStatus();
    }

    /**
     * Parser state lives in fields and survives across calls, so a frame may span several reads
     * and one read may hold several frames. Any exception abandons the partial frame and the rest
     * of this chunk, returning the parser to WAITING.
     */
    private void onRead(byte[] readBytes, int offset, int length) {
        PowaPinLog.v("Received %d bytes %s at %s", length, ByteUtils.byteArrayToHexString(readBytes, offset, length), System.currentTimeMillis());
        try {
            for (int i = offset; i < length; i++) {
                // Bytes before a first start byte are skipped, which lets the parser resynchronise
                // after noise or a lost frame.
                if (bufferState == BufferState.WAITING) {
                    if (ST.isFirstByte(readBytes[i])) {
                        saveToBuffer(readBytes[i]);
                        bufferState = BufferState.BUFFERING_STX;
                    }
                } else if (bufferState == BufferState.BUFFERING_STX) {
                    // Each byte must match the start sequence at the position equal to the number
                    // of bytes held; e.g. with two start bytes held, it is compared with
                    // ST.byteAtOffset(2).
                    if (readBytes[i] == ST.byteAtOffset(buffer.size())) {
                        saveToBuffer(readBytes[i]);
                    } else {
                        // A mismatching byte that is itself a first start byte begins a new
                        // candidate sequence instead of being lost; any other mismatch drops back
                        // to WAITING with an empty buffer.
                        if (ST.isFirstByte(readBytes[i])) {
                            resetBuffer();
                            saveToBuffer(readBytes[i]);
                            bufferState = BufferState.BUFFERING_STX;
                        } else {
                            resetBuffer();
                        }
                    }

                    if (buffer.size() == ST.SIZE) { // We have the complete start sequence
                        bufferState = BufferState.BUFFERING_LENGTH;
                        lengthOffset = MessageHeader.LENGTH_OFFSET;
                    }
                } else if (bufferState == BufferState.BUFFERING_LENGTH) {
                    saveToBuffer(readBytes[i]);
                    // True when the byte just stored sits at lengthOffset. If that is the first
                    // length byte and equals 0x81 or 0x82 (signed -127 or -126), the length runs
                    // one or two bytes further, so lengthOffset moves on and collecting continues;
                    // otherwise the field is complete.
                    if ((buffer.size() - 1) == lengthOffset) { // We have the first byte of the length
                        if (lengthOffset == MessageHeader.LENGTH_OFFSET && buffer.get(lengthOffset).byteValue() == -127) { // check if it is prefix 81
                            lengthOffset++;
                        } else if (lengthOffset == MessageHeader.LENGTH_OFFSET && buffer.get(lengthOffset).byteValue() == -126) { // check if it is prefix 82
                            lengthOffset++;
                            lengthOffset++;
                        } else { // the complete length is available
                            // Size is the length field offset plus the bytes the decoder says the
                            // length takes plus its value plus one trailing byte. Suppose
                            // LENGTH_OFFSET were 4 and the field 0x81 0x20 decoded as two bytes
                            // with value 32: 4 + 2 + 32 + 1 = 39.
                            PowaTlvLength len = PowaTlvLength.decodeLength(ByteUtils.toArray(buffer), MessageHeader.LENGTH_OFFSET);
                            messageSize = MessageHeader.LENGTH_OFFSET + len.getNumOfBytesToEncodedLength() + len.getValue() + 1;
                            PowaPinLog.d("MessageSize " + messageSize);
                            bufferState = BufferState.BUFFERING_MESSAGE;
                        }
                    }

                } else if (bufferState == BufferState.BUFFERING_MESSAGE) {
                    // Once the buffer reaches messageSize the frame is dispatched and the parser
                    // resets, so the next byte in the same chunk can start a new frame.
                    saveToBuffer(readBytes[i]);
                    if (messageSize == buffer.size()) {
                        processBuffer();
                        resetBuffer();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetBuffer();
        }
        System.out.println("Executed");
    }

    private void saveToBuffer(byte readByte) {
        buffer.add(readByte);
    }

    /**
     * Frames that fail the header check, or the LRC over everything after the start sequence, are
     * dropped silently; exceptions from building or handling the message are printed, not
     * rethrown, so onRead still resets the buffer afterwards.
     */
    private void processBuffer() {
        byte[] bufferBytes = ByteUtils.toArray(buffer);
        int offset = 0;
        int length = bufferBytes.length;
        if (MessageHeader.isValidHeader(bufferBytes, offset)) {
            if (LrcUtils.checkLrc(bufferBytes, offset + ST.SIZE, length - ST.SIZE)) {
                try {
                    Message message = Message.newInstance(bufferBytes, offset, length);
                    eftStateFlow.receiveMessage(message);
                    PowaPinLog.d("Data Processed.");
                } catch (ConnectionException e) {
                    e.printStackTrace();
                } catch (OperationException e) {
                    e.printStackTrace();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logging only; the messenger calls it just before each write.
     */
    private void onWrite(byte[] writeBytes, int offset, int length) {
        PowaPinLog.d("Sent %d byte message %s", length, ByteUtils.byteArrayToHexString(writeBytes, offset, length));
    }

    /**
     * Opens a new socket only when none is connected, so calling connect on a live connection does
     * nothing. Listeners are attached before connect() so that state changes during the connect
     * itself reach both the registered listeners and eftStateFlow.
     */
    private void connectInternal(UUID serialPortUUID) throws IOException {
        if (this.bluetoothConnection == null || !this.bluetoothConnection.isConnected()) {
            disconnectInternal(null);

            // The remote address comes from the PowaPINDeviceInfo given at construction.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getRemoteDevice().getAddress());
            SafeBluetoothSocket socket = SafeBluetoothSocket.createRfcommSocketToServiceRecord(device, serialPortUUID);

            bluetoothConnection = socket.openConnection();
            bluetoothConnection.addConnectionStateListener(connectionStateListener);
            bluetoothConnection.addReadListener(readListener);

            bluetoothConnection.connect();
        }
    }

    /**
     * Listeners are detached before disconnecting, so the Bluetooth connection's own DISCONNECTED
     * change is not seen here; disconnected() reports it to this connection's listeners instead,
     * carrying the given exception.
     */
    private void disconnectInternal(ConnectionException connectionException) {
        if (this.bluetoothConnection != null && this.bluetoothConnection.isConnected()) {
            this.bluetoothConnection.removeConnectionStateListener(connectionStateListener);
            this.bluetoothConnection.removeReadListener(readListener);

            this.bluetoothConnection.disconnect();
            this.bluetoothConnection = null;

            disconnected(connectionException);
        }
    }

    private void disconnected(ConnectionException connectionException) {
        onConnectionStateChanged(fromBluetoothConnectionState(BluetoothConnectionState.DISCONNECTED), connectionException);
    }

    /**
     * Returns the parser to WAITING with a fresh empty buffer; lengthOffset and messageSize are
     * cleared so a stale length cannot affect the next frame.
     */
    private void resetBuffer() {
        bufferState = BufferState.WAITING;
        messageSize = 0;
        lengthOffset = 0;
        buffer = new ArrayList<>();
    }

    /**
     * Parser stages in order: WAITING for a first start byte, BUFFERING_STX for the rest of the
     * start sequence, BUFFERING_LENGTH up to the end of the length field, and BUFFERING_MESSAGE
     * until messageSize bytes are held.
     */
    private enum BufferState {
        BUFFERING_STX, BUFFERING_LENGTH, BUFFERING_MESSAGE, WAITING
    }
}
