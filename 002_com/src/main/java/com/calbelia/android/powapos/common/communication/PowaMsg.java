package com.calbelia.android.powapos.common.communication;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.common.utils.TimeoutThread;

import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;

/**
 * General class for sending messages with a sequence. This class is used to handle request (PowaReqMsg) and sending without
 * requests (PowaAckMsg).
 */
public abstract class PowaMsg {
    /**
     * Listener for the events and errors of the message.
     */
    public interface Event {
        void onError(String error);
        void onEvent(PowaMsgHeader header, byte[] data);
    }

    /**
     * The default tag for logging prefix for the classname.
     */
    private static String TAG = "PowaMsg";

    /**
     * The length of the data ranges to send.
     */
    protected final int TOTAL_CHUNK = 250;

    /**
     * The list of data ranges to send.
     */
    protected ArrayList<byte[]> dataChunks;

    /**
     * The current chunk has been send.
     */
    protected int currentChunk = 0;

    /**
     * The timer that runs while waiting for a response.
     */
    protected TimeoutThread timeoutTimer = null;

    /**
     * The connection to the actual device.
     */
    protected PowaDeviceConn connection;

    /**
     * The length of each chunk of data.
     */
    protected int totalChunk = 40;

    /**
     * Returns true if the message is already sending.
     */
    protected boolean isSending = false;

    /**
     * The header of the message.
     */
    protected PowaMsgHeader header;

    /**
     * The timeout in milliseconds before the data will be send again when no acknowledgement has been received.
     */
    public int timeout;

    /**
     * The data of the message.
     */
    protected byte[] data;

    /**
     * What kind of event listener.
     */
    protected Event event;

    /**
     * If this is true, the outgoing sequence number is incremented after each sent chunk.
     */
    protected boolean hasSequence = false;

    /**
     * Returns true when the message has a callback.
     */
    protected boolean hasCallback;

    /**
     * True once the final chunk of the data has been written.
     */
    protected boolean isLast = false;

    /**
     * Constructs this message with the specific connection.
     * @param connection
     */
    public PowaMsg(PowaDeviceConn connection) {
        header = new PowaMsgHeader();
        isSending = false;
        // Chunks carry 250 data bytes plus the 5-byte header, at most 255 bytes per write.
        totalChunk = TOTAL_CHUNK;
        this.connection = connection;
        hasCallback = true;
        // The 1000 ms timeout is only used by subclasses that override startTimeout.
        timeout = 1000;
        header.setMessageType(PowaMsgHeader.MessageType.DATA);
    }

    /**
     * Returns only the data without the header of a message.
     * @param data
     * @return
     */
    static public byte[] getOnlyData(byte[] data) {
        // A 5-byte input is header only and gives an empty array, as does anything shorter.
        if(data.length <= PowaMsgHeader.HEADER_LENGTH) {
            return new byte[0];
        }

        byte[] datanew = new byte[data.length-PowaMsgHeader.HEADER_LENGTH];
        for(int i = PowaMsgHeader.HEADER_LENGTH; i < data.length; i++) {
            datanew[i-PowaMsgHeader.HEADER_LENGTH] = data[i];
        }

        return datanew;
    }

    /**
     * Sets the event receiver of the error event.
     * @param value
     */
    public void setEventReceiver(Event value) {
        event = value;
    }

    /**
     * Returns true when the message is still being send.
     * @return
     */
    public boolean isSending() {
        return isSending;
    }

    /**
     * Handles the message after data has been received.
     */
    abstract public void dataReceived(byte[] data);

    /**
     * Checks the message header and returns the data of the message.
     */
    public void onReceive(byte[] data) {
        try {
            stopTimeout();
            // A header with fewer than 5 bytes of input stays zeroed, which reads as MCU, DATA,
            // length 0.
            PowaMsgHeader receivedHeader = new PowaMsgHeader(data);
            // Input shorter than the length field is ignored without advancing the inbound
            // sequence.
            if (data.length < receivedHeader.getLength()) {
                return;
            }

            //Increase the sequence number of the device type.
            PowaMsgHeader.incSequenceIn(receivedHeader.getDeviceType());

            // While sending, any reply is taken as the acknowledgement for the previous chunk and
            // triggers the next one.
            if (isSending) {
                sendChunk();
            } else {
                dataReceived(data);
            }
        } catch(Exception e) {
            // Any failure, including a null or unknown device type, drops the pending chunks.
            reset();
        }
    }

    /**
     * Sends the data with the connection. When the data is empty, only a header is sent.
     */
    public void send() {
        try{
            sendData(data);
        } catch (Exception e) {
            reset();
        }
    }

    /**
     * Resets the message internally, so it is ready to receive and send other messages.
     */
    public void reset() {
        isSending = false;
        currentChunk = 0;
        if(dataChunks != null) {
            dataChunks.clear();
        }
        dataChunks = null;
    }

    /**
     * Splits the data into chunks and sends the first chunk.
     * @param data
     */
    protected void sendData(byte[] data)
    {
        // Only DATA messages wait for replies between chunks; acknowledgements and events are sent
        // once.
        if (header.getMessageType().equals(PowaMsgHeader.MessageType.DATA))
        {
            isSending = true;
        }
        currentChunk = 0;
        isLast = false;
        totalChunk = TOTAL_CHUNK;
        final int chunkSize = totalChunk;
        final int len = data.length;
        dataChunks = new ArrayList<>();

        // Empty data still sends one header-only chunk with length 5.
        if (len == 0)
        {
            byte[] chunk = new byte[PowaMsgHeader.HEADER_LENGTH];
            dataChunks.add(chunk);
            sendChunk();
            return;
        }
        // Full chunks: for 600 bytes, i is 0 and 250, giving two 250-byte chunks.
        for (int i = 0; i < len - chunkSize + 1; i += chunkSize) {
            byte[] chunk = copyOfRange(data, i, i + chunkSize);
            dataChunks.add(chunk);
        }

        // Remainder: for 600 bytes, 600 % 250 = 100, so the last chunk holds bytes 500 to 599.
        if (len % chunkSize != 0)
        {
            byte[] chunk = copyOfRange(data, len - (len % chunkSize), len);
            dataChunks.add(chunk);
        }

        sendChunk();
    }
    /**
     * Returns a range of bytes.
     * @param source
     * @param start
     * @param end
     * @return
     */
    protected byte[] copyOfRange(byte[] source,int start,int end)
    {
        // Each chunk reserves 5 leading bytes for the header, which sendChunk fills in.
        byte[] result = new byte[end-start+PowaMsgHeader.HEADER_LENGTH];
        int resIndex = PowaMsgHeader.HEADER_LENGTH;
        for (int i = start; i < end; i++){
            result[resIndex++] = source[i];
        }
        return result;
    }

    /**
     * Sends the current chunk. When there is no chunk left, nothing will be performed.
     */
    protected void sendChunk()
    {
        int len = dataChunks.size();
        if(currentChunk >= 0 && currentChunk < len) {
            byte[] chunk = dataChunks.get(currentChunk);
            // The length written includes the header, for example 255 for a full chunk.
            header.setLength(chunk.length);
            // The chunk takes the current outward sequence of its device type; it only advances
            // when hasSequence is set.
            header.setSequence(PowaMsgHeader.getSequenceOutward(header.getDeviceType()));
            // The header is copied into the chunk in place, so dataChunks holds the sent bytes.
            chunk = header.copyHeaderTo(chunk);
            if(hasSequence) {
                PowaMsgHeader.incSequenceOut(header.getDeviceType());
            }
            currentChunk++;

            //If the data from the buffer is empty, the data is send completely.
            if (currentChunk >= dataChunks.size())
            {
                // After the last chunk sending stops before it is written, so a reply to it reaches
                // dataReceived instead of sendChunk. The chunks are kept for resendChunk.
                isLast = true;
                isSending = false;
            }

            stopTimeout();
            // No timeout is started for MCU chunks whose first data byte is 0x04.
            if(!header.getDeviceType().equals(PowaMsgHeader.DeviceType.MCU) || chunk.length <= PowaMsgHeader.HEADER_LENGTH || chunk[PowaMsgHeader.HEADER_LENGTH] != 0x04 ) {
                startTimeout();
            }
            String hexString = String.valueOf(Hex.encodeHex(chunk));
            PowaLog.getInstance().log(TAG, "Data to send: (" + hexString + ") ");
            connection.send(chunk);

            //When there is no callback, the message is being send and no response should be expected.
            if(len == 1 && !hasCallback) {
                isSending = false;
            }
        }
    }

    /**
     * Resends the chunk.
     */
    protected void resendChunk()
    {
        PowaLog.getInstance().log(TAG, this.toString());
        // Stepping back one chunk resends the last sent chunk, with the current outward sequence.
        currentChunk--;
        sendChunk();
    }

    /**
     * Hook for starting the timeout; does nothing by default.
     */
    protected void startTimeout() {}

    /**
     * Clears the timer and passes the error message to the event listener.
     * @param errorMessage
     */
    private void sendError(String errorMessage){
        // The timer reference is cleared before notifying, so the listener may start a new
        // timeout.
        timeoutTimer = null;
        if(event != null) {
            event.onError(errorMessage);
        }
    }

    /**
     * Stops the timeout if the message is given feedback and the timeout is stopped.
     */
    protected void stopTimeout(){
        if(timeoutTimer != null){
            PowaLog.getInstance().log(TAG, "Timer stopped");
            // Any reply or new chunk cancels the running timer first, so at most one timer runs
            // per message.
            timeoutTimer.kill();
            timeoutTimer = null;
        }
    }
}
