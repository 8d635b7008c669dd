/*
 * A background thread that listens on an RFCOMM server socket under a fixed UUID and receives
 * notes from peers one connection at a time. For each connection it swaps two-byte version codes,
 * reads a LoveNoteInfo and inserts it through DataAdapter, then reads optional drawing and photo
 * data, each preceded by an 8-byte length. It then sends a '*' acknowledgement, stores the receive
 * time, renders the preview, starts NotificationService and broadcasts that a note arrived.
 * Progress show and hide broadcasts bracket each transfer, and the loop ends when accept fails or
 * no server socket could be opened.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.UUID;

class BluetoothAcceptThread extends Thread
{
    /**
     * Null when there is no adapter, Bluetooth is off, or listening failed; run then returns at
     * once.
     */
    public final BluetoothServerSocket mmServerSocket;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds the most recently received note; each new connection replaces it.
     */
    DataAdapter.LoveNoteInfo blueNote = null;
	/**
	 * The sending side must connect with this same service UUID for the record to match.
	 */
	private final UUID MY_UUID = UUID.fromString("2617e950-1f67-11e2-81c1-0800200c9a66");
	
    @SuppressLint("NewApi")
	public BluetoothAcceptThread() 
    {
        // Use a temporary object that is later assigned to mmServerSocket,
        // because mmServerSocket is final
        BluetoothServerSocket tmp = null;
        Log.d("BluetoothAcceptThread", "BluetoothAcceptThread()");
        
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();                	
        
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() != false)
        { 
        	try {
        		
        		// use insecure connection if possible
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
        		{
        			// The insecure variant, available from API 10, accepts connections without an
        			// authenticated link key; older platforms fall back to the secure listener.
        			tmp = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("foo", MY_UUID);
        		}
        		else
        		{
        			tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("foo", MY_UUID);
        		}
        		
            } catch (Exception e) { Log.d("BluetoothAcceptThread", "Exception: " + e); }        	
        }
        
        mmServerSocket = tmp;
    }

    public void run() 
    {
        BluetoothSocket socket = null;
        DataAdapter dataadapter;
        
        while (mmServerSocket != null) 
        {
        	Log.d("BluetoothAcceptThread", "AcceptThread::run()");
            // Keep listening until an exception occurs
        	    
            try {
                // Blocks until a peer connects; any exception, including one caused by closing the
                // server socket, leaves the loop and ends the thread.
                socket = mmServerSocket.accept();
            } catch (Exception e) { 
            	Log.d("BluetoothAcceptThread", "Exception: " + e); 
            	break;
                }
            
            if (socket != null)
            {
            	Context context = App.getContext();                
                // Tells the UI to show progress before any data is read.
                context.sendBroadcast(new Intent("com.misatix.android.lovenotes.EXTERNAL_PROGRESS_SHOW"));   
            	try 
            	{
            	InputStream inputStream = socket.getInputStream();            	
            	OutputStream outputStream = socket.getOutputStream();
            	
            	int in1 = inputStream.read();
            	int in2 = inputStream.read();
            	
            	// The peer's version arrives high byte first: bytes 0x00 and 0x85 give 133.
            	int SDKversion = (in1 << 8) + in2;            	
            	int thisver;
            	try {
            		PackageInfo pi = App.getContext().getPackageManager().
            						getPackageInfo(App.getContext().getPackageName(), 0);
            		thisver = pi.versionCode;           		
            	} catch (PackageManager.NameNotFoundException e) { 
            		Log.d("BluetoothAcceptThread", "getPackageInfo() failed");
            		thisver = 0;
            		}
            	
            	// Sends this app's versionCode in the same format; write(int) keeps only the low 8
            	// bits, so 300 goes out as 0x01 then 0x2C.
            	outputStream.write(thisver >> 8);
                outputStream.write(thisver & 255);
            	
            	// A mismatch only shows a toast naming which side is newer; the transfer goes on
            	// unless the peer's version is below 128.
            	if (thisver != SDKversion)
            	{
            		if (thisver > SDKversion)
            		{
            			//thisver is newer
            			XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.transferFromOlder));
            		}
            		else
            		{
            			//thisver is older
            			XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.transferFromNewer));
            		}
            		
            		// Peers reporting a version below 128 are dropped after the mismatch toast,
            		// and the loop waits for the next connection.
            		if (SDKversion < 128)
            		{
                    	//dismiss progress dialog
                		context.sendBroadcast(new Intent("com.misatix.android.lovenotes.EXTERNAL_PROGRESS_HIDE"));   
            			socket.close();
            			continue;
            		}
            	}
            	
            	blueNote = new DataAdapter.LoveNoteInfo();
            	blueNote.ReadFromStream(inputStream);
            	            	         
            	dataadapter = new DataAdapter();
            	dataadapter.open(false);
            	// The note is inserted before its binary data so the returned id can name the
            	// drawing and photo files.
            	long noteid = dataadapter.createLoveNote(blueNote);  
            	Log.d("BluetoothAcceptThread", "LoveNoteInfo received via bluetooth!");
            	// The database is closed during the long binary reads and reopened later for the
            	// update.
            	dataadapter.close();
            	
            	// Binary data is to be read
                int data = 0;
                int buffer_size = 8192; // 2^13, 8kb
                byte[] buffer = new byte[buffer_size];
                	                	
	            //fetch drawing data:
	            if (blueNote.hasDrawing()) 
	            {    	            	
	            	FileOutputStream drawingOutStream = null;
					drawingOutStream = dataadapter.openDrawingFileOutput(noteid);	
	            	try {
	            	ReadableByteChannel inChannel = Channels.newChannel(inputStream);
	    			// The length is read through a channel into an 8-byte big-endian buffer,
	    			// looping because one read may return fewer bytes; end of stream throws
	    			// EOFException.
	    			ByteBuffer countBBuf = ByteBuffer.allocate(Long.SIZE/Byte.SIZE);
	    			while (countBBuf.hasRemaining())
	    				if (inChannel.read(countBBuf) == -1) throw new EOFException();
	    			countBBuf.position(0);
	    			// The cast to int keeps only the low 32 bits of the sent length.
	    			int total = (int) countBBuf.getLong();
	    			
	    			// Copies in chunks of at most 8192 bytes: a total of 20000 reads 8192, 8192,
	    			// then 3616 when each read fills its request; an early end of stream stops
	    			// with a shorter file.
	    			while (total > 0) 
		    		{
		    			int transfer_size = buffer_size;
		    			if (total < buffer_size)
		    				transfer_size = total;
		    			data = inputStream.read(buffer, 0, transfer_size);
		                if (data == -1) {
		                    break;
		                }
		                
		                drawingOutStream.write(buffer, 0, data);
		                total -= data;
		    		}
		    			            		    							
					} finally {
					// The file is closed even if reading fails; the exception still reaches the
					// outer catch.
					drawingOutStream.close();	
					}
					Log.d("BluetoothAcceptThread", "drawingdata received via bluetooth!");
	            }
	            
	            //fetch photo data:
	            if (blueNote.hasPhoto())
	            {    
	            	FileOutputStream photoOutStream = null;
					photoOutStream = dataadapter.openPhotoFileOutput(noteid);
					try {
					ReadableByteChannel inChannel = Channels.newChannel(inputStream);
	    			// The photo length uses the same 8-byte framing as the drawing, so the sender
	    			// must send the drawing first whenever both are present.
	    			ByteBuffer countBBuf = ByteBuffer.allocate(Long.SIZE/Byte.SIZE);
	    			while (countBBuf.hasRemaining())
	    				if (inChannel.read(countBBuf) == -1) throw new EOFException();
	    			countBBuf.position(0);
	    			int total = (int) countBBuf.getLong();
	    			
	    			while (total > 0) 
		    		{
		    			int transfer_size = buffer_size;
		    			if (total < buffer_size)
		    				transfer_size = total;
		    			data = inputStream.read(buffer, 0, transfer_size);
		                if (data == -1) {
		                    break;
		                }
		                
		                photoOutStream.write(buffer, 0, data);
		                total -= data;
		    		}
		    				                
					} finally {
					photoOutStream.close();	
					}
					Log.d("BluetoothAcceptThread", "photodata received via bluetooth!");
	            }	            
	            
	            // The '*' tells the sender that the note and all its data were received.
	            outputStream.write('*');
	            outputStream.close();
	            inputStream.close(); 
	                    
	            //openDatabase
	            dataadapter.open(false);
	            
	            //set received time
        		blueNote.setReceiveTime(System.currentTimeMillis());
            
        		//update note in db
	            dataadapter.updateLoveNote(blueNote);
	            
	            //closeDatabase
	            dataadapter.close();
	            
	            //load drawing data from db and render preview
	            DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), dataadapter, blueNote);
	            	            
	            // NotificationService gets the new note's id so it can raise an alert for it.
	            Intent i3 = new Intent("com.misatix.android.lovenotes.ACTION_ALERT", null, context, NotificationService.class);
	            i3.putExtra("EXTRA_ID", this.blueNote.getId());   
	            context.startService(i3);
	            // the note list refreshes and the progress hides
	            context.sendBroadcast(new Intent("com.misatix.android.lovenotes.BLUETOOTH_NOTE_RECEIVED"));
            	}
            	catch (Exception e) 
            	{
            		//dismiss progress dialog
            		context.sendBroadcast(new Intent("com.misatix.android.lovenotes.EXTERNAL_PROGRESS_HIDE"));   
            		// Any failure after accept hides progress and closes the socket; a note
            		// inserted before the failure stays in the database.
            		Log.d("BluetoothAcceptThread", "IOException: " + e); 
            		try { socket.close(); } catch (Exception e2) { }
            	}
            }
        }

        // Will only come here in case of an exception
    }
}
