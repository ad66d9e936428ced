/*
 * Performs one HTTP request for an HttpHandler on its own thread. It opens a connection to the
 * handler's URL and adds the handler's headers. It passes the total size (from a 206
 * Content-Range) or the body length (from a 200) to the handler. If the handler accepts a body, it
 * streams it through a length check, then calls onComplete. Any exception is reported through
 * onErrorConnector instead of escaping the thread, and the connection is disconnected in every
 * case.
 */
package com.tencent.qqnbg.download;

import com.tencent.qqnbg.GameUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;

/**
 * Runs one GET of the handler's URL on its own thread and reports each step to the handler.
 */
public class HttpConnector extends Thread
{
	private HttpHandler handler = null;
	
	public HttpConnector( HttpHandler handler )
	{
		this.handler = handler;
	}
	
	@Override
	public void run()
	{
		HttpURLConnection conn = null;
		try
		{
			conn = GameUtil.createURLConnection( handler.getUrl() , 0 );
			Header[] headers = handler.getHeaders();
			if( headers != null )
			{
				for( Header h : headers )
					conn.addRequestProperty( h.getName() , h.getValue() );
			}
			
			int code = conn.getResponseCode();
			if( code == HttpURLConnection.HTTP_PARTIAL )
			{
				// Content-Range: bytes a-b/total
				String range = conn.getHeaderField( "Content-Range" );
				// The total is whatever follows the last '/', so "bytes 100-199/1000" reports
				// 1000. A missing header, a '*' total or a total above Integer.MAX_VALUE throws
				// here and ends in onErrorConnector.
				handler.onRange( Integer.parseInt( range.substring( range.lastIndexOf( '/' ) + 1 ).trim() ) );
			}
			else if( code == HttpURLConnection.HTTP_OK )
			{
				// getContentLength gives -1 when the server sends no length, and that -1 is passed
				// on as is.
				handler.onContentLength( conn.getContentLength() );
			}
			else
			{
				throw new Exception( "HTTP " + code );
			}
			
			if( handler.onReceive() )
			{
				// a body that ends before its Content-Length is a broken connection, not the end of the file
				final long expected = conn.getContentLengthLong();
				InputStream in = new FilterInputStream( conn.getInputStream() )
				{
					private long count = 0;
					
					@Override
					public int read( byte[] b , int off , int len ) throws IOException
					{
						int n = super.read( b , off , len );
						// With no known length, expected is -1 and count is never below it, so end
						// of stream is accepted. With expected 500 and the stream ending at 300
						// bytes, this throws, which skips onComplete and reaches onErrorConnector.
						if( n == -1 && count < expected )
							throw new IOException( "connection closed after " + count + " of " + expected + " bytes" );
						count += Math.max( n , 0 );
						return n;
					}
				};
				try
				{
					handler.receive( in );
				}
				finally
				{
					in.close();
				}
			}
			handler.onComplete();
		}
		catch( Exception e )
		{
			handler.onErrorConnector();
		}
		finally
		{
			if( conn != null )
				conn.disconnect();
		}
	}
}
