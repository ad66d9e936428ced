/*
 * Hosts the native game through YujianLib in an OpenGL surface: setYujianLib stores the library
 * and its design resolution and installs the renderer, whose callbacks start the game once, resume
 * it after the surface is recreated, and draw frames paced to about 20 per second. Touches are
 * forwarded with coordinates scaled back to the design resolution, except that two-finger spreads
 * and pinches become scale-up and scale-down events and hold back ordinary forwarding until the
 * next first finger goes down. Keys pass to the base view, with Alt and Shift press state recorded
 * on the way. setYujianLib must run before any touch or frame, since mYujianLib is used unchecked.
 */
package com.tencent.qqnbg;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.tencent.qqyujian.YujianLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class YujianView extends GLSurfaceView 
{
    private static final long NANOSECONDSPERSECOND = 1000000000L;
    private static final long NANOSECONDSPERMINISECOND = 1000000L;
    private static final long FPS = 20;
    /**
     * Target frame time in nanoseconds: 1000 × 1,000,000 / 20 = 50,000,000, that is 50 ms.
     */
    private static long animationInterval = (1000L * NANOSECONDSPERMINISECOND) / FPS;
    static int i = 0;
    
    private YujianLib mYujianLib;
    
    public static final float MIN_SCALE = 1.0f;  
    public static final float MAX_SCALE = 4.0f;  
    
    public static final int GROW = 0;
    public static final int SHRINK = 1;

    public static final float ZOOM = 1.5f;
    public static final int TOUCH_INTERVAL = 0;
    
    YujianView(Context context) 
    {
        super(context);
        init();
    }  
       
    public YujianView(Context context,AttributeSet s) 
    {
        super(context, s);
        // Requests an RGB565 surface with no alpha, depth or stencil bits; the single-argument
        // constructor keeps the default configuration.
        setEGLConfigChooser(5,6,5,0,0,0);
        init();
    }
    
    private void init() 
    {
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }
    
    private boolean weWantThisKeyCode(int keyCode) 
    {
        // Volume and search keys skip the Alt/Shift tracking; every key, wanted or not, still ends
        // in the base class.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_SEARCH) 
        {
            return false;
        }
        return true;
    }
    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) 
    {
        float x = ev.getX();
        float y = ev.getY();

        // While ActivityMain's text field has focus, a lift only tells the library the text
        // changed and no motion event is forwarded.
        if (ev.getAction() == MotionEvent.ACTION_UP && 
        		ActivityMain.s_textField != null && ActivityMain.s_textField.isFocused() ) 
        {
        	mYujianLib.textChanged();
        } 
        else 
        {
        	// Masking strips the pointer-index bits so multi-touch actions match the plain action
        	// codes; the forwarded event below still carries the unmasked value.
        	int action = ev.getAction() & MotionEvent.ACTION_MASK;
        	switch (action) 
            {
        		case MotionEvent.ACTION_MOVE:
                {
        			if(ev.getPointerCount() > 1)
                    {
            			xCur = ev.getX(0);
            			yCur = ev.getY(0);
            			xSec = ev.getX(1);
            			ySec = ev.getY(1);
            			
            			//Calculate current distance between the two touches
            			distCur = (float) Math.sqrt(Math.pow(xSec - xCur, 2) + Math.pow(ySec - yCur, 2));
            			// distPre is -1 after each down or up, so the first two-finger move only
            			// records a baseline with a delta of 0.
            			distDelta = distPre > -1 ? (distCur - distPre) : 0;
            			
            			long currentGesTime = SystemClock.uptimeMillis();
            			mTouchSlop = ViewConfiguration.getTouchSlop();
                    	// The delta compares consecutive samples, not the start of the gesture:
                    	// going from 100 to 130 pixels with a slop of 8 gives a delta of 30 and a
                    	// GROW step, while smaller changes send nothing but still move the
                    	// baseline.
                    	if ( Math.abs(distDelta) > ViewConfiguration.getTouchSlop()) 
                    	{
	                    	//Update gesture settings
                    		mLastGestureTime = 0;
	                    	
	                    	//Determine zooming status
	                    	int zoomState = distDelta > 0 ? GROW : (distCur == distPre ? -1 : SHRINK);
	                    	// A positive delta maps to GROW, a negative one to SHRINK, and an
	                    	// unchanged distance to -1, which sends nothing.
	                    	switch(zoomState) {
	                    	case GROW:
	                    		// 10: zoom-in event for the native side
		        				mYujianLib.motionEvent(0, YujianLib.Touch_Pinch_ScaleUp, 0, 0, 0, 0,0);
		        				// Setting mPinchPressed withholds ordinary forwarding for the rest
		        				// of this gesture, including its final lift.
		        				mPinchPressed = true;
	                    		break;
	                    	case SHRINK:
	                    		// 11: zoom-out event for the native side
                                mYujianLib.motionEvent(0, YujianLib.Touch_Pinch_ScaleDown, 0, 0, 0, 0,0);
                                mPinchPressed = true;
	                    		break;
	                    	case -1:
	                    		break;
	                    	}
	                    	
	                    	//Update status
	                    	mLastGestureTime = currentGesTime;
	                    	xPre = xCur;
	                    	yPre = yCur;
	                    	distPre = distCur;
	                    	
	                    	// Returning here consumes the move without passing it to the library
	                    	// as a plain touch.
	                    	return true;
                    	}
                    	
                    	xPre = xCur;
                    	yPre = yCur;
                    	distPre = distCur;
                    }
                	break;
                }
        		case MotionEvent.ACTION_DOWN:
        		case MotionEvent.ACTION_UP:
        		{
        			distPre = -1;
                    mLastGestureTime = SystemClock.uptimeMillis();
                    // Only a new first finger clears the pinch flag, so the up that ends a pinch
                    // is still withheld from the library.
                    if(mPinchPressed && action == MotionEvent.ACTION_DOWN)
        			{
        				mPinchPressed = false;
        			}
        			break;
        		}
        	}

        	if(!mPinchPressed)
        	{
        		// Dividing maps screen pixels back to the design resolution: with a 1280×720
        		// surface and a 640×360 resolution both scales are 2, so a touch at (400, 300) is
        		// sent as (200, 150).
        		if ( mScale != MIN_SCALE || mScaleY != MIN_SCALE )
                {
        	        x = x / mScale;
        	        y = y / mScaleY;
                }
                this.mYujianLib.motionEvent(ev.getEventTime(),ev.getAction(),x,y,ev.getPressure(),ev.getSize(),ev.getDeviceId());
        	}
        }
        // Every touch is consumed here, so the base view's own dispatch never runs.
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean down = true;
        if (!weWantThisKeyCode(keyCode)) 
        {
            down = super.onKeyDown(keyCode,event);
        } 
        else 
        {
            switch (keyCode) 
            {
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                {
                    this.mAltKeyPressed = true;
                }
                break;

                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                {
                    this.mShiftKeyPressed = true;
                }
                break;
            } 
            down = super.onKeyDown(keyCode,event);
        }
        return down;
    }
    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event) 
    {
        boolean down = true;
        if (!weWantThisKeyCode(keyCode)) 
        {
            down = super.onKeyUp(keyCode,event);
        } 
        else 
        {
            switch (keyCode) 
            {
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                {
                    this.mAltKeyPressed = false;
                }
                break;

                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                {
                    this.mShiftKeyPressed = false;
                }
                break;
            } 
            down = super.onKeyUp(keyCode,event);
        }
        return down;
    }
    @Override
    public boolean onTrackballEvent(MotionEvent ev) 
    {
        // Trackball events are consumed and ignored.
        return true;
    }    
    public void queueKeyEvent(int keyCode,int action) 
    {
        queueEvent(new Runnable() 
        {
            public void run() 
            {
            }
        });
    }
    public void queueTrackballEvent(final MotionEvent ev) 
    {
        queueEvent(new Runnable() 
        {
            public void run() 
            {
            }
        });
    }
    public void setYujianLib(YujianLib yujian,int width,int height) 
    {
        mYujianLib = yujian;
        resWidth = width;
        resHeight = height;
        
        YujianRenderer renderer = new YujianRenderer();
        // GLSurfaceView accepts setRenderer only once and throws IllegalStateException on a second
        // call, so this method must be called a single time.
        setRenderer(renderer);
    }
    private boolean mGameMode;
    private boolean mGameResume;
    private boolean mGameInit;
    private boolean mShiftKeyPressed;
    private boolean mAltKeyPressed;
    private int mWidth,mHeight;
    private float mScale = MIN_SCALE;
    private float mScaleY = MIN_SCALE;
    private int resWidth, resHeight;
    private long last;

    //Declare Variables for pinch gesture
	long mLastGestureTime;
    int mTouchSlop;
    float xCur, yCur, xSec, ySec;
    float xPre, yPre;
    float distCur, distPre = -1;
    float distDelta;
    private boolean mPinchPressed = false;
    
    private class YujianRenderer implements Renderer 
    {
    	@Override
        public void onDrawFrame(GL10 gl) 
        {
            final long nowNanoSeconds = System.nanoTime();
            long elapsedNanoSeconds = nowNanoSeconds - last;
            // A resume flagged by onSurfaceCreated is delivered on the GL thread just before the
            // next frame.
            if (mGameResume) 
            {
                mGameResume = false;
                mYujianLib.gameResume();
            }
            // Frames are skipped until onSurfaceChanged has accepted a landscape size.
            if ( mWidth != 0 && mHeight != 0) {
                mYujianLib.gameFrame();
            }

            //try to smooth things out
            if (elapsedNanoSeconds < animationInterval) 
            {
                try 
                {
                    // When the previous frame came sooner than 50 ms, the thread sleeps twice the
                    // shortfall: 30 ms elapsed gives (50 − 30) × 2 = 40 ms of sleep.
                    long sleepTimeNano = (animationInterval - elapsedNanoSeconds ) * 2;
                    long sleepTimeMini = sleepTimeNano / NANOSECONDSPERMINISECOND;
                    Thread.sleep(sleepTimeMini);
                } 
                catch (Exception e) 
                {
                }                
            } 
            // The stamp is taken before gameFrame and the sleep, so the next elapsed time covers
            // both.
            last = nowNanoSeconds;
        }
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) 
        {
            // Portrait-shaped sizes are ignored entirely, leaving the earlier size and scale in
            // place.
            if ( width < height ) 
            {
                return;
            }
            mWidth = width;
            mHeight = height;
            
            // Scale factors are fixed at the first accepted size; later size changes update only
            // mWidth and mHeight.
            if (!mGameInit) 
            {
            	mScale = (float)mWidth / resWidth;
            	mScaleY = (float)mHeight / resHeight; 
                mYujianLib.gameStartup(resWidth,resHeight, mScale,mScaleY);
                mGameInit = true;
            }
            last = System.nanoTime();
        }
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) 
        {
            // The first creation does nothing because startup waits for onSurfaceChanged; any
            // later creation asks for gameResume on the next frame.
            if (mGameInit) 
            {
                mGameResume = true;
            }
        }
    }
}
