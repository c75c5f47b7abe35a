/*
 * Launcher home screen that sets the shared WaeSettings and a fixed home URL before the parent
 * activity starts. If a mounted volume contains a tvadebug directory, it then switches to
 * debugging on USB.
 */
package com.prisavo.wae.cloud.launcher;

import android.os.Bundle;
import android.util.Log;

import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;

public class HomeActivity extends TvLauncherActivity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// These values are assigned before super.onCreate, so anything the parent reads during
    	// creation already sees them.
    	WaeSettings.s().forceTvaUpdateInForegrond=false;
    	WaeSettings.s().loadmode=WaeSettings.LOADMODE.FAST;
    	double_back_to_exit=true;
    	// skip default tv ui
    	WaeSettings.s().uimode=WaeSettings.FORCE_TV_UI.SKIP;
    	WaeSettings.s().hideTvaUpdateProgress=true;
    	use_Home_Url="tva://home-portal.example:10292/";
        super.onCreate(savedInstanceState);
        
        String usbRoot=searchPathOnUSB("tvadebug");
        if(usbRoot!=null) {
        	// Moving debugPath to the USB folder sends both the logcat capture started next and
        	// any later crash file there.
        	debugPath=usbRoot+"/tvadebug";
        	WaeWebChromeClient.isOutputConsoleMessage=true;
        	BOApplication.saveLogcat();
        	Log.d("TvaLauncher", "TvaLauncher "+"searchPathOnUSB found usb root: "+usbRoot);
        }
    }
    
}
