/*
 * Lets script objects on different pages find each other by name through one static registry and
 * pass messages or code between them. setName registers an instance and destory removes it.
 * sendMessage and exec either act on this instance's own view or look up a named instance and act
 * on that one. When exec targets another instance it records the sender, so the target's
 * _setReturn can post a "return" message back to the sender's view.
 */
package com.prisavo.wae.jsobject.WAE;

import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.HashMap;

public class WindowMessager extends WaeAbstractJsObject {

    /**
     * Shared by every instance in the process; a later setName with the same name replaces the
     * earlier entry.
     */
    public static HashMap<String, WindowMessager> messagerMap = new HashMap<String, WindowMessager>();
    String name = null;

    @Override
    protected void init() {
    }

    /**
     * Removes whatever is stored under this name, even if another instance has taken the name
     * since.
     */
    public void destory() {
        if (name != null) {
            messagerMap.remove(name);
        }
        super.destory();
    }

    // register this messager under a name so other pages can find it
    public void setName(String name) {
        Log.d("WindowMessager", "WindowMessager: " + this + " setName " + name);
        this.name = name;
        // Calling setName twice leaves this instance under both names, but destory removes only
        // the latest one.
        messagerMap.put(name, this);
    }

    public boolean isNameExist(String name) {
        Log.d("WindowMessager", "isNameExist " + name);
        return messagerMap.containsKey(name);
    }

    // find a registered name, null if none
    public WindowMessager findName(String name) {
        Log.d("WindowMessager", view + "findName " + name);
        WindowMessager m = messagerMap.get(name);

        return m;
    }

    // send message to inner
    public boolean sendMessage(String type, String eventstr) {
        // Delivers the event to the script in this messager's own view, addressed by objectId.
        MessageManager.sendMessage(view, objectId, type, eventstr);
        return true;
    }

    // send message to outer
    public boolean sendMessage(String name,
                               String type,
                               String eventstr) {
        // Returns false when no messager is registered under the name; true only means a target
        // was found.
        WindowMessager theAlias = findName(name);

        Log.d("WindowMessager", "WindowMessager: sendMessage find name : " + name + ":" + type + " , at " + theAlias);

        boolean sent;
        if (theAlias == null) {
            sent = false;
        } else {
            theAlias.sendMessage(type, eventstr);
            sent = true;
        }

        return sent;
    }

    // execute to inner page
    public boolean exec(String jscode) {
        // Kept so the target page can read it back through _getjscode.
        _savedJscode = jscode;
        view.execScriptLineAsync(_savedJscode);
        return true;
    }

    // execute the code in an alias page
    public boolean exec(String name, String jscode) {
        WindowMessager theAlias = findName(name);
        boolean executed;
        if (theAlias == null) {
            executed = false;
        } else {
            // Records this sender so the target's _setReturn reaches it; a later exec from another
            // sender overwrites it.
            theAlias._sourceAlias = this;
            theAlias.exec(jscode);
            executed = true;
        }
        return executed;

    }

    public String _getjscode() {
        return _savedJscode;
    }

    String _savedJscode;
    WindowMessager _sourceAlias;


    // report a return value to the messager that called exec on this one
    public void _setReturn(String result) {
        if (_sourceAlias == null) {
            return;
        }
        // Posted to the caller's view as a "return" event.
        MessageManager.sendMessage(_sourceAlias.view, _sourceAlias.objectId, "return", result);
    }


}
