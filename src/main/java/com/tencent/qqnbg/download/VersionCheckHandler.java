/*
 * Fetches a small response fully into memory and, on completion, parses it into a Key and posts
 * this object as a Message's obj to the Android Handler given at construction; a network error
 * posts it too, with state STATE_NET_ERROR. onContentLength or onRange sets how many bytes receive
 * reads, and the receiver reads the result through getState, getKey and getBuffer.
 */
package com.tencent.qqnbg.download;

import android.os.Handler;
import android.os.Message;

import com.tencent.qqnbg.Key;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.http.Header;

public class VersionCheckHandler implements HttpHandler
{
	
	private String url = "";
	
	private Handler handler = null;
	
	private byte[] dat = null;
	
	private int expectedLength = 0;
	
	private static final int READ_CHUNK_SIZE = 8192;
	
	public static final int STATE_DEFAULT = 0;
	public static final int STATE_FILE_ERROR = 1;
	public static final int STATE_NET_ERROR = 2;
	public static final int STATE_CANCEL = 3;
	public static final int STATE_COMPLETE = 4;
	
	private int state = STATE_DEFAULT;
	
	public VersionCheckHandler( Handler handler )
	{
		this.handler = handler;
	}
	
	
	
	private int version = 0;
	
	private Key key = null;
	
	@Override
	public int getState()
	{
		return state;
	}

	@Override
	public String getUrl() 
	{
		return this.url;
	}
	
	public void setUrl( String url )
	{
		this.url = url;
	}

	@Override
	public Header[] getHeaders() 
	{
		return null;
	}

	@Override
	public void onCancelConnector() 
	{

	}

	@Override
	public boolean onComplete() 
	{
		// Only a handler still in its default state completes, so no completion message follows an
		// error.
		if( state == STATE_DEFAULT )
		{
			state = STATE_COMPLETE;
			
			parseKey();
			sendMessage();
		}
		
		return false;
	}

	@Override
	public void onContentLength(int len) 
	{
		// A negative length is treated as 0, in which case receive reads nothing and the buffer
		// ends up empty.
		expectedLength = Math.max( len , 0 );
		dat = new byte[0];
	}

	@Override
	public void onErrorConnector() 
	{
		state = STATE_NET_ERROR;
		sendMessage();
	}

	@Override
	public void onRange(int len) 
	{
		expectedLength = Math.max( len , 0 );
		dat = new byte[0];
	}

	@Override
	public boolean onReceive() 
	{
		return true;
	}

	@Override
	public void receive(InputStream in) throws Exception 
	{
		int offset = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[ READ_CHUNK_SIZE ];
		// Reads exactly the announced length in 8192-byte chunks: 20000 bytes arrive as reads of
		// up to 8192, 8192 and 3616.
		while(offset < expectedLength)
		{
			int len = in.read( chunk , 0 , Math.min( chunk.length , expectedLength - offset ) );
			
			// stream ended before the announced length was read
			if( len == -1 )
				throw new Exception();
			
			out.write( chunk , 0 , len );
			offset += len;
			
		}
		dat = out.toByteArray();
	}
	
	private void parseVersion()
	{
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		try
		{
			bais = new ByteArrayInputStream( dat );
			dis = new DataInputStream( bais );
			Properties props = new Properties();
			props.load( dis );
			version = Integer.parseInt( props.getProperty("version").trim() );
			dis.close();
			bais.close();
		}
		catch( IOException e )
		{
			
		}
	}
	
	private void parseKey()
	{
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		try
		{
			bais = new ByteArrayInputStream( dat );
			dis = new DataInputStream( bais );
			
			// key is assigned before loading, so a load that throws still leaves a Key whose load
			// did not finish, and getKey returns it.
			key = new Key();
			key.load(dis);
			dis.close();
			bais.close();
		}
		catch( Exception e )
		{
			
		}
	}
	
	public byte[] getBuffer()
	{
		return this.dat;
	}
	
	public int getVersion()
	{
		return version;
	}
	
	public Key getKey()
	{
		return key;
	}
	
	private void sendMessage()
	{
		Message message = new Message();
		// The receiver gets this object itself and tells completion from error through getState.
		message.obj = this;
		handler.sendMessage(message);
	}

}
