/*
 * Runs the overlay as an Android Service. onCreate adds an invisible AbsoluteLayout to the window
 * manager, and prepare turns the definitions registered with addUiNodeDef into Node views inside
 * it. The expected order is reset, addUiNodeDef for each definition, prepare, render, then action
 * commands and stop. A status field guards that order as it moves RESETED, READY, RENDERING, END.
 * View work is posted to uiHandler, and the binder forwards each IRender call to this service.
 */
package com.prisavo.wae.uiAcceleration;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class RenderService extends Service implements  IRender {

    /**
     * prepare runs only from RESETED, render only from READY, and action and stop only from
     * RENDERING; once in END, only reset moves the status on.
     */
    private static final int ST_RESETED = 0;
    private static final int ST_READY  = 1;
    private static final int ST_RENDERING = 2;
    private static final int ST_END   = 3;

    /**
     * Created in onCreate's posted block; setRootView can replace it, and prepare, render and stop
     * act on whichever view is current.
     */
    private View rootView;

    private WindowManager.LayoutParams wmParams;
    private WindowManager wm;

    private WebView webview;

    private int     status  = ST_RESETED;

    /**
     * Built nodes keyed by definition id; action looks up its target here.
     */
    private HashMap<String, Node> nodes = new HashMap<String, Node>();

    /**
     * Views added to the window manager, kept so clear and onDestroy can remove them.
     */
    private ArrayList<View> myviews = new ArrayList<View>();
    /**
     * The map serves getUiNodeDef by id, while the list keeps registration order so prepare adds
     * views in that order, with later ones drawn on top.
     */
    private HashMap<String, UiNodeDef> uiNodeDefs = new HashMap<String, UiNodeDef>();
    private ArrayList<UiNodeDef>  lsUiNodeDefs   = new ArrayList<UiNodeDef>();

    /**
     * Created while the service object is constructed, so it runs on the main thread's looper;
     * every view change goes through it.
     */
    Handler uiHandler = new Handler();


    @Override
    public void onCreate() {
        super.onCreate();
       log("on create");
       // Window setup is posted, and blocks posted after it (prepare, render) run after it because
       // the handler keeps their order.
       uiHandler.post(new Runnable() {
           @Override
           public void run() {
               wm = (WindowManager)getSystemService(WINDOW_SERVICE);
               wmParams =  new WindowManager.LayoutParams();
               wmParams.type = WindowManager.LayoutParams.TYPE_TOAST; // 设置window type
               wmParams.format = PixelFormat.RGBA_8888;

               // Not focusable and not touch-modal, so keys and touches outside the overlay still
               // reach the windows beneath it.
               wmParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                       | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                       | WindowManager.LayoutParams.FLAG_FULLSCREEN
                       ;

               AbsoluteLayout alayout = new AbsoluteLayout(RenderService.this);
               rootView = alayout;

               wm.addView(rootView, wmParams);
               // Tracked so clear and onDestroy can take it off the window.
               myviews.add(rootView);

               // Hidden until render makes it visible.
               rootView.setVisibility(View.INVISIBLE);
           }
       });

    }

    public  WebView getWebview() {
        return webview;
    }

    @Override
    public void bindJsHandler(WebView webview) {
        // prepare passes this WebView to each node through setBindView, so it reaches nodes only
        // if it is bound before prepare runs.
        this.webview = webview;
    }

    @Override
    public void unbindJsHandler(WebView webview) {
        // Ignores the argument and clears whatever WebView is bound.
        this.webview = null;
    }

    @Override
    public void reset() {
        // The overlay is hidden in a posted block of its own: a posted stop() would find the
        // status already RESETED and leave it shown.
        if( ST_RENDERING == status) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(rootView != null) {
                        rootView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        // Definitions and nodes are cleared at once on the calling thread, while the overlay's
        // child views stay until the next prepare removes them.
        uiNodeDefs.clear();
        lsUiNodeDefs.clear();
        nodes.clear();
        status = ST_RESETED;
    }

    @Override
    public void prepare(final Runnable onPrepared) {
        android.util.Log.v("AAA", "prepare");

        // A second prepare without a reset is dropped, and onPrepared is then never run.
        if(status != ST_RESETED) {
            log("wrong status");
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                    ViewGroup layout = null;
                    if(rootView instanceof  ViewGroup) {
                        layout = (ViewGroup) rootView;
                        int n = layout.getChildCount();
                        for(int i=0; i<n; i++) {
                            // Children are hidden before they are removed, so none stays visible
                            // during the rebuild.
                            layout.getChildAt(i).setVisibility(View.INVISIBLE);
                        }

                        layout.removeAllViews();
                        layout.requestLayout();
                        android.util.Log.v("AAA", "removeAllViews" + lsUiNodeDefs);
                    }

                    nodes = new HashMap<String, Node> ();

                    for(UiNodeDef d : lsUiNodeDefs) {

                        // Node classes are looked up by the definition name
                        String class_name = "com.prisavo.wae.uiAcceleration.nodes."+d.name;

                        Node  node = null;
                        try {
                            // Needs a public no-argument constructor. A missing class or a failed
                            // construction logs and skips that definition, so acceptance by
                            // addUiNodeDef does not guarantee a node. For example, name "FocusBox"
                            // loads com.prisavo.wae.uiAcceleration.nodes.FocusBox.
                            Class<?> cls = Class.forName(class_name);
                            node = (Node) cls.newInstance();
                        } catch (Exception e) {
                            e.printStackTrace();
                            log("No such node define type === "+ d.name);
                            continue;
                        }

                        if(node != null ) {
                            if(Node.NodeType.View ==  node.getNodeType()) {
                                // parse runs before getView so the view is built from the
                                // definition's properties; the handler and service are assigned
                                // only afterwards.
                                node.parse(d);
                                android.util.Log.v("AAA", "new node="+node.toString());
                                node.uiHanler =  uiHandler;
                                View v = node.getView(RenderService.this);

                                // Passes null when no WebView has been bound.
                                node.setBindView(webview);
                                node.service = RenderService.this;
                                if(v != null) {
                                    layout.addView(v);
                                }
                                // Stored even when getView returned null, so such a node still
                                // receives actions; a repeated id replaces the earlier node.
                                nodes.put(d.id, node);
                            }
                        }
                    }

                    int n = layout.getChildCount();
                    android.util.Log.v("AAA", "child="+n);
                    // READY is set on the UI thread after the build. A render posted after prepare
                    // therefore runs later and sees READY, and onPrepared runs on that same
                    // thread.
                    status = ST_READY;
                    if(onPrepared != null) {
                        onPrepared.run();
                    }
            }
        });

    }

    @Override
    public void setRootView(View v) {
        rootView = v;
    }

    @Override
    public void render() {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted block so it sees the status that prepare's posted
                // block sets.
                if ( ST_READY ==  status) {
                    log("start render");
                    if(rootView != null) {
                        rootView.setVisibility(View.VISIBLE);
                    }
                    status = ST_RENDERING;
                } else {
                    log("Render in wrong status");
                }
            }
        });
    }

    @Override
    public void stop() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Entering END blocks render and action until reset and prepare run again.
                if ( ST_RENDERING ==  status ) {
                    if(rootView != null) {
                        rootView.setVisibility(View.INVISIBLE);
                    }
                    status = ST_END;
                    log("End render.");
                }

            }
        });

    }

    @Override
    public void onDestroy() {
        // Runs inline rather than posted, since Service lifecycle callbacks already run on the
        // main thread; only the root overlay is removed here.
        if(wm != null && rootView != null) {
            wm.removeView(rootView);
            myviews.remove(rootView);
        }
        super.onDestroy();
    }

    /**
     * Removes every tracked view from the window. It leaves myviews and status unchanged, and a
     * failure on one view is printed before the loop goes on.
     */
    public void clear() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(wm == null) {
                    return;
                }
                for(View v : myviews){
                    try{
                        wm.removeView( v );
                    }catch(Exception ee){
                        ee.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Look like  {"name":"change skin","target":"box2","args":"skeleton=jsapi_1&animation=blink"}
     */
    @Override
    public void action(String cmd, final Runnable onFinished) {
        // Checked on the calling thread. RENDERING is set only when render's posted block runs, so
        // a command sent before then is dropped and onFinished is never called.
        if(ST_RENDERING != status) {
            log("The status is not Rendering");
            return;
        }
        final ActionDef def = ActionDef.parse(cmd);
        if(def != null) {
            log(def.toString());
            // Invalid JSON or an unknown target drops the command without calling onFinished. For
            // example, target "box2" goes to the node built from the definition with id "box2",
            // and its onAction runs on the UI thread with its result ignored.
            if (nodes.containsKey(def.target)) {
                final Node nn = nodes.get(def.target);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        nn.onAction(def, onFinished);
                    }
                });
            }
        }
    }

    private void log(String text) {
        Log.v("UiAcceleration render", text);
    }

    @Override
    public String addUiNodeDef(UiNodeDef def) {
        String  r = null;

        if(def != null) {
            if(!"".equals(def.name)) {
                NodeDefName name = null;
                try {
                    name = NodeDefName.valueOf(def.name);
                } catch (IllegalArgumentException e) {
                    log("No such node define type === " + def.name);
                }
                if(name != null) {
                    // There is no status or id check. Definitions added after prepare wait for the
                    // next prepare, and a repeated id replaces the map entry while the list keeps
                    // both, so prepare builds both.
                    uiNodeDefs.put(def.id, def);
                    lsUiNodeDefs.add(def);
                    r = def.id;
                }
            }
        }
        return r;
    }

    @Override
    public UiNodeDef getUiNodeDef(String id) {
        return uiNodeDefs.containsKey(id) ? uiNodeDefs.get(id) : null;
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but all binders drive this one service and share its
        // state.
        return new RenderBinder();
    }

    /**
     * Lets a bound client use IRender directly; each method delegates to the enclosing service
     * with no checks of its own.
     */
    public class RenderBinder extends Binder implements IRender {

        @Override
        public void bindJsHandler(WebView webview) {
            RenderService.this.bindJsHandler(webview);
        }

        @Override
        public void unbindJsHandler(WebView webview) {
            RenderService.this.unbindJsHandler(webview);
        }

        @Override
        public void reset() {
            RenderService.this.reset();
        }

        @Override
        public void prepare(Runnable onPrepared) {
            RenderService.this.prepare(onPrepared);
        }

        @Override
        public void render() {
            RenderService.this.render();
        }

        @Override
        public void stop() {
            RenderService.this.stop();
        }

        @Override
        public String addUiNodeDef(UiNodeDef def) {
            return RenderService.this.addUiNodeDef(def);
        }

        @Override
        public UiNodeDef getUiNodeDef(String id) {
            return RenderService.this.getUiNodeDef(id);
        }

        @Override
        public Handler getUiHandler() {
            return RenderService.this.getUiHandler();
        }

        @Override
        public Context getContext() {
            return RenderService.this.getContext();
        }

        @Override
        public void setRootView(View v) {
            RenderService.this.setRootView(v);
        }

        @Override
        public void action(String cmd, Runnable onFinished) {
            RenderService.this.action(cmd, onFinished);
        }
    }
}
