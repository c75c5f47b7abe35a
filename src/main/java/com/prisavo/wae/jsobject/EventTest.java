/*
 * Lets script code inject input events. sendViewClick builds a mouse-type press and release at one
 * point and dispatches both to the view on the UI thread. The other methods hand coordinates or
 * key codes to the shared WaeEventSender instance. The path variants pack their points into a flat
 * int array of x,y pairs before posting.
 */
package com.prisavo.wae.jsobject;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeEventSender;

@SuppressLint("NewApi")
public class EventTest extends WaeAbstractJsObject {

	@Override
	protected void init() {
	}
	
	/**
	 * Builds a single-pointer event whose only pointer has id 0 and the mouse tool type at (x,y).
	 * downtime marks the start of the gesture, when is this event's own time, and buttonstate says
	 * which buttons are held.
	 */
	private MotionEvent getMotionEvent(float x, float y, int action, long when, long downtime, int buttonstate){
		MotionEvent.PointerCoords pointerCoords_m = new MotionEvent.PointerCoords();
		pointerCoords_m.x = x;
		pointerCoords_m.y = y;
		MotionEvent.PointerCoords[] coords = { pointerCoords_m };

		MotionEvent.PointerProperties pointerProperties_m = new MotionEvent.PointerProperties();
		pointerProperties_m.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		pointerProperties_m.id = 0;
		MotionEvent.PointerProperties[] properties = { pointerProperties_m };
		return MotionEvent.obtain(downtime,when, action,1, properties,coords, 0, buttonstate, (float) 0.0, (float) 0.0, 1, 0, 0x2002/*InputDevice.SOURCE_MOUSE*/, 0);
	}
	
	public void sendViewClick(final int x,final int y){
		
		// Dispatch is queued to the UI thread, so the caller returns before the events reach the
		// view.
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("EventTest", "sendViewClick "+x+" : "+y);
				// The down and up events share this downtime, so the view treats the up as ending
				// the gesture the down began.
				long downtime = SystemClock.uptimeMillis();
				MotionEvent m_down1 = getMotionEvent(x, y, MotionEvent.ACTION_DOWN, downtime, downtime,MotionEvent.BUTTON_PRIMARY);
				view.dispatchTouchEvent(m_down1);
				MotionEvent m_up1 = getMotionEvent(x, y, MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), downtime, MotionEvent.BUTTON_PRIMARY);
				view.dispatchTouchEvent(m_up1);
			}
		});
	}
	
	public void sendClickLocal(int x,int y){
		Log.d("EventTest", "sendClickLocal "+x+" : "+y);
		WaeEventSender.getEventSender().postPointerEvent(x, y);
	}
	
	public void sendDownLocal(int x,int y){
		Log.d("EventTest", "sendDownLocal "+x+" : "+y);
		WaeEventSender.getEventSender().postPointDown(x, y);
	}
	public void sendUpLocal(int x,int y){
		Log.d("EventTest", "sendUpLocal "+x+" : "+y);
		WaeEventSender.getEventSender().postPointUp(x, y);
	}
	
	public void sendMoveLocal(int x,int y){
		Log.d("EventTest", "sendMoveLocal "+x+" : "+y);
		WaeEventSender.getEventSender().postPointMove(x, y);
	}

	/**
	 * The six values are packed in argument order as three x,y pairs and posted as one pointer
	 * sequence.
	 */
	public void sendMoveLocal(int x,int y,int sx, int sy, int ex, int ey){
		int []xy = new int[6];
		xy[0] = x; xy[1] = y;
		xy[2] = sx; xy[3] = sy; 
		xy[4] = ex; xy[5] = ey;
		WaeEventSender.getEventSender().postPointerEvent(xy);
	}	
	
	/**
	 * Posts a horizontal path at fixed y from x to dx, moving |step| per point. For x=0, dx=10,
	 * step=3: steps=10/3+2=5 and sstep=3, giving (0,y),(3,y),(6,y),(9,y),(10,y). When dx equals x
	 * there are just two points, and a step of 0 throws ArithmeticException.
	 */
	public void sendMoveLocalX(int x,int y, int dx, int step){
		// The +2 reserves slots for the exact start and end points around the intermediate ones.
		int steps = Math.abs(dx-x)/Math.abs(step) +2;
		int sstep = Math.abs(step)*((dx > x) ? 1 : -1);
		int []xy = new int[steps*2];
		xy[0] = x; xy[1] = y;
		for (int i=1; i<(steps-1); i++) {
			xy[i*2] = x + sstep*i;
			xy[i*2+1] = y; 			
		}
		// The last pair is forced to dx, so the path ends on target even when the distance is not
		// a multiple of step.
		xy[(steps-1)*2] = dx; xy[(steps-1)*2+1] = y;
		WaeEventSender.getEventSender().postPointerEvent(xy);
	}
	
	public void SendKeyLocal(int k){
		Log.d("EventTest", "SendKeyLocal "+k);
		WaeEventSender.getEventSender().postKeyEvent(new int[]{k});
	}
}
