/*
 * Holds one action command decoded from JSON. parse fills name, target and args, and any missing
 * key becomes an empty string. When the text is not a valid JSON object, parse prints the error
 * and returns null. RenderService.action uses target to choose the node that receives the command.
 */
package com.prisavo.wae.uiAcceleration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"name":"changeskin","target":"box2","args":"skeleton=jsapi_1&animation=blink"}
 */
public class ActionDef {
    String name = "";
    String target = "";
    String args = "";

    /**
     * Private, so instances come only from parse.
     */
    private ActionDef() {

    }

    public String getName() {
        return name;
    }

    public String getTarget() {
        return target;
    }

    public String getArgs() {
        return args;
    }

    public static ActionDef parse(String json) {
        ActionDef def = null;
        try {
            JSONObject jso = new JSONObject(json);
            def = new ActionDef();
            def.name = jso.optString("name", "");
            def.target = jso.optString("target", "");
            def.args = jso.optString("args", "");

        } catch (JSONException e) {
            e.printStackTrace();
            def = null;
        }
        return def;
    }

    @Override
    public String toString() {
        return "ActionDef{" +
                "name='" + name + '\'' +
                ", target='" + target + '\'' +
                ", args='" + args + '\'' +
                '}';
    }
}
