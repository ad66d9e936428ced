/*
 * Shows a payment page in a full-screen WebView: onCreate reads the page address from the
 * launching intent's KEY_TENPAY_URL extra, enables JavaScript and loads it, and the inner
 * WebViewClient keeps every followed link inside the same view while toggling the progress bar
 * around each page load. A tap released in the top-right corner of the screen closes the activity.
 */
package com.tencent.qqnbg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tencent.qqyujian.YujianLib;

public class TenpayActivity extends Activity 
{
	public WebView _webView = null;
	public TenpayActivity _instance = null;
	public ProgressBar _progress = null;
	
	public final static String KEY_TENPAY_URL = "KEY_TENPAY_URL";
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        _instance = this;
        
        // Keeps the display awake for as long as this activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.tenpay_view);
        
        _progress = findViewById(R.id.progressBar);
        _webView = findViewById(R.id.webview);
        _webView.getSettings().setJavaScriptEnabled(true);
		_webView.requestFocus(); 
		Intent intent = getIntent();
		// The fixed fallback address is used only when there is no intent at all; an intent
		// without the extra yields null here.
		String url = intent != null ? intent.getStringExtra(KEY_TENPAY_URL) : "http://portal.example";
		_webView.loadUrl(url);
		_webView.setWebViewClient(new TenpayWebViewClient());
    }
    
    @Override
    protected void onStart() 
    {
		super.onStart();
		
    }
    
    static YujianLib mYujianLib = null;
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
		int action = event.getAction();
		
		boolean bRet = false;
		
		// Down, move and cancel events return false without further checks, so only events such as
		// the final lift are tested against the close area.
		if (action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) 
		{
			int x = (int)event.getX();
			int y = (int)event.getY();
			
			int w = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
			// The close area's width scales with display width relative to 640 pixels: a
			// 1280-pixel display gives h = 120, so a touch with x above 1160 and y below 60
			// finishes the activity, while the 60-pixel height stays the same.
			int h = (w == 640 ? 60 : (int)((w/640.0f) * 60));
			// a touch in the top-right corner closes the page
			if(x > (w-h) && y < 60)
			{
	            finish();
			}
			else
			{
				bRet = super.onTouchEvent(event);
			}
		}
		
		return bRet;
	}
    
    
	private class TenpayWebViewClient extends WebViewClient 
	{		
		// Overridden method to handle page redirection
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Loading the new address into the same view and returning true keeps navigation
			// inside this activity instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}		
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			_progress.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
			_progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
		{
		   // Cancelling aborts any load whose certificate check fails, so such a page is not
		   // shown.
		   handler.cancel();
		}
	} 
}
