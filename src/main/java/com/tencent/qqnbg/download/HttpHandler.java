/*
 * Callback contract through which a network connector asks a handler for its address and headers,
 * then hands it the response length, stream and outcome.
 */
package com.tencent.qqnbg.download;

import java.io.InputStream;

import org.apache.http.Header;

public interface HttpHandler
{
	public int getState();
	public String getUrl();
	
	public Header[] getHeaders();
	public void onCancelConnector();
	public boolean onComplete();
	
	public void onContentLength(int len ) throws Exception;
	public void onRange( int len );
	
	public void onErrorConnector();
	
	public boolean onReceive();
	
	public void receive( InputStream in ) throws Exception;
}
