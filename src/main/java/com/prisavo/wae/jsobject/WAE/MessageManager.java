/*
 * Builds JavaScript calls that deliver native events to script objects. sendMessage runs a call to
 * wae[id].on<Type> directly, while postMessage and castMessage append an event record to the queue
 * of a per-view MessageManager kept in the persistent pool and ask script to run checkMessage. The
 * first queued record creates the script-side manager by class name; later ones address it by
 * object id. getMessage hands out records oldest first, and onPageInitialized empties the queue
 * and resets that flag for a new page.
 */
package com.prisavo.wae.jsobject.WAE;

import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class MessageManager extends WaePersistentJsObject {
	public LinkedList<String> messageQueue = new LinkedList <String>();

	@Override
	protected void init() {
	}
	public MessageManager() {
	}
	@Override
	protected void onPageInitialized() {
		messageQueue.clear();
		hasExceJs = false;
	}
	
	/**
	 * Serialises arguments to a JavaScript array literal: numbers and booleans via toString,
	 * strings quoted, script objects as wae[id] references, anything else as null. Example: {3,
	 * true, "ok"} gives "[3,true,'ok']".
	 */
	public static String toJson(Object[] args){
		String jsonstr = "[";
		for (int i = 0; i < args.length; ++i) {
			if (args[i] instanceof Number || args[i] instanceof Boolean){
				jsonstr += args[i].toString();
			} else {
				if (args[i] instanceof String){
					String estr = WaeSettings.encodeURIComponent(args[i].toString());
					// A string that encodeURIComponent leaves unchanged is emitted in single
					// quotes as is; any other string is emitted encoded inside a
					// decodeURIComponent call, so the characters that encoding alters reach the
					// script text only in encoded form.
					if (estr.compareTo(args[i].toString()) == 0) {
						jsonstr += "'" + estr + "'";
					} else {
						jsonstr +="decodeURIComponent(\"" + estr + "\")";
					}
				} else {
					if (args[i] instanceof WaeAbstractJsObject){
						jsonstr += "wae[" + ((WaeAbstractJsObject)args[i]).getObjectId() + "]";
					} else {
						jsonstr += "null";
					}
				}
			}
			if ( i != args.length - 1) {
				jsonstr += ",";
			}
		}
		jsonstr += "]";
		return jsonstr;
	}
	public static void sendMessage(WaeWebView view, int id, String eventType, Object... args){
		if (view == null) return;
		String jsonstr = "{ arguments : ";
		jsonstr += toJson(args);
		jsonstr += ", type : '" + eventType + "'" + ", id : " + id + " }";
		// Example: id 5, type "Pause", no arguments gives wae[5].onPause( { arguments : [], type :
		// 'Pause', id : 5 } );
		String jscode = "wae[" + id + "].on" + eventType + "( " + jsonstr + " );";
		view.execScriptLineAsync(jscode);
	}
	public static void postMessage(WaeWebView view, int id, String eventType, Object... args){
		if (view == null) return;
		// The pool key is the class name without the "com.prisavo.wae.jsobject." prefix, i.e.
		// "WAE.MessageManager"; replaceAll reads that prefix as a regex, so each dot matches any
		// character.
		final String classname = MessageManager.class.getName().replaceAll("com.prisavo.wae.jsobject.", "");
		Object obj = view.jsObjectHelper.persistentObjectPool.get(classname);
		MessageManager emanager = null;
		if (obj != null && obj instanceof MessageManager) { 
			emanager = (MessageManager)obj;
		} else {
			// With no manager in the pool yet, one is created, bound to this view and stored, so
			// later posts on the same view share its queue.
			emanager = new MessageManager();
			emanager.setWebView(view);
			view.jsObjectHelper.persistentObjectPool.put(classname, emanager);
		}
		String jsonstr = "{ arguments : ";
		jsonstr += toJson(args);
		jsonstr += ", type : '" + eventType + "'" + ", id : " + id + " }";
		emanager.messageQueue.addLast(jsonstr);
		// hasExceJs records that the script-side manager exists; before that it is created with
		// wae.create by class name, afterwards it is addressed by its object id.
		if (emanager.hasExceJs == false) {
			view.execScriptLineAsync("wae.create('" + classname + "').checkMessage();");
			emanager.hasExceJs = true;
		}else {
			view.execScriptLineAsync("wae[" + emanager.getObjectId() + "].checkMessage();");
		}
	}
	public static void castMessage(WaeWebView view, String className, String eventType, Object... args){
		if (view == null) return;
		final String classname = MessageManager.class.getName().replaceAll("com.prisavo.wae.jsobject.", "");
		Object obj = view.jsObjectHelper.persistentObjectPool.get(classname);
		MessageManager emanager = null;
		if (obj != null && obj instanceof MessageManager) { 
			emanager = (MessageManager)obj;
		} else {
			emanager = new MessageManager();
			emanager.setWebView(view);
			view.jsObjectHelper.persistentObjectPool.put(classname, emanager);
		}
		String jsonstr = "{ arguments : ";
		jsonstr += toJson(args);
		// Broadcast records carry id 0 and a dst class name instead of a target object id.
		jsonstr += ", type : '" + eventType + "'" + ", id: " + 0 + ", dst : '" + className + "' }";
		emanager.messageQueue.addLast(jsonstr);
		if (emanager.hasExceJs == false) {
			view.execScriptLineAsync("wae.create('" + classname + "').checkMessage();");
			emanager.hasExceJs = true;
		}else {
			view.execScriptLineAsync("wae[" + emanager.getObjectId() + "].checkMessage();");
		}
	}
	boolean hasExceJs = false;
	public String getMessage() {
		String s = "";
		// Returns an empty string when the queue is empty; remove throws on an empty queue, and
		// the catch maps that case to an empty string as well.
		if (messageQueue.size() == 0) s = "";
		else {
			try {
				s = messageQueue.remove();
			}  catch (NoSuchElementException e) {
				Log.v("wae", "meet NoSuchElementException:" + e.getMessage());
				s = "";
			}
		}
		return s;
	}
}
