/*
 * Connects over TCP to a simulator and adapts the socket to the PowaDeviceConn interface. bind
 * starts a background thread that opens the socket, reports onBound, and then stays in
 * registerReceiver, polling the input stream until taskAlive is cleared. Single incoming bytes are
 * read as bind/unbind status signals, and longer chunks are forwarded through onReceive. send
 * writes straight to the buffered output stream from the caller's thread, and unbind clears
 * taskAlive before closing the socket, which ends the polling loop.
 */
package com.calbelia.android.powapos.common.communication;

import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.base.PowaLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.codec.binary.Hex;

public class PowaSimSocketConn extends PowaDeviceConn{

	private static String TAG = PowaSimSocketConn.class.getSimpleName();
	private static String URL = "192.168.41.48";
	Context hostActivity = null;
	
	Socket s;
	BufferedInputStream in;
	BufferedOutputStream out;
	boolean taskAlive = false;
	
	public PowaSimSocketConn(Context activity, ConnectionEvents connevents) {
		super(activity, connevents);
		this.hostActivity = activity;
	}
	
	@Override
	public void bind() {
		
		// Connecting and the receive loop both run on this one thread, so bind returns at once and
		// results arrive only through events.
		Thread thread = new Thread() 
		{
		    @Override
		    public void run() {
		        try {
		            setUpConnection();
		            registerReceiver();
		        } 
		        catch (Exception e) 
		        {
		            PowaLog.getInstance().log(TAG, e.getMessage());
		            taskAlive = false;
		            // Reached when connecting fails or exceeds the 2000 ms timeout; exceptions
		            // inside the receive loop are caught there and do not come here.
		            events.onError(Error.CONNECTION_FAILED);
		        }
		    }
		};
		
		thread.start();
	}
	
	@Override
	public boolean isBound() {
		// Reports false after unbind, because unbind closes the socket and clears it.
		if(s != null && s.isConnected())
			return true;
		
		return false;
	}

	@Override
	public void send(byte[] cmd) {
		
		String cmdSend;
		
		// When not connected the command is dropped with no callback; a write failure is only
		// logged.
		if(s != null && s.isConnected())
		{
			try
			{
				out.write(cmd);
				out.flush();
				
				cmdSend = String.valueOf(Hex.encodeHex(cmd));
				PowaLog.getInstance().log(TAG, "Data Sended: (" + cmdSend + ") ");
			}
			catch (IOException e)
			{
				PowaLog.getInstance().log(TAG, e.getMessage());
			}
		}
	}
	
	@Override
	public void unbind() {
		// Cleared before closing so that a read failure caused by the close ends the loop without
		// being reported through onError.
		this.taskAlive = false;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				PowaLog.getInstance().log(TAG, e.getMessage());
			}
			s = null;
		}
		events.onUnbound();
	}
	
	byte [] commandResp;

    private void registerReceiver(){

    	 try{
    		 this.taskAlive = true;
    		 String respStr;
    		 
    		 // Busy-polls: receive returns null at once when no bytes are waiting, so the loop
    		 // spins until data arrives or taskAlive goes false.
    		 while(this.taskAlive){
    			 //look for new data
    			 commandResp = receive();
     	
    			 //if data received
    			 if(commandResp != null){

					 // a single byte is a status: 0x00 bound, 0xFF unbound
					 if(commandResp.length == 1)
					 {
						if(commandResp[0] == (byte) 0x00){
							events.onBound();
						}
						if(commandResp[0] == (byte) 0xFF){
							events.onUnbound();
						}
					 }
    				 else
    				 {
    					 // Chunks longer than one byte are passed on as they are; single bytes
    					 // other than 0x00 and 0xFF reach neither callback and are only logged.
    					 events.onReceive(commandResp);
    				 }
    				 
    				 respStr = String.valueOf(Hex.encodeHex(commandResp));
    				 PowaLog.getInstance().log(TAG, "Data received: (" + respStr + ") ");
    				 commandResp = null;
    			 }
    		 }
    	 }
    	 catch (Exception e){
    		 PowaLog.getInstance().log(TAG, "Error received.");
    	 }
     }
	
	private void setUpConnection() throws Exception
	{
		s = new Socket();
		s.connect(new InetSocketAddress(URL, 1234), 2000);
        in  = new BufferedInputStream(s.getInputStream());
        out = new BufferedOutputStream(s.getOutputStream());
        
        events.onBound();
    }
	
	 private byte[] receive() {
		 
        try {
            if (in.available() > 0) {
            	
                // The buffer is sized to the bytes already waiting, so read does not block; the
                // copy below trims it if fewer bytes come back.
                byte[] inBuffer = new byte[in.available()];
                int rx = in.read(inBuffer);
                if (rx > 0) {
                	byte[] received = new byte[rx];
                    System.arraycopy(inBuffer,  0, received, 0, rx);
                	return received;
                }
            }
        } 
        catch (IOException e) 
        {
            PowaLog.getInstance().log(TAG, e.getMessage());
            if (taskAlive) {
                taskAlive = false;
                events.onError(Error.CONNECTION_FAILED);
            }
        }
        
        return null;
    }
}
