/*
 * Contract for the overlay renderer: register node definitions, build them into views with
 * prepare, show them with render, hide them with stop, clear them with reset, and send action
 * commands to a single node; RenderService implements it both directly and through its binder.
 */
package com.prisavo.wae.uiAcceleration;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

public interface IRender {

    void  bindJsHandler(WebView webview);
    void  unbindJsHandler(WebView webview);
    void  reset();
    void  prepare(Runnable onPrepared);
    void  setRootView(View view);

    void  render();
    void  stop();

    String addUiNodeDef(UiNodeDef def);
    UiNodeDef getUiNodeDef(String id);
    Handler getUiHandler();
    Context getContext();

    /**
     * Look like  {"name":"change skin","target":"box2","args":"skeleton=jsapi_1&animation=blink"}
     */
    void  action(String cmd, Runnable onFinished);

}
