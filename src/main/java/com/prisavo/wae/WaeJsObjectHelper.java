/*
 * Bridges page JavaScript to Java objects in a WebView. Script asks _methodList which methods a
 * class exposes, gets an integer handle from _createobj, and calls methods through the typed
 * _call* entry points. Arguments arrive as strings and are converted by reflection. Objects live
 * in three pools: the per-handle objectPool, persistentObjectPool, which survives page
 * initialization, and singletonObjectPool, which onPageInitialized empties. _create also loads a
 * companion .js resource once per object name into the shared WaeSettings preloadScripts map, and
 * _scripts hands it back to the page; destory tears down the objects in all pools.
 */
package com.prisavo.wae;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.prisavo.wae.jsobject.WAE.Permission;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WaeJsObjectHelper {
    /**
     * Page-load states held in _state. Script reads them with state() and may store any int with
     * setState, while _initialized sets READY from Java.
     */
    public final static int START = 0;
    public final static int LOADING = 1;
    public final static int LOADING2 = 2;
    public final static int INITIALIZING = 3;
    public final static int READY = 4;
    private WaeWebView view;
    /**
     * Thread of the most recent _createobj call, overwritten on each call.
     */
    public Thread jsThread = null;
    /**
     * Handle => object for everything handed to script. _call reaches only objects registered
     * here, and only destory empties this map.
     */
    HashMap<Integer , WaeAbstractJsObject> objectPool = new HashMap<Integer , WaeAbstractJsObject>();
    /**
     * Keyed by object name. It survives onPageInitialized and is cleared only in destory; the
     * constructor seeds it with the Permission object under "WAE.Permission".
     */
    public HashMap<String , WaeAbstractJsObject> persistentObjectPool;
    /**
     * Keyed by object name and emptied on every onPageInitialized, so the next _create of that
     * name builds a fresh instance.
     */
    public HashMap<String, WaeAbstractJsObject> singletonObjectPool;
    private Permission permissionObject;
    int _state = START;
	/**
	 * Static, so every helper in the process shares it. Only successful lookups are stored; a
	 * class that is not found is looked up again on the next call.
	 */
	private static HashMap<String ,String> classInfo = new HashMap<String ,String>(); //here save the class (Name) => (Method Info), avoid get class info for every call, save some cpu
    public WaeJsObjectHelper(WaeWebView waeWebView) {
        view = waeWebView;
        persistentObjectPool = new HashMap<String, WaeAbstractJsObject>();
        singletonObjectPool = new HashMap<String, WaeAbstractJsObject>();
        permissionObject = new Permission(view);
        persistentObjectPool.put("WAE.Permission", permissionObject);

    }
    
    /**
     * Notifies every WaePersistentJsObject in the persistent pool, then drops the singletons.
     * objectPool keeps its entries, so handles given out earlier still resolve in _call.
     */
    protected void onPageInitialized(){
        for (WaeAbstractJsObject obj : persistentObjectPool.values()) {
            if (obj instanceof WaePersistentJsObject) {
                ((WaePersistentJsObject)obj).onPageInitialized() ;
            }
        }
        singletonObjectPool.clear();
    }
    
    public void _log(String content) {
        Log.d("wae", content);
    }
    
    
    /**
     * Lists the public methods of com.prisavo.wae.jsobject.<objectName> and its superclasses, up
     * to WaeAbstractJsObject, as a flat sequence of name, parameter count and return type name.
     * Overloads share one entry: the one with the most parameters wins, and ties keep the first
     * seen. For a single void foo(String) the result is [  "foo" , 1,"void"  ]; with no methods it
     * is "[  ]". Returns "" when the class is not found.
     */
    @JavascriptInterface
    public String _methodList(String objectName) {
        String fullClassName = "com.prisavo.wae.jsobject." + objectName;
        String res = "";
        
        if(classInfo.containsKey(fullClassName)){
        	 res = classInfo.get(fullClassName);
        	 return res;
        }
        try {
    		Class<?> rootClass = Class.forName(fullClassName);
            res = "[";
            res += "  ";
            HashMap<String, ReturnFunction> methods = new HashMap<String, ReturnFunction>(30);
            // getMethods already includes inherited public methods, so the superclass walk sees
            // them again; the map still keeps one entry per name.
            while (rootClass != WaeAbstractJsObject.class) {
                Method[] m = rootClass.getMethods();
                for (int i = 0; i < m.length; i++) {
                    String name = m[i].getName();
                    Integer paramsSize = m[i].getParameterTypes().length;
                    ReturnFunction returnFunction = new ReturnFunction();
                    if (!methods.containsKey(name)) {
                        returnFunction.name = name;
                        returnFunction.paramsLength = paramsSize;
                        returnFunction.returnClassType = m[i].getReturnType().getName();
                        methods.put(name, returnFunction);
                    } else if (methods.get(name).paramsLength < paramsSize.intValue()) {
                        returnFunction.name = name;
                        returnFunction.paramsLength = paramsSize;
                        returnFunction.returnClassType = m[i].getReturnType().getName();
                        methods.put(name, returnFunction);
                    }
                }
                rootClass = rootClass.getSuperclass();
            }

            for (HashMap.Entry<String, ReturnFunction> entry : methods.entrySet()) {
                res += "\"" + entry.getKey() + "\"" + " , ";
                res += entry.getValue().paramsLength;
                res += ",";
                res += "\"" + entry.getValue().returnClassType + "\"" + " ,";
            }

            // Drops the trailing comma after the last entry; with no entries it drops one of the
            // two leading spaces instead.
            res = res.substring(0, res.length() - 1);
            res += " ]";
            
            classInfo.put(fullClassName, res);

        } catch (ClassNotFoundException e) {
            res = "";
        }

        return res;
    }

    /**
     * Returns the object's handle, or -1 when _create yields null. Persistent and singleton
     * objects come back from their pools, so repeated calls for the same name can return the same
     * handle.
     */
    @JavascriptInterface
    public int _createobj(String objectName) {
         jsThread = Thread.currentThread();
        WaeAbstractJsObject obj = _create(objectName);
        if (obj == null)
            return -1;
        objectPool.put(obj.objectId, obj);
        return obj.objectId;
    }
    
    
    /**
     * Typed wrappers over _call. A null result or one of another type gives -1 for float and int,
     * and false for boolean.
     */
    @JavascriptInterface
    public float _callF(int objectid , String methodName ,String[] parameters){
    	Object result = _call(objectid, methodName, parameters);
    	if (result instanceof Float) {
            return ((Float)result).floatValue();
        }
        return -1;
    }
    
    @JavascriptInterface
    public boolean _callB(int objectid , String methodName ,String[] parameters){
    	Object result = _call(objectid, methodName, parameters);
    	if (result instanceof Boolean) {
            return ((Boolean)result).booleanValue();
        }
        return false;
    }
    
    @JavascriptInterface
    public void _callV(int objectid , String methodName ,String[] parameters){
    	  _call(objectid, methodName, parameters);
    }
    
    @JavascriptInterface
    public int _callI(int objectid , String methodName ,String[] parameters){
    	Object result = _call(objectid, methodName, parameters);
    	if (result instanceof Integer) {
            return ((Integer)result).intValue();
        }
        return -1;
    }
    
    /**
     * Turns any non-null result into text with toString, so numeric and boolean results also come
     * back as strings.
     */
    @JavascriptInterface
    public String _callS(int objectid , String methodName ,String[] parameters){
    	Object result = _call(objectid, methodName, parameters);
        return result == null ? "" : result.toString();
    }

    /**
     * Removes every "undefined" argument, then looks for a public method whose name is methodName
     * and whose parameter count equals the number of arguments left. It converts each string by
     * the parameter's type name and invokes the method. Example: ["3","undefined"] leaves one
     * argument, so only one-parameter overloads match. Returns null when the handle is unknown, no
     * method matches, a number fails to parse, or the call throws.
     */
    @JavascriptInterface
    public Object _call(int objectid, String methodName, String[] parameters) {
        Object result = null;
        ArrayList<String> params = new ArrayList<String>(4);
        if (parameters != null && parameters.length > 0) {
            for (String s : parameters) {
                // Removes "undefined" in any position, not only trailing ones, so later arguments
                // shift left.
                if (!s.equals("undefined")) {
                    params.add(s);
                }
            }
        }
        if (objectPool.containsKey(objectid)) {
            WaeAbstractJsObject obj = objectPool.get(objectid);
            Class<?> rootClass = obj.getClass();
            boolean hasCalled = false;
            while (rootClass != WaeAbstractJsObject.class) {
                Method[] methods = rootClass.getMethods();

                for (int i = 0; i < methods.length; i++) {
                    // Overloads are told apart only by parameter count; candidates are tried in
                    // getMethods order.
                    if (methods[i].getName().equals(methodName) && methods[i].getParameterTypes().length == params.size()) {
                        // Set before conversion and invocation, so the "isn't exits" warning is
                        // logged only when no method matched both name and count.
                        hasCalled = true;
                        Object[] args = null;
                        if (params.size() > 0) {
                            args = new Object[params.size()];
                            for (int j = 0; j < args.length; j++) {
                                Class<?> param = methods[i].getParameterTypes()[j];
                                String name = param.getName();
                                try {
                                    // Matching a substring of the type name covers
                                    // java.lang.String. URLDecoder also turns '+' into a space, so
                                    // a literal plus must arrive as %2B.
                                    if (name.contains("String")) {
                                        try {
                                            // string parameters arrive URL-encoded
                                            String paramValue =    params.get(j) ; 
                                                
                                            args[j] = URLDecoder.decode(paramValue, "UTF-8");  
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (name.equals("int") || name.contains("Integer")) {
                                        args[j] = Integer.parseInt( params.get(j));
                                    } else if (name.equals("float") || name.contains("Float")) {
                                        args[j] = Float.parseFloat( params.get(j));
                                    } else if (name.equals("boolean") || name.contains("Boolean")) {
                                        // parseBoolean yields true only for "true", in any letter
                                        // case; any other text becomes false.
                                        args[j] = Boolean.parseBoolean( params.get(j));
                                    } else {
                                        // Any other parameter type receives null.
                                        args[j] =null;  
                                        Log.w("wae", "args[j] is null"+param.getName()) ;
                                    }

                                } catch (NumberFormatException e) {
                                    Log.w("wae", "param format orrur error: " + params.get(j));
                                    e.printStackTrace();
                                    // A malformed number ends the whole call with null; no further
                                    // overload is tried.
                                    return result;
                                }
                            }

                        }

                        try {
                            // args stays null for a method without parameters, which invoke
                            // accepts as no arguments.
                            result = methods[i].invoke(obj, args);
                            return result;

                        } catch (IllegalArgumentException e) {
                            // Failures are only logged and the search continues, so a later method
                            // with the same name and count can still be invoked.
                            e.printStackTrace();
                            Log.w("wae", rootClass + " call Method Name :" + methodName + " meet exception :" + e.getLocalizedMessage());
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            Log.w("wae", rootClass + " call Method Name :" + methodName + " meet exception :" + e.getLocalizedMessage());
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                            Log.w("wae", rootClass + " call Method Name :" + methodName + " meet exception :" + e.getLocalizedMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.w("wae", rootClass + " call Method Name :" + methodName + " meet exception :" + e.getLocalizedMessage());
                        }

                    }

                }
                rootClass = rootClass.getSuperclass();
            }

            if (!hasCalled) {
                Log.w("wae", "Method Name :" + methodName + ", Agrument Size is " + params.size() + " ,This Function isn't exits ");
            }

        }

        return result;
    }

    /**
     * Builds or reuses the object for objectName, attaches this helper's WebView and loads the
     * object's script once. Persistent types are checked before singleton types; the order matters
     * because WaePersistentJsObject extends WaeSingletonJsObject. Other types get a new instance
     * on every call. The reflection failures caught below yield null.
     */
    @JavascriptInterface
    public WaeAbstractJsObject _create(String objectName) {
        WaeAbstractJsObject inf;
        // A false result from can ends creation with null, which _createobj reports as -1.
        if (!can(objectName)) {
            Log.v("wae","permission deny for "+objectName);
            return null;
        }
        Class c = WaePersistentJsObject.class;
        String fullClassName = "com.prisavo.wae.jsobject." + objectName;
        try {
            Class<?> theClass = Class.forName(fullClassName);
            if (c.isAssignableFrom(theClass)) {
                Log.v("wae", objectName + " is WaePersistentJsObject!");
                // Lookup is by objectName, so for "WAE.Permission" the object put in by the
                // constructor is returned rather than a new one.
                if (!persistentObjectPool.containsKey(objectName)) {
                    inf = (WaeAbstractJsObject) theClass.newInstance();

                    persistentObjectPool.put(objectName, inf);
                } else {
                    inf = persistentObjectPool.get(objectName);
                }
            } else if (WaeSingletonJsObject.class.isAssignableFrom(theClass)) {
                Log.v("wae", objectName + " is WaeSingletonJsObject!");
                if (!singletonObjectPool.containsKey(objectName)) {
                    inf = (WaeAbstractJsObject) theClass.newInstance();

                    singletonObjectPool.put(objectName, inf);
                } else {
                    inf = singletonObjectPool.get(objectName);
                }
            } else {
                inf = (WaeAbstractJsObject) theClass.newInstance();
            }
            // Runs for reused instances too, so a pooled object is attached to this helper's view
            // on every call.
            inf.setWebView(view);
            // preloadScripts lives in the process-wide settings, so once any helper has loaded a
            // name, no helper reads that resource again.
            boolean classHasInitialized =  WaeSettings.s().preloadScripts.containsKey(objectName); 
           
            if (!classHasInitialized) {
            
                // Example: "WAE.Window" gives /com/prisavo/wae/jsobject/WAE/Window.js, because
                // dots inside objectName also become slashes.
                String jsPath = "/"+fullClassName.replace(".", "/")+".js"; 
                String jscode = "";
                
                InputStream in = inf.getClass().getResourceAsStream(jsPath);
    
                if (in != null) {  
                    try {
                        InputStreamReader inputReader = new InputStreamReader(in);
                        BufferedReader bufReader = new BufferedReader(inputReader);
                        String line = "";
                        while ((line = bufReader.readLine()) != null) {
                            jscode += line+"\n";
                        }
                        bufReader.close();
                        inputReader.close();
                        in.close();
                    }catch(Exception e){}
                } 
                // Stored even when the resource is missing or reading failed, so the name is not
                // retried. After a failed read, the lines read before the error are kept.
                WaeSettings.s().preloadScripts.put(objectName,jscode ) ;
            }
     
        } catch (IllegalArgumentException e) {
            inf = null;
            Log.v("wae", "create object meet exception !");
        } catch (SecurityException e) {
            inf = null;
            Log.v("wae", "create object meet exception !");
        } catch (InstantiationException e) {
            inf = null;
            Log.v("wae", "create object meet exception !");
        } catch (IllegalAccessException e) {
            inf = null;
            Log.v("wae", "create object meet exception !");
        } catch (ClassNotFoundException e) {
            inf = null;
            Log.v("wae", "create object meet exception !");
        }
        return inf;
    }
    @JavascriptInterface
    public String _scripts(String scriptName)
    { 
    	  // Unknown names give "". Besides per-object scripts, WaeSettings stores the page init
    	  // script here under "_js_pageinit".
    	  String res = WaeSettings.s().preloadScripts.get(scriptName) ;
    	  if(res  == null)res = "";
          return res  ; 
    }

    @JavascriptInterface
    public boolean can(String classname) {
        return true;
    }

    @JavascriptInterface
    public int state() {
        return _state;
    }

    @JavascriptInterface
    public void setState(int s) {
        _state = s;
    }

    protected void _initialized() {
        _state = READY;
    }

    @JavascriptInterface
    public void go(final int step) {
        // JavascriptInterface methods run off the UI thread, while WebView navigation must run on
        // it. step is a history offset; a negative value goes back.
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.goBackOrForward(step);
            }
        });
    }

    /**
     * Holds the overload chosen for one method name while _methodList builds its list.
     */
    class ReturnFunction {
        public String name;
        public int paramsLength;
        public String returnClassType;
    }

    /**
     * Calls destory on each object in the persistent, singleton and handle pools, then empties
     * each pool.
     */
    public void destory() { 
        Log.d("wae", this + "will destory ");
        HashMap<String, WaeAbstractJsObject> persistentObjectPool = this.persistentObjectPool ;
        for (String persistentObj : persistentObjectPool.keySet()) {
            WaeAbstractJsObject tempWaeAbstractJsObject = persistentObjectPool.get(persistentObj);
            tempWaeAbstractJsObject.destory();
        }
        persistentObjectPool.clear();
        
        HashMap<String, WaeAbstractJsObject> singletonObjectPool = this.singletonObjectPool ;
        for (String persistentObj : singletonObjectPool.keySet()) {
            WaeAbstractJsObject tempWaeAbstractJsObject = singletonObjectPool.get(persistentObj);
            tempWaeAbstractJsObject.destory();
        }
        singletonObjectPool.clear();
        
        for (Map.Entry<Integer, WaeAbstractJsObject> entry : objectPool.entrySet()) {
        	entry.getValue().destory();
        }
        objectPool.clear();
    }

}
