/*
 * Exposes the device's accelerometer, orientation, magnetic field and temperature readings to
 * script code. create gets the SensorManager from the host view's activity and registers one
 * listener per sensor type. Each listener overwrites a shared latest-value field on every event,
 * and the getters only read those fields, so they return zeros until create has run and the first
 * event has arrived. destory unregisters every listener recorded in listeners.
 */
package com.prisavo.wae.jsobject;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.ArrayList;
import java.util.List;

public class GSenser extends WaeAbstractJsObject {

		@Override
		protected void init() {
		}
		
	public class Vector3D
	{
		public float X;
		public float Y;
		public float Z;
		
		public Vector3D(){}
		
		public Vector3D(float x, float y, float z)
		{
			X = x; Y = y; Z = z;
		}
		
		@Override
		public String toString() {
			return "[X=" + X + ", Y=" + Y + ", Z=" + Z + "]";
		}
	}

	private SensorManager sm;
	private Vector3D magVal = new Vector3D();
	private Vector3D orienVal = new Vector3D();
	private Vector3D accVal = new Vector3D();
	private float temper;
	/**
	 * Holds every registered listener so destory can unregister exactly those.
	 */
	private List<SensorEventListener> listeners = new ArrayList<SensorEventListener>();
		
	/**
	 * sensorList holds Android sensor type numbers separated by commas, colons or semicolons. For
	 * example, "1;3" registers the accelerometer and orientation listeners. Entries that fail to
	 * parse are swallowed by the catch, and unlisted types hit the default branch, so neither
	 * stops the loop.
	 */
	public boolean create( String sensorList )
	{
		Log.v( "wae", "init(list) called" );
		
		String[] sub_str = sensorList.split("[,:;]");
		
		// Once sm is set, any later call returns true without registering anything, so a second
		// call with a different list adds no sensors.
		if (sm != null)
			return true;
		if (view == null)
			return false;

		sm = (SensorManager) view.activity.getSystemService( Context.SENSOR_SERVICE );

		if (sm == null)
			return false;
		
		Log.v( "wae", "SensorManager is ready" );
		
		for (int i=0; i<sub_str.length; i++)
		{
			try
			{
				int snstp = Integer.parseInt(sub_str[i]);

				switch (snstp)
				{
				case Sensor.TYPE_ACCELEROMETER:
					addAccListen();
					break;
				case Sensor.TYPE_ORIENTATION:
					addOrientListen();
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					addMagneticListen();
					break;
				case Sensor.TYPE_TEMPERATURE:
					addTemperListen();
					break;
				default:					
					break;
				}
			}
			catch (Exception e) {}
		}
		
		return true;
	}
	
	/**
	 * Uses the same guards as the list form but always requests accelerometer, orientation and
	 * magnetic field, never temperature.
	 */
	public boolean create()
	{
		if (sm != null)
			return true;
		if (view == null)
			return false;

		sm = (SensorManager) view.activity.getSystemService( Context.SENSOR_SERVICE );

		if (sm == null)
			return false;
		
		Log.v( "wae", "SensorManager is ready" );

		addAccListen();
		addOrientListen();
		addMagneticListen();
		
		return true;
	}

	public String getAccelerometerValues()
	{
		return accVal.toString();
	}
	
	public float getAccelerometerValueX()
	{
		return accVal.X;
	}
	
	public float getAccelerometerValueY()
	{
		return accVal.Y;
	}
	
	public float getAccelerometerValueZ()
	{
		return accVal.Z;
	}
	
	public String getOrientationValues(){
		return orienVal.toString();
	}
	
	public float getOrientationValueX()
	{
		return orienVal.X;
	}
	
	public float getOrientationValueY()
	{
		return orienVal.Y;
	}
	
	public float getOrientationValueZ()
	{
		return orienVal.Z;
	}
	
	public String getMagneticFieldValues(){
		return magVal.toString();
	}
		
	public float getMagneticFieldValueX()
	{
		return magVal.X;
	}
	
	public float getMagneticFieldValueY()
	{
		return magVal.Y;
	}
	
	public float getMagneticFieldValueZ()
	{
		return magVal.Z;
	}
	
	public float getTemperatureValue(){
		return temper;
	}
	
	/**
	 * Appends a colon after each sensor name, so two sensors give "A:B:". Returns null until
	 * create has set sm.
	 */
	public String getAllSensors(){
		if( sm != null )
		{
			List<Sensor> all_sensors =  sm.getSensorList(Sensor.TYPE_ALL);
		
			StringBuilder sb = new StringBuilder();
			for(Sensor one : all_sensors)
			{
				sb.append(one.getName()+":");	
			}
			
			return sb.toString();
		}
		
		return null;
	}
	
	public static String getJavaClassName()
	{
		return GSenser.class.getCanonicalName();
	}
	
	
	/**
	 * If sm was never set, listeners is still empty, so the loop does not run. Clearing the list
	 * keeps a repeated call from unregistering the same listeners twice.
	 */
	@Override
	public void destory() {
		for (SensorEventListener l : listeners) {
			sm.unregisterListener(l);
		}
		listeners.clear();
		super.destory();
	}

	private void addAccListen()
	{
		// When the device lacks the sensor, only an error is logged, and create still returns
		// true.
		Sensor acc_sr = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if( acc_sr != null )
			{
				SensorEventListener ev_listen = new SensorEventListener()
				{
					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
					@Override
					public void onSensorChanged(SensorEvent event) {			
						float x = event.values[0];
						float y = event.values[1];
						float z = event.values[2];
						// Each event builds a new vector rather than changing the fields in place.
						// One toString call therefore reports a single event, but separate X, Y
						// and Z getter calls may read values from different events.
						accVal = new Vector3D(x, y, z);
					}
					
				};	
				
				// The accelerometer is polled at game rate, orientation at normal rate and the
				// magnetic field at UI rate.
				sm.registerListener(ev_listen, acc_sr, SensorManager.SENSOR_DELAY_GAME);
				listeners.add(ev_listen);
			} 
			else 
			{
				Log.e( "wae", "ACCELEROMETER Sensor init failed" );
			}
	}
	
	private void addOrientListen()
	{
			Sensor ori_sr = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			if( ori_sr != null )
			{
				SensorEventListener ev_listen = new SensorEventListener()
				{
					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
					@Override
					public void onSensorChanged(SensorEvent event) {			
						float x = event.values[0];
						float y = event.values[1];
						float z = event.values[2];
						// Stores the three orientation values as X, Y and Z in event order.
						orienVal = new Vector3D(x, y, z);
					}
					
				};	
				
				sm.registerListener(ev_listen, ori_sr, SensorManager.SENSOR_DELAY_NORMAL);
				listeners.add(ev_listen);
			} 
			else 
			{
				Log.e( "wae", "ORIENTATION Sensor init failed" );
			}
	}
	private void addMagneticListen()
	{
		Sensor mag_sr = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if( mag_sr != null )
		{
			SensorEventListener ev_listen = new SensorEventListener()
			{
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}

				@Override
				public void onSensorChanged(SensorEvent event) {			
					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];
					magVal = new Vector3D(x, y, z);
				}
				
			};	
			
			sm.registerListener(ev_listen, mag_sr, SensorManager.SENSOR_DELAY_UI);
			listeners.add(ev_listen);
		} 
		else 
		{
			Log.e( "wae", "MAGNETIC_FIELD Sensor init failed" );
		}
	}
	
	private void addTemperListen()
	{
		Sensor tmp_sr = sm.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
		if( tmp_sr != null )
		{
			SensorEventListener ev_listen = new SensorEventListener()
			{
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}

				@Override
				public void onSensorChanged(SensorEvent event) {			
					// Only the first value of a temperature event is kept, and each reading is
					// logged.
					temper = event.values[0];
					Log.v( "wae", "TEMPERATURE=" + temper );
				}
				
			};	
			
			sm.registerListener(ev_listen, tmp_sr, 7);
			listeners.add(ev_listen);
		} 
		else 
		{
			Log.e( "wae", "TEMPERATURE Sensor init failed" );
		}
	}
}
