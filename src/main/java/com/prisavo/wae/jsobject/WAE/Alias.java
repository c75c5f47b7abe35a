/*
 * Lets a page register its WaeWebView under a name in the static WaeWebView.aliases table, then
 * reach the Alias of another named view to fire events into it or run script there. find looks up
 * the named view, reuses the Alias in that view's persistent pool or creates one, and accepts it
 * only if it is bound to that view. exec(name, jscode) records the caller in _sourceAlias so the
 * target page can answer through _setReturn. monitorSpecifixWebView subscribes this view to
 * another view's page-status broadcasts and forwards them as events.
 */
package com.prisavo.wae.jsobject.WAE;

import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeWebView;

public class Alias extends WaeAbstractJsObject {
	@Override
	protected void init() {}
	public Alias() {
	}
	public void setAlias(String name) {
		Log.d("wae", "setAlias " + name + " --- " + view);
		// Keeps this object in the persistent pool under its interface name, so find called from
		// another view fetches it instead of creating a new one.
		view.jsObjectHelper.persistentObjectPool.put(this.JsInterfaceName,this);
		WaeWebView.aliases.put(name, view);
	}
	public boolean isExist(String name) {
		Log.d("wae", "setAlias " + name);
		return WaeWebView.aliases.containsKey(name);
	}
	public Alias find(String name) 
	{
		Alias obj = null;
		Log.d("wae", "find " + view);
		WaeWebView theview = WaeWebView.aliases.get(name);
		if (theview == null) {
			Log.v("wae", "can not send event to another alias object, since the view is not exist!");
		} else {
			WaeAbstractJsObject theObj = theview.jsObjectHelper.persistentObjectPool.get(JsInterfaceName);
			if (theObj == null) {
				// Creating on demand covers a target view whose page never called setAlias; if
				// _create gives null, the instanceof test fails and find returns null.
				theObj = theview.jsObjectHelper._create(JsInterfaceName);
			}
			if (theObj instanceof Alias) {
				Alias theAlias = (Alias) theObj;
				// An Alias bound to a different view would deliver events to the wrong page, so it
				// is rejected and find returns null.
				if  ( theAlias.view != theview ) {
					Log.v("wae", "the dest object can not get the correct view object!");
				}
				else
				{
					obj = (Alias) theObj;
				}
			}
		}
		return obj;
	}
	public boolean fireEvent(String type, String eventstr) 
	{
		MessageManager.sendMessage(view, objectId, type, eventstr);
		return true;
	}
	public boolean fireEvent(String name, String type, String eventstr) 
	{
		// Returns false only when find gives null; the remote fireEvent result is not consulted.
		Alias theAlias = find(name);
		if  (theAlias == null) return false;
		else theAlias.fireEvent(type, eventstr);
		return true;
	}
	String _savedJscode;
	public boolean exec(String jscode) {
		// The code is kept so the target page can read it back through _getjscode.
		_savedJscode = jscode;
		Log.v("wae", "Js Code:" + jscode);
		Log.v("wae", objectId + "-->" + this);
		view.execScriptLineAsync(_savedJscode);
		return true;
	}
	public boolean exec(String name, String jscode) {
		Alias theAlias = find(name);
		if  (theAlias == null) return false;
		else {
			// Set before exec so that a later _setReturn on the target sends its "return" event to
			// this caller's view and object id; _setReturn relies on this field having been set by
			// an exec(name, ...) call.
			theAlias._sourceAlias = this;
			theAlias.exec(jscode);
		}
		
		return true;
	}
	public String _getjscode() {
		return _savedJscode;
	}
	
	Alias _sourceAlias;
	public void _setReturn(String r) {
		MessageManager.sendMessage(_sourceAlias.view, _sourceAlias.objectId, "return", r);
	}


	// use isCanbeMonitored and setCanbeMonitored to control whether this WaeWebView can be monitored
	public boolean  isCanbeMonitored() {
		return view.isCanbeMonitored();
	}

	public void setCanbeMonitored(boolean  canbeMonitored){
		view.setCanbeMonitored(canbeMonitored);
	}

	//The method is used to monitoring designated WaeWebView
	//View use initWebViewStatusBroadcast to complete the work
	public boolean monitorSpecifixWebView(String aliasname)  {
		boolean result = false;
		WaeWebView otherWebView =	WaeWebView.aliases.get(aliasname);

		if(otherWebView != null) {
			// A view that has opted out is only logged, and result stays false.
			if(otherWebView.isCanbeMonitored()== false)
				Log.w("wae", "The name of " + aliasname + "  waeWebView does allow to be monitored ");
			else
			{
				// The target view records this view as a monitor, and the callback below maps
				// PageStarted, ProgressChanged and PageFinished to events of the same name on this
				// object; any other status is ignored.
				otherWebView.addWeaWebView2MonitoredList(view);
				  view.initWebViewStatusBroadcast( new WaeWebView.IStatusInfoBroadcast() {
					  @Override
					  public  void send(WaeWebView.WebViewStatus webViewStatus, String info) {
						  switch (webViewStatus){
							  case PageStarted:
								  MessageManager.sendMessage(view, objectId, "PageStarted", info);
								  break;
							  case ProgressChanged:
								  MessageManager.sendMessage(view, objectId, "ProgressChanged", info);
								  break;
							  case PageFinished:
								  MessageManager.sendMessage(view, objectId, "PageFinished", info);
								  break;
						  }
					  }
             } );
				result = true;
			}
		}
		else
		{
			Log.w("wae", "The alias:" + aliasname + " designated WebView does not exist ");
		}
		return result;
	}
}
