/*
 * Lets script scale the page for a layout 1280 or 1920 pixels wide, switch window flags, choose
 * the back-key behaviour and keep the soft keyboard hidden. set720P and set1080P scale the view
 * and also save "720" or "1080" under the resolution key in a private preference file, which
 * getSavedResolution reads back. The _Once variants scale without saving. Window changes are
 * posted to the UI thread, while preference writes and setExitType run on the caller's thread.
 */
package com.prisavo.wae.jsobject.UI;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeSettings;

public class UISettings extends WaeAbstractJsObject {
        public static final String PrefName = "Talmefen.WAE.UISettings";
        public static final String Resolution = "resolution";
 
        @Override
        protected void init() {
        	
        }
        
        public static String getSavedResolution(Activity activity) {
        	// Mode 0 is MODE_PRIVATE. An empty string comes back when neither set720P nor set1080P
        	// has ever saved a value.
        	String r = activity.getSharedPreferences(UISettings.PrefName, 0).getString(UISettings.Resolution, "");
        	Log.d("UISetting", "UISetting read resolution " + r + " in Ott");
        	return r;
        }
        
        public void set720P() {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					DisplayMetrics metrics = new DisplayMetrics();
					// Checked inside the runnable because it runs later on the UI thread.
					if (view != null && view.activity != null) {
						view.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
						// Width scaled to 1280 as a percentage, then divided by the density. For
						// example, width 1920 with scaledDensity 1.5 gives 1920*100/1280 = 150,
						// then 150/1.5 = 100, so the initial scale is 100.
						int rate = metrics.widthPixels * 100 / 1280;
						rate = (int) (rate / metrics.scaledDensity);
						Log.d("Tvluancher", "launcher set720P scale rate 3: " + rate);
						view.setInitialScale(rate);
					}				
				}
			});
			
			// commit writes the value synchronously on this thread, without waiting for the posted
			// scale change to run.
			SharedPreferences sp = view.activity.getSharedPreferences(UISettings.PrefName, 0);
			Log.d("UISetting", "UISetting write resolution 720 in TvLauncher");
			SharedPreferences.Editor e = sp.edit();
			e.putString(UISettings.Resolution, "720");
			e.commit();
			
			
		}
	
		public void set1080P() {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					DisplayMetrics metrics = new DisplayMetrics();
					if (view != null && view.activity != null) {
						view.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
						// Same calculation against 1920. For example, width 1920 with
						// scaledDensity 2.0 gives 100, then 100/2.0 = 50.
						int rate = metrics.widthPixels * 100 / 1920;
						rate = (int) (rate / metrics.scaledDensity);
						Log.d("Tvluancher", "launcher set1080P scale rate 3: " + rate);
						view.setInitialScale(rate);
					}
				}
			});
			
			SharedPreferences sp = view.activity.getSharedPreferences(UISettings.PrefName, 0);
			Log.d("UISetting", "UISetting write resolution 1080 in TvLauncher");
			SharedPreferences.Editor e = sp.edit();
			e.putString(UISettings.Resolution, "1080");
			e.commit();
			
		}
		
		public void set720P_Once() {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					DisplayMetrics metrics = new DisplayMetrics();
					// Applies the 720 scale without saving it, so getSavedResolution still reports
					// whatever was stored earlier.
					view.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int rate = metrics.widthPixels * 100 / 1280;
					rate = (int) (rate / metrics.scaledDensity);
					Log.d("Tvluancher", "launcher set720P_Once scale rate 3: " + rate);
					view.setInitialScale(rate);
				}
			});
			
		}
	
		public void set1080P_Once() {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					DisplayMetrics metrics = new DisplayMetrics();
					// Applies the 1080 scale without saving it, like set720P_Once.
					view.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int rate = metrics.widthPixels * 100 / 1920;
					rate = (int) (rate / metrics.scaledDensity);
					Log.d("Tvluancher", "launcher set1080P_Once scale rate 3: " + rate);
					view.setInitialScale(rate);
				}
			});
			
		}
		
		public void setFullScreen(final boolean visible) {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					// setFlags with the same value as mask changes only the fullscreen bit. false
					// clears just that bit.
					if (visible) 
						view.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					else
						view.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			});
		}
		
		public void set(final boolean visible) {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					// true turns FLAG_TURN_SCREEN_ON on for this window, and false clears it.
					if (visible)
						view.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
					else
						view.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				}
			});
		}
		
		public void setExitType(String exitType) {
			// Matching is case-sensitive. Any other string, or null, leaves the current back
			// action unchanged.
			if ("SKIP".equals(exitType)) {
				 WaeSettings.s().backAction = WaeSettings.BackAction.SKIP;
			}
			else if ("EXIT".equals(exitType)) {
				WaeSettings.s().backAction = WaeSettings.BackAction.EXIT;
			}
			else if ("EXIT_LAST".equals(exitType)) {
				WaeSettings.s().backAction = WaeSettings.BackAction.EXIT_LAST;
			}
			else if ("CONFIRM".equals(exitType)) {
				WaeSettings.s().backAction = WaeSettings.BackAction.CONFIRM;
			}
		}
		
		public void hideSystembar() {
		}
		
		public void disableInputMothed() {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					// Applies to this activity's window only, keeping the soft keyboard hidden
					// whenever the window gets focus.
					view.activity.getWindow().setSoftInputMode(
		                	WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
		                	);
				}
			});
		}
     }
