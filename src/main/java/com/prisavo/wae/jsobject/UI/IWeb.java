/*
 * Wraps a child web view (a WaeWebView) that script in the host view creates, loads and closes,
 * and reports its key, hide and close events back as messages tagged with this object's objectId.
 * _create builds the child on the UI thread and stores it in both iweb and the inherited iview;
 * open, exec and destory then act on iweb, so they depend on that runnable having run. Script in
 * the child page can reach back into the host through a parentWebview bridge object whose exec
 * runs code in view.
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.net.MalformedURLException;
import java.net.URL;

public class IWeb extends IView {
    /**
     * Holds the same object as iview once the create runnable has run; destory sets it back to
     * null.
     */
    WaeWebView iweb = null;

    Handler handler = null;

    @Override
    protected void init() {
        super.init();
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void _create(){
        // iview is assigned only inside the runnable, so it stays null until the UI thread has
        // actually run it.
        if(iview == null) {
            // A WebView must be built and driven on the UI thread, so creation is posted there.
            view.activity.runOnUiThread(new Runnable() {
                @Override
                @SuppressLint("NewApi")
                public void run() {
                    handler = new Handler();

                    iweb = new WaeWebView(view.activity) {
                        @Override
                        protected void init() {
                            super.init();

                            //  WaeSettings will effect all WaeWebView created from now......
                            WaeSettings.s();
                            WaeSettings.defaultBackgroundColor = 16777216;
                            getSettings().setUseWideViewPort(false);
                            //  scale pages laid out for a 1920 pixel wide screen
                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            view.activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                            // The scale is an integer percentage: a 1280-pixel-wide display gives
                            // 1280*100/1920 = 66, truncated from 66.67, and a 1920-pixel display
                            // gives 100.
                            setInitialScale((displaymetrics.widthPixels *100)/1920);

                            hookJsKey();

                            //  webkit JsBridge
                            Object parentWebview = new Object() {
                                @JavascriptInterface
                                public void exec(final String js) {
                                    // Runs the given script in the host view, not in this child
                                    // page.
                                    view.execScriptLineAsync(js);
                                }
                            };
                            // Page script calls this as parentWebview.exec(...).
                            addJavascriptInterface(parentWebview, "parentWebview");
                        }

                        @Override
                        public boolean dispatchKeyEvent(KeyEvent event) {
                            // Only key-down of Back or Escape is consumed and reported as a Back
                            // message carrying the key code; the matching key-up and every other
                            // key go to the normal WebView handling.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                switch (event.getKeyCode()) {
                                    case KeyEvent.KEYCODE_BACK:
                                    case KeyEvent.KEYCODE_ESCAPE:
                                        MessageManager.sendMessage(view, objectId, "Back", event.getKeyCode());
                                        return true;
                                    default:
                                        break;
                                }
                            }
                            return super.dispatchKeyEvent(event);
                        }

                        @Override
                        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
                            Log.d("IWeb", "onFocusChanged: " + focused + " : " + direction + " : " + previouslyFocusedRect);
                            super.onFocusChanged(focused, direction, previouslyFocusedRect);
                        }
                    };

                    // Set last, after the web view is fully configured, so iview never holds a
                    // half-built child.
                    iview = iweb;
                }
            });
        }
    }

    public void open(final String url) {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String nurl = url;
                try {
                    String curl = view.getUrl();
                    Log.d("IWeb", "current url : " + curl);
                    // If the host URL is not absolute or cannot be parsed, the
                    // MalformedURLException is swallowed and url is loaded exactly as given.
                    URL absoluteUrl = new URL(curl);
                    // Resolves url against the host page: a relative b/c.html against a base
                    // ending in /app/index.html gives a URL ending in /app/b/c.html, and an
                    // already absolute url comes back unchanged.
                    URL parseUrl = new URL(absoluteUrl, url);
                    nurl = parseUrl.toString();
                } catch (MalformedURLException e) {
                }
                Log.d("IWeb", "loadurl: " + nurl);
                iweb.loadUrl(nurl);
            }
        });
    }

    @Override
    public void destory() {
        Log.d("IWeb", "clean data before IView clean...");
        if (iweb != null) {
            // The child is hidden and blanked with an empty plain-text page before the reference
            // is dropped, so it stops showing its last page; the base cleanup runs after this.
            iweb.setVisibility(View.GONE);
            iweb.loadData("", "text/plain", "UTF-8");
            iweb = null;
        }

        super.destory();
    }

    @Override
    public void hide() {
        super.hide();
        // Sent after the base hide, always with the argument 0.
        MessageManager.sendMessage(view, objectId, "Hide", 0);
    }

    @JavascriptInterface
    public void close(int result, String msg){
        // hide runs first, so listeners receive Hide before Close with the caller's result and
        // msg.
        hide();
        MessageManager.sendMessage(view, objectId, "Close", result, msg);
    }

    @JavascriptInterface
    public void exec(final String js){
        // Runs the script in the child page; iweb is only set between the create runnable and
        // destory.
        iweb.execScriptLineAsync(js);
    }
}
