/*
 * Lets script open the activity's options menu. showMenu posts openOptionsMenu to the UI thread,
 * so it runs there whichever thread makes the call.
 */
package com.prisavo.wae.jsobject.UI;

import com.prisavo.wae.WaeAbstractJsObject;

public class SysMenu extends WaeAbstractJsObject {
    
    @Override
    protected void init() {
    }
    
    public void setMenuMode(final int type) {
    }
    
    public void showMenu() {
        view.activity.runOnUiThread(new Runnable() {          
            public void run() {
                view.activity.openOptionsMenu();  
            }
        });
    }
    
    public void setOnMenuOpenListener() {
        
    }
}
