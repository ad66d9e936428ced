/*
 * Downloads a package in resumable steps into qqnbg.pak under filePath, remembering the expected
 * total in d.cofig as an int followed by a long. The constructor restores the total and the bytes
 * already on disk, getHeaders turns them into a range request, onContentLength or onRange records
 * the total, onReceive prepares a fresh buffer and receive fills it, appending to the file
 * whenever it fills or the stream stops. Cancel, error, progress and completion are reported
 * through the activity's downloadHandlerCallBack; on completion the config is deleted and the file
 * renamed to qqnbg.apk.
 */
package com.tencent.qqnbg.download;

import com.tencent.qqnbg.DownloadActiviy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class DownloadHandler implements HttpHandler
{
	
	//网络状态
	public static final int NET_STATE_GPRS = 0x0;
	public static final int NET_STATE_WIFI = 0x1;
	public static final int NET_STATE_GONE = 0x2;
	
	private String url = null;
	private String filePath = null;

	private long length = 0;
	private long totalLenght = 0;
	
	private int state = 0;
	
	//对运行状态
	public static final int STATE_DEFAULT = 0x0;
	public static final int STATE_ERROR = 0x1;
	public static final int STATE_COMPLETE = 0x2;
	public static final int STATE_NET_CHANGE = 0x3;
	public static final int STATE_CANCEL = 0x4;
	
	private byte[] buffer = null;
	private int b_offset = 0;
	private boolean b_writeClose = false;
	
	private int net_state = NET_STATE_GPRS;
	
	/**
	 * Received bytes are held in memory up to this size, 1,024,000 bytes, before each append to
	 * the file.
	 */
	public static final int BUFFER_SIZE = 1024*1000;
	public static final int MESSAGE_ID = 0x1000000;
	
	private int version = 0;
	
	public int getState()
	{
		return state;
	}
	
	public DownloadHandler( int netState , String url , String filePath , DownloadActiviy acticity )
	{
		this.net_state = netState;
		
		this.url = url;
		this.filePath = filePath;
		this.acticity = acticity;
		
		readConfigFile();
		getPakcageFileSize();
		
		android.util.Log.e("DownloadHandler" , "" + totalLenght + "/" + length );
	}
	
	private DownloadActiviy acticity = null;
	
	public String getUrl()
	{
		return this.url;
	}
	
	public void setURL( String url )
	{
		this.url = url;
	}
	
	public int getPercent()
	{
		return (int)((getCurrentLength()/(float)getTotalLength()) * 100);
	}
	
	public long getCurrentLength()
	{
		long res = getDownloadSize();
		// Displayed progress runs three times faster until it reaches 60% of the total, then at
		// half speed: with a total of 1000, 100 bytes show as 300, 200 bytes reach 600, and 1000
		// bytes give (1000 − 200) × 0.5 + 600 = 1000, so both pieces meet at the threshold and end
		// at the total.
		float threshold = getTotalLength() * 0.6f;
		float tripled = 3 * res;
		if( tripled < threshold )
		{
			return (long)tripled;
		}
		else
		{
			return (long)((res - threshold/3f) * 0.5f + threshold);
		}
	}
	
	public long getDownloadSize()
	{
		// Counts bytes already on disk plus those still waiting in the buffer.
		return length + b_offset ;
	}
	
	public long getTotalLength()
	{
		return totalLenght;
	}
	
	public Header[] getHeaders()
	{
		android.util.Log.e("getHeaders" , "" + totalLenght );
		// Without a recorded total the request carries no range and starts from the beginning.
		if( totalLenght == 0 )//没有上次的读取记录
			return null;
		// The range starts at the bytes on disk: 300000 of 1000000 stored gives
		// bytes=300000-1000000.
		Header[] headers = {new BasicHeader( "range" , "bytes=" + length + "-" + totalLenght) };
		android.util.Log.e("range" , "bytes=" + length + "-" + totalLenght);
		
		return headers;
	}

	private boolean diskWrite( byte[] buff , int buff_write )
	{
		FileOutputStream fos = null;
		
		try
		{
			File file = new File( filePath + "/qqnbg.pak" );
			if(file.exists())
			{
				fos = new FileOutputStream( file , true );
			}
			else
			{
				fos = new FileOutputStream( file );
			}
			
			fos.write(buff, 0, buff_write);
			fos.flush();
			// length grows only after a successful write, so it keeps matching the file's stored
			// size.
			length += buff_write;
			android.util.Log.e("diskWrite" , "length="+length );
		}
		catch( Exception e )
		{
			return false;
		}
		finally
		{
			if( fos != null )
			{
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
	
	private void getPakcageFileSize()
	{
		File file = new File( filePath + "/qqnbg.pak" );
		
		if( file.exists() )
		{
			length = file.length();
		}
		else
		{
			length = 0;
		}
	}
	
	public void deletePak()
	{
		File file = new File( filePath + "/qqnbg.pak" );
		
		if( file.exists() )
		{
			file.delete();
		}
		
		length = 0;
		
	}
	
	private void readConfigFile( )
	{
		FileInputStream fis = null;
		DataInputStream dis = null;
		
		try
		{
			fis = new FileInputStream(filePath + "/d.cofig");
			dis = new DataInputStream(fis);
			
			// The leading int is skipped; if the file is missing or short, totalLenght stays 0 and
			// no range is requested.
			dis.readInt();
			totalLenght = dis.readLong(); 
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if( dis != null )
			{
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if( fis != null )
			{
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	private void saveCofigFile()
	{
		FileOutputStream fos = null;
		
		DataOutputStream dos = null;
		
		try
		{	
			fos = new FileOutputStream(filePath + "/d.cofig");
			dos = new DataOutputStream(fos);
			
			// The layout must match readConfigFile: an int, always the field's initial 0 here,
			// then the total length as a long.
			dos.writeInt(version);
			dos.writeLong(totalLenght);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if( dos != null )
			{
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if( fos != null )
			{
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	private void renamePakcage()
	{
		File file = new File( filePath + "/qqnbg.pak" );
		File rename = new File( filePath + "/qqnbg.apk" );
		if( rename.exists() )
		{
			rename.delete();
		}
		file.renameTo( rename );
	}
	
	@Override
	public void onCancelConnector() 
	{
		// Only a still-running download becomes cancelled, so an earlier error or completion is
		// kept.
		if( state == STATE_DEFAULT )
			state = STATE_CANCEL;
		
		android.util.Log.e("DownloadHandler" , "onCancelConnector" );
		acticity.downloadHandlerCallBack( this );
	}

	@Override
	public boolean onComplete() 
	{
		if( state != STATE_CANCEL )
		{
			// Completion needs a known total and a file at least that long; otherwise nothing is
			// reported and the partial file stays for a later resume.
			if( totalLenght > 0 && length >= totalLenght )
			{
				state = STATE_COMPLETE;
				deleteCofigFile();
				renamePakcage();
				acticity.downloadHandlerCallBack( this );
			}
		}
		return false;
	}

	@Override
	public void onContentLength(int len) throws Exception 
	{
		android.util.Log.e("DownloadHandler" , "onContentLength " + len );
		// A full-length response replaces any earlier attempt, so the old config and partial file
		// are discarded before the new total is saved.
		deleteCofigFile();
		deletePak();
		this.totalLenght = len;
		saveCofigFile();
	}

	@Override
	public void onErrorConnector() 
	{
		if( state == STATE_DEFAULT )
			state = STATE_ERROR;
		
		// Flushing the buffered bytes to the file lets the next attempt resume after them.
		writeBufferToDisk( true );
		acticity.downloadHandlerCallBack( this );
	}

	@Override
	public void onRange(int len) 
	{
		android.util.Log.e("DownloadHandler" , "onRange " + len );
		if( totalLenght != 0 )
		{
			// A length that differs from the recorded total means the partial file cannot be
			// continued, so it is discarded along with the config.
			if( totalLenght != len )
			{
				deleteCofigFile();
				deletePak();
			}
		}
		this.totalLenght = len;
		
		saveCofigFile();
	}

	@Override
	public boolean onReceive() 
	{
		// Re-reading the file size and clearing the buffer state prepares a new attempt; the
		// result says whether bytes are still missing.
		getPakcageFileSize();
		
		this.buffer = new byte[ BUFFER_SIZE ];
		b_offset = 0;
		b_writeClose = false;
		
		return length < totalLenght;
	}

	@Override
	public void receive(InputStream in) throws Exception 
	{
		android.util.Log.e("buffer_offset" , "" + b_offset );
		while( state == STATE_DEFAULT )
		{
			int buf_left = BUFFER_SIZE - b_offset;
			
			int len = in.read( buffer , b_offset , buf_left );
			
			// State is checked again after the blocking read so a cancel arriving meanwhile still
			// flushes the buffer before stopping.
			if( state == STATE_CANCEL )
			{
				writeBufferToDisk(true);
				break;
			}
			
			//网络断开
			if( len == -1 )
			{
				if( !writeBufferToDisk(true) )
					throw new Exception();
				
				break;
			}
			
			this.b_offset += len;
			
			// Reaching the total, counting disk plus buffered bytes, triggers the closing write.
			if( this.getDownloadSize() >= this.totalLenght )
			{
				//完成下载
				writeBufferToDisk( true );
				break;
			}
			
			//buffer 已满
			if( this.b_offset == BUFFER_SIZE )
			{
				if( !writeBufferToDisk(false) )
				{
					
					
					throw new Exception();
				}
			}
			
			this.acticity.downloadHandlerCallBack( this );
		}
		
	}
	
	private synchronized boolean writeBufferToDisk( boolean b_writeClose )
	{
		// After a closing write, later writes are refused and return false, so the closing write
		// happens only once even when receive and onErrorConnector both try.
		if( this.b_writeClose )
			return false;
		
		this.b_writeClose = b_writeClose;
		if( diskWrite( buffer , b_offset ) )
		{
			b_offset = 0;
			
			return true;
		}
		
		return false;
	}
	
	public int getNetState()
	{
		return net_state;
	}
	
	public void setNetState( int netState )
	{
		this.net_state = netState;
	}
	
	public void deleteCofigFile()
	{
		File file = new File( filePath + "/" + "d.cofig" );
		
		if( file.exists() )
		{
			file.delete();
		}
	}

	public void setState(int state) 
	{
		this.state = state;
	}
}
