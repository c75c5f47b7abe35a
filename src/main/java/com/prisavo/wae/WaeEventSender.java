package com.prisavo.wae;

import android.annotation.TargetApi;
import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

@SuppressWarnings({ "deprecation", "unused" })
@TargetApi(14)
public class WaeEventSender extends Thread{
	private static WaeEventSender sender = null;
	private Instrumentation instrumentation =  new Instrumentation(); 
	
	int []keyCodes = null;
	KeyEvent []keyEvents = null;
	int longPressKeyCode = -1;
	
	int []longPressPointer = null;
	int []pointerPos = null;
	
	int []downPos = null;
	int []movePos = null;
	int []upPos = null;
	long savedDownTime = -1;
	
	// Starts the thread on creation; getEventSender makes one instance on first use.
	private WaeEventSender()
	{
		start();
	}
	
	public void sendMotionEvent(int action, final int x,final int y)
	{
		try{
			 instrumentation.sendPointerSync(
			          MotionEvent.obtain(SystemClock.uptimeMillis(), 
			            SystemClock.uptimeMillis(), action, x, y, 0));
		} catch(Exception exp)
		{
			
		}
	}
	
	private MotionEvent getMotionEvent(float x,float y,int action,long eventTime,long downTime,int buttonState)
	{
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[1];
        coords[0] = new MotionEvent.PointerCoords();
        coords[0].x = x;
        coords[0].y = y;
        MotionEvent.PointerProperties[] prop = new MotionEvent.PointerProperties[1];
        prop[0] = new MotionEvent.PointerProperties();
        prop[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        prop[0].id = 0;

        // One mouse pointer from a mouse source, with buttonState from the caller (1, the primary
        // button, at every call site).
        return MotionEvent.obtain(downTime,eventTime,action,1,prop,coords,0,buttonState,0,0,1,0,InputDevice.SOURCE_MOUSE, 0);
	}
	
	private void processEvent()
	{
		if(keyCodes != null) 
		{
			for(int i = 0;i < keyCodes.length;i ++)
			{
				try{
					instrumentation.sendKeyDownUpSync(keyCodes[i]);
				}catch(Exception e)
				{}
			}
			keyCodes = null;
		}

		if(keyEvents != null)
		{
			for(int i = 0;i < keyEvents.length;i ++)
			{
				try{
					instrumentation.sendKeySync(keyEvents[i]);
				} catch(Exception exp)
				{}
			}
			keyEvents = null;
		}
		
		// Holds the key down for the system long-press timeout before releasing it.
		if((longPressKeyCode) != -1)
		{
			instrumentation.sendKeySync(new KeyEvent(KeyEvent.ACTION_DOWN,longPressKeyCode));
			try 
			{
				sleep(ViewConfiguration.getLongPressTimeout());
			} 
			catch (InterruptedException e) 
			{
			}
			instrumentation.sendKeySync(new KeyEvent(KeyEvent.ACTION_UP,longPressKeyCode));
			longPressKeyCode = -1;
		}
		
		if(longPressPointer != null)
		{
			int x = longPressPointer[0];
			int y = longPressPointer[1];
			
			//send down event
			this.sendMotionEvent(MotionEvent.ACTION_DOWN, x, y);
			
			//send multiple move event
			int moveSteps = ViewConfiguration.getLongPressTimeout()/200;
			for(int i = 0;i < moveSteps + 1;i ++)
			{
				this.sendMotionEvent(MotionEvent.ACTION_MOVE, x, y);
				try 
				{
					sleep(200);
				}
				catch (InterruptedException e) 
				{
				}
			}
			
			//send up event
			this.sendMotionEvent(MotionEvent.ACTION_UP, x, y);
			longPressPointer = null;
		}
		
		// Flat x,y pairs: the first pair also sends DOWN, the last pair sends UP, the pairs
		// between send MOVE, with 50 ms gaps. An odd length throws ArrayIndexOutOfBounds, and a
		// single pair gives DOWN then UP at the same point.
		if(pointerPos != null)
		{
			long downTime = SystemClock.uptimeMillis();
			for(int i = 0;i < pointerPos.length;i += 2)
			{
				int x = pointerPos[i];
				int y = pointerPos[i + 1];
				MotionEvent m = null;
			      
			      if (i  == 0)
			      {
			        m = getMotionEvent(x, y, MotionEvent.ACTION_DOWN, downTime,downTime, 1);
			        instrumentation.sendPointerSync(m);
			        try 
					{
						sleep(50);
					} 
					catch (InterruptedException e) 
					{
					}
			      }
			      if (i >= (pointerPos.length - 2))
			        m = getMotionEvent(x, y, MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), downTime, 1);
			      else if(i != 0) 
			        m = getMotionEvent(x, y, MotionEvent.ACTION_MOVE, SystemClock.uptimeMillis(), downTime, 1);
			      instrumentation.sendPointerSync(m);
			     
			      try 
					{
						sleep(50);
					} 
					catch (InterruptedException e) 
					{
					}
			}
			
			pointerPos = null;
		}
		
		if(downPos != null)
		{
			long downTime = SystemClock.uptimeMillis();
			int x = downPos[0];
			int y = downPos[1];
			MotionEvent m = getMotionEvent(x, y, MotionEvent.ACTION_DOWN, downTime,downTime, 1);
			instrumentation.sendPointerSync(m);
			// Kept so later separate up or move events share the same gesture downTime.
			savedDownTime  = downTime;
			downPos = null;
		}
		
		// Within one wake-up, up is handled before move.
		if(upPos != null)
		{
			int x = upPos[0];
			int y = upPos[1];
			MotionEvent m = getMotionEvent(x, y, MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), savedDownTime, 1);
			instrumentation.sendPointerSync(m);
			upPos = null;
		}
		
		if(movePos != null)
		{
			int x = movePos[0];
			int y = movePos[1];
			MotionEvent m = getMotionEvent(x, y, MotionEvent.ACTION_MOVE, SystemClock.uptimeMillis(), savedDownTime, 1);
			instrumentation.sendPointerSync(m);
			movePos = null;
		}
	}
	
	public void run()
	{
		while(true)
		{
			// Processing happens while holding the lock, so posts block until the current
			// injection has finished.
			synchronized(this)
			{
				processEvent();
				try 
				{
					this.wait();
				}
				catch (InterruptedException e) 
				{
				}
			} 
		}
		
	}
	
	public synchronized void postPointerEvent(int... xy)
	{
		this.pointerPos = xy;
		this.notify();
	}
	
	public synchronized void postPointDown(int x, int y)
	{
		this.downPos = new int[2];
		this.downPos[0] = x;
		this.downPos[1] = y;
		this.notify();
	}
	
	public synchronized void postPointMove(int x, int y)
	{
		this.movePos = new int[2];
		this.movePos[0] = x;
		this.movePos[1] = y;
		this.notify();
	}
	
	public synchronized void postPointUp(int x, int y)
	{
		this.upPos = new int[2];
		this.upPos[0] = x;
		this.upPos[1] = y;
		this.notify();
	}
	
	public synchronized void postLongPressPointerEvent(int x, int y)
	{
		this.longPressPointer = new int[2];
		longPressPointer[0] = x;
		longPressPointer[1] = y;
		this.notify();
	}

	public synchronized void postLongPressKeyEvent(int k)
	{
		this.longPressKeyCode = k;
		this.notify();
	}

	public synchronized void postKeyEvent(int... k)
	{
		this.keyCodes = k;
		this.notify();
	}

	// Hands these events to the sender thread, and drops any pending key codes.
	public synchronized void postKeyEvent(KeyEvent... k)
	{
		this.keyEvents = k;
		this.keyCodes = null;
		this.notify();
	}
	
	// Not synchronized, so concurrent first calls can start more than one thread.
	public static WaeEventSender getEventSender()
	{
		if(sender == null)
			sender = new WaeEventSender();
		return sender;
	}
		
}
