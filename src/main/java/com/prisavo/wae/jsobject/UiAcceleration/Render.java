/*
 * Exposes a native UI-acceleration renderer to page script as a persistent JS object. init takes
 * an IRender from the hosting activity and binds it to the view; the other public methods pass
 * actions, node definitions and prepare/render/stop/reset calls to that renderer, and they only
 * log when no renderer was obtained. Completion goes back to script in two ways: sendAction with
 * an id runs a JS snippet that calls and then clears a stored callback, and prepare posts a
 * "Prepared" message through MessageManager. destory stops and unbinds the renderer before the
 * parent teardown.
 */
package com.prisavo.wae.jsobject.UiAcceleration;

import android.content.ServiceConnection;
import android.util.Log;

import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.uiAcceleration.IRender;
import com.prisavo.wae.uiAcceleration.UiNodeDef;

public class Render extends WaePersistentJsObject {
  IRender render;
  ServiceConnection connection;
  boolean connected = false;

  /**
   * Event name that prepare's callback sends to script through MessageManager once the renderer
   * reports it is ready.
   */
  static private final String EV_Prepared ="Prepared";
  public void sendAction(String actionstr, int jsid){
	
	 Log.v("js id=",""+jsid);
	  
	 // Builds the completion script for this object and callback slot. For objectId 3 and jsid 5
	 // it becomes "wae[3].onFinished[5]();wae[3].onFinished[5]=null;wae[3].finishedId--;", so the
	 // callback runs once, its slot is cleared and the pending counter drops.
	 String jsren = "wae["+objectId+"]";
	 String fun = jsren+".onFinished["+jsid+"]()";
	 final String js = fun+";"+jsren+".onFinished["+jsid+"]=null;"+jsren+".finishedId--;";
	 if(render != null ){
	   Log.v("wae","action at : "+System.currentTimeMillis());
	   // The snippet runs only when the renderer invokes this Runnable; when render is null
	   // nothing is sent and the script-side callback is never called.
	   render.action(actionstr,new Runnable(){
        public void run(){
        	runJs(js);        
   	    }
      });
	 }else{
	   Log.v("wae","render is null");
	 }
  }
  public void sendAction(String actionstr){
	  Log.v("WebView3=","n="+view.activity.views.size()+",view="+view.activity.views.getFirst());
	 if(render != null ){
	   Log.v("wae","action at : "+System.currentTimeMillis());
	   render.action(actionstr,null);
	 }else{
		   Log.v("wae","render is null");
	 }

  }
  public String addUiNodeDef(String def){
	 String result = null;
	 if(render != null ){
	   UiNodeDef node = new UiNodeDef(def);
	   Log.v("wae","node="+node);
	   // Returns whatever the renderer gives for the parsed definition; the caller gets null when
	   // no renderer exists.
	   result=render.addUiNodeDef(node);
	 }else{
       Log.v("wae","render is null");			 
	 }
	 return result;
  }
  public void reset(){
    if(render != null ){
      render.reset();
    }else{
      Log.v("wae","render is null");			 
    }
  }
  public void prepare(){
	 if(render != null ){
     render.prepare(new Runnable(){
        public void run(){
        	Log.v("wae","Render is prepared");
        	   MessageManager.sendMessage(view, objectId, EV_Prepared, "");
        }
     });
		 
	}else{
	  Log.v("wae","render is null");			 
	}
 }
  public void startRender(){
    if(render != null ){
      render.render();
    }else{
      Log.v("wae","render is null");			 
    }
  }
  public void stopRender(){
    if(render != null ){
      render.stop();
    }else{
      Log.v("wae","render is null");			 
    }
  }
  /**
   * Runs script in the page by loading a javascript: URL.
   */
  private void runJs(final String js){
	  Log.v("wae_render","js="+js);
      Runnable r = new Runnable(){
         public void run(){
       	   view.loadUrl("javascript:"+js);
         }
      };
      // Posts loadUrl to the activity's UI thread, so it runs there whichever thread invokes the
      // renderer callback.
      view.activity.runOnUiThread(r);	  
  }
  @Override
  protected void init() {
    // Renderer may be null here; every later call checks for that instead of failing.
    render=view.activity.getUiAcclerationRender();
    if(render != null){
      render.bindJsHandler(view);
    }
  }
  @Override
  public void destory() {
    if(render != null){
      // Stops rendering before unbinding, so the renderer is no longer tied to this view when the
      // object is torn down.
      render.stop();
      render.unbindJsHandler(view);
    }
    super.destory();
  }
}
