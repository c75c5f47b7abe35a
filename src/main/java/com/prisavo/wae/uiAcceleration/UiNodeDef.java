/*
 * Decodes one node definition from a JSON object string when it is constructed. "id" and "name" go
 * to their fields, and every other top-level key is read with getString into propertys, which Node
 * subclasses receive in parse. Invalid JSON is printed and leaves the defaults, so the empty name
 * makes addUiNodeDef reject the definition.
 */
package com.prisavo.wae.uiAcceleration;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UiNodeDef {
    String id = "";
    String name = "";
    UiNodeDef subNode = null;
    String descript ="";
    HashMap<String, String> propertys = new HashMap<String, String>();


    /**
     * Parsing runs inside the constructor, so a subclass's overriding parse would run before that
     * subclass's own field initializers.
     */
    public UiNodeDef(String descript) {
        this.descript = descript;
        parse();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UiNodeDef getSubNode() {
        return subNode;
    }

    public String getDescript() {
        return descript;
    }

    /**
     * Returns the live map, so changes by a caller alter this definition.
     */
    public HashMap<String, String> getPropertys() {
        return propertys;
    }

    protected void parse() {
        String json = descript;

        try {
            JSONObject jso = new JSONObject(json);
            if(jso.has("name")) {
                name = jso.getString("name");
            }
            if(jso.has("id")) {
                id = jso.getString("id");
            }

            Iterator<String> it =  jso.keys();
            while(it.hasNext()) {
                String kk = it.next();
                // For example, {"id":"box2","name":"FocusBox","color":"#ff0000"} gives id box2,
                // name FocusBox and one property, color.
                if(kk!=null && (!"name".equals(kk)) && (!"id".equals(kk))) {
                    propertys.put(kk, jso.getString(kk));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String toString() {
        return "UiNodeDef{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", subNode=" + subNode +
                ", descript='" + descript + '\'' +
                ", propertys=" + propertys +
                '}';
    }
}
