/*
 * Base class for overlay elements. RenderService creates a subclass by reflection, calls parse
 * with its definition, then getView for a view to place in the overlay, then setBindView with the
 * bound WebView. Later, onAction receives the commands aimed at the node's id. The defaults here
 * do nothing or return null or false. The safe* helpers turn property strings into numbers,
 * colours or booleans and return the given default on any parse failure.
 */
package com.prisavo.wae.uiAcceleration;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

public class Node {

    public enum NodeType {
        View,
        ImageLayer
    }

    /**
     * prepare builds and stores only nodes whose type is View; nodes of other types are dropped.
     */
    protected NodeType      nodeType = NodeType.View;

    public  int             x;
    public  int             y;
    public  int             width;
    public  int             height;
    /**
     * Set by prepare to the service's handler, but only after parse has run.
     */
    public  Handler uiHanler;


    public NodeType getNodeType() {
        return nodeType;
    }

    /**
     * Set by prepare after getView, so it is still null inside parse and getView.
     */
    protected RenderService service = null;

    public void  parse(UiNodeDef def) {

    }

    public View getView(Context context) {
        return null;
    }


    public boolean onAction(ActionDef def, Runnable onFinished) {
       return false;
    }

    public void setBindView(View view) {}


    protected  int  safeInt(String val, int df) {
        int r = df;
        try {
            r = Integer.parseInt(val);
        } catch (Exception e) {
        }
        return r;
    }

    /**
     * Color.parseColor takes forms like "#RRGGBB"; any string it rejects, including null, leaves
     * df.
     */
    protected  int  safeColor(String val, int df) {
        int r = df;
        try {
            r = Color.parseColor(val);
        } catch (Exception e) {
        }
        return r;
    }

    protected float safeFloat(String val, float df) {
        float r = df;
        try {
            r = Float.parseFloat(val);
        } catch (Exception e) {
        }
        return r;
    }


    /**
     * df when val is missing; otherwise true only for "true" in any case.
     */
    protected boolean safeBool(String val, boolean  df) {
        if (val == null) return df;
        boolean r = df;
        try {
            r = Boolean.parseBoolean(val);
        } catch (Exception e) {
        }
        return r;
    }

}
