/*
 * Turns broadcasts into either an emulated key press or the launch of a registered activity. A
 * positive "keyeventemu" code is posted as a key event. Otherwise "keyValue" is looked up in a
 * static map filled by setProperty, and on a hit the mapped fields are stored through
 * PropertyContentProviderUtil before the activity starts.
 */
package com.prisavo.keymonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.wae.WaeEventSender;

import java.util.HashMap;
import java.util.Map;

public class KeyMonitorReceiver extends BroadcastReceiver {

	/**
	 * Static, so entries added by setProperty outlive each receiver instance. Each key holds one
	 * entry, and a later registration overwrites an earlier one.
	 */
	static Map<String, IntentProperty> keyProperties = new HashMap<String, IntentProperty>();
	Context mContext;
	PropertyContentProviderUtil util;

	@Override
	public void onReceive(Context context, Intent intent) {
		int keycode = intent.getIntExtra("keyeventemu", -1);
		Log.i("KeyMonitor", "KeyMonitor try emu keyevent keycode = " + keycode);
		// A missing extra gives -1, and a code of 0 also fails this test, so both fall through to
		// the keyValue path. For example, keyeventemu=23 posts {23}.
		if (keycode > 0) {
			WaeEventSender.getEventSender().postKeyEvent(
					new int[] { keycode });
		} else {
			this.mContext = context;
			util = PropertyContentProviderUtil
					.getPropertyContentProviderUtil(context);
			onReciveIntent(intent);
		}
	}

	private void onReciveIntent(Intent intent) {
		String keyValue = intent.getStringExtra("keyValue");
		Log.i("KeyMonitor", "KeyMonitor onReciveIntent keyValue = " + keyValue);
		if (keyValue != null) {
			startAction(keyValue);
		}
	}
	
	/**
	 * Stores the properties registered for the key and starts the
	 * activity mapped to it, if one resolves.
	 * 
	 * @param keyValue
	 */
	private void startAction(String keyValue) {
		if (!keyProperties.containsKey(keyValue)) {
			Log.d("KeyMonitor", "KeyMonitor keyProperties no action for "
					+ keyValue);
		} else {
			IntentProperty intentProperty = keyProperties.get(keyValue);
			
			// These values are stored before the launch check, so they are saved even when no
			// activity resolves below.
			util.putString("DATA",intentProperty.DATA);
			util.putString("TITLE",intentProperty.TITLE);
			util.putString("CAT_ID",intentProperty.CAT_ID);

			Intent inte = new Intent();
			inte.setAction(intentProperty.action);
			inte.putExtra("url", intentProperty.url);
			// NEW_TASK is required because a receiver's context is not an activity.
			inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Starts the activity only when one handles the action, so an unmatched action
			// launches nothing.
			if (mContext.getPackageManager().resolveActivity(inte, 0) != null) {
				mContext.startActivity(inte);
			}
		}
	}

	static public void setProperty(String keyValue, String action,
			String dataUrl, String title,String data,String catid) {
		IntentProperty intentproperty = new KeyMonitorReceiver.IntentProperty();
		intentproperty.action = action;
		intentproperty.url = dataUrl;

		intentproperty.TITLE = title;
		intentproperty.CAT_ID = catid;
		intentproperty.DATA = data;
		
		keyProperties.put(keyValue, intentproperty);
	}

	static public void removeProperty(String keyValue) {
		keyProperties.remove(keyValue);
	}
	
	static class IntentProperty{
		String action;
		String url;
		String DATA;
		String TITLE;
		String CAT_ID;
	}
}
