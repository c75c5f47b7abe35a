package com.prisavo.wae.jsobject.Media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.prisavo.player.call.aidl.BasePrisavoPlayer;
import com.prisavo.player.call.aidl.ICreatePlayerServiceResult;
import com.prisavo.player.chooser.ResolveDialog;
import com.prisavo.player.service.OnCompletionListener;
import com.prisavo.player.service.OnDestroyPlayListener;
import com.prisavo.player.service.OnErrorListener;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandalonePlayer extends WaePersistentJsObject {
    private static final String INNER_TVATAPLAYER_TAG = "wae";
    public static final String UPDATE_PLAYERLIST_TAG = "com.prisavo.player.UPDATE_PLAYERLIST_TAG";// updatePlayerListTag
    private static final String EXTRA_DATA_TITLE = "DATA";// the name of transfer System arguments ----> title
    /**
     * Static, so the default player, smart flag and player are shared by every StandalonePlayer
     * and outlive a single page.
     */
    private static String defaultPlayerPackageName = null;
    private static String defaultPlayerClassName = null;
    /**
     * When true, calls go to the Prisavo service or its actions; when false, they go to the user's
     * default player set through setDefaultPlayer.
     */
    private static boolean mIsSmartPlay = true;
    private static BasePrisavoPlayer mediaPlayer = null;
    private static boolean creating = false;

    /**
     * update the playerlist
     *
     * @param urls     the data uri of the broadcast
     * @param jsonData the extra data sent with the broadcast
     */
    public void updatePlayerList(String urls, String jsonData) {
        log("updatePlayerList" + urls + " --- > " + jsonData);
        Intent intent = new Intent(UPDATE_PLAYERLIST_TAG);
        // Uri.parse does not validate, and a null urls throws NullPointerException.
        intent.setData(Uri.parse(urls));
        intent.putExtra(EXTRA_DATA_TITLE, jsonData);
        view.activity.sendBroadcast(intent);
    }

    /**
     * the HyangPlayer service whether is Smart Start
     *
     * @return true the Smart Player would be pop up; false the default Player would be setted will be pop it up;
     */
    public static boolean isSmartPlay() {
        return mIsSmartPlay;
    }

    /**
     * set the HyangPlayer service SmartPlay is true;the default player is false;
     *
     * @param IsSmartPlay the value of the switch.
     * @return if it can be setted true.
     */
    public static boolean SetSmartPlay(boolean IsSmartPlay) {
        mIsSmartPlay = IsSmartPlay;
        return true;
    }

    /**
     * Either value left null disables the default player path; decorateUserSettingsDefaultPlayer
     * then returns false.
     */
    public static void setDefaultPlayer(String playerPackageName, String intentClassName) {
        StandalonePlayer.defaultPlayerPackageName = playerPackageName;
        StandalonePlayer.defaultPlayerClassName = intentClassName;
    }

    /**
     * call and start the player
     *
     * @param url the url you request
     */
    public void play(String url) {
        this.callplay(url);
    }

    /**
     * call and start the player
     *
     * @param url the url you request
     */
    public void callplay(String url) {
        log("Player urls-----> " + url);
        this.callplay(null, url);
    }

    /**
     * play the VOD with some params.
     *
     * @param title the title appear in the player content. if title is null it not appear
     * @param url   the url you request
     */
    public void callplay(String title, String url) {
        log("Player urls-----> " + url);
        String arguments = null;
        if (title != null) {
            // wrap the title into a JSON array
            JSONArray rslt = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("title", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            rslt.put(jsonObj);
            arguments = rslt.toString();
            this.callVODPlayer(url, arguments);
        } else {
            this.callVODPlayer(url, arguments);
        }
    }

    //call the Live TVPlayer
    public void callLivePlayer(String url, String arguments) {
        log("call Live Player ,live urls " + url);
        Intent appropriateintent = new Intent();
        appropriateintent.setData(Uri.parse(url));

        if (arguments != null && arguments.length() > 0) {
            appropriateintent.putExtra(EXTRA_DATA_TITLE, arguments);
        }

        log("isSmartPlay()-->" + isSmartPlay());
        if (isSmartPlay()) {
            start(url, arguments);
        } else {
            // When no default player is set the intent is not started.
            if (this.decorateUserSettingsDefaultPlayer(appropriateintent)) {
                startPlayerActivityForResult(appropriateintent,url);
            }
        }
    }

    // call the VOD Player
    public Object callVODPlayer(String url, String arguments) {
        log("Player urls-----> " + url);
        Intent appropriateintent = new Intent();
        appropriateintent.setData(Uri.parse(url));

        if (arguments != null && arguments.length() > 0) {
            appropriateintent.putExtra(EXTRA_DATA_TITLE, arguments);
        }

        if (isSmartPlay()) {
            log("isSmartPlay()-->" + isSmartPlay());
            start(url, arguments);
            return mediaPlayer;
        } else {
            if (this.decorateUserSettingsDefaultPlayer(appropriateintent)) {
                startPlayerActivityForResult(appropriateintent,url);
            }
            return null;
        }
    }

    /**
     * The result code alone decides the message: RESULT_OK gives CompleteSuccess, and any other
     * code, including a cancel, gives CompleteFailure.
     */
    private void startPlayerActivityForResult(Intent intent, final String url) {
        view.activity.getActivityResult().start(intent, new WaeActivity.ActivityResult.ActivityResultListener() {

            @Override
            public void run(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {// 播放完成
                    MessageManager.sendMessage(view, objectId, "CompleteSuccess", url);
                } else {// 播放异常
                    MessageManager.sendMessage(view, objectId, "CompleteFailure", url);
                }
            }
        });
    }

    /**
     * Get the State of mIsSmartPlay
     *
     * @return true the autoplay option in the tv-player was open ; false the autoplay option in the tv-player was closed;
     */
    public boolean isAutoPlay() {
        return isSmartPlay();
    }

    /*
     * attempt playing Live videos. if option is open,open the player would attempt to playing video; if it is closed,it will not playing both.
     *
     * @param $url the url you request
     */
    public void callAutoLivePlayer(String url, String arguments) {
        log("call Live Player ,live urls " + url);
        Intent appropriateintent = new Intent();
        appropriateintent.setData(Uri.parse(url));
        if (arguments != null && arguments.length() > 0) {
            appropriateintent.putExtra(EXTRA_DATA_TITLE, arguments);
        }
        // Returns false whenever a ResolveDialog was shown or nothing matched; in those cases no
        // activity is launched here, because the dialog takes over the launch.
        boolean isDecoded = this.decorateLivePlayerIntent(appropriateintent);
        if (isDecoded) {// decorate the Intent success // 只有为真的时候，才搜索，否则，已经使用Resolver　Dialog 替代
            startPlayerActivityForResult(appropriateintent, url);
        }
    }

    private boolean decorateLivePlayerIntent(Intent appropriateintent) {
        boolean isDecoded;
        final PackageManager packageManager = view.activity.getPackageManager();
        if (isSmartPlay()) {
            List<ResolveInfo> lst = packageManager.queryIntentActivities(new Intent("com.prisavo.player.hlive"), 0);
            if (lst.size() > 0) {
                // Only the first match is used; the remaining matches are ignored.
                ResolveInfo ri = lst.remove(0);
                appropriateintent.setAction("com.prisavo.player.hlive");
                appropriateintent.setComponent(new ComponentName(ri.activityInfo.packageName,ri.activityInfo.name));
                isDecoded = true;
            } else {

                lst = packageManager.queryIntentActivities(new Intent("com.prisavo.player.slive"), 0);
                if (lst.size() > 0) {
                    ResolveInfo ri = lst.remove(0);
                    appropriateintent.setAction("com.prisavo.player.slive");
                    appropriateintent.setComponent(new ComponentName(ri.activityInfo.packageName,ri.activityInfo.name));
                    isDecoded = true;
                } else {
                    // in the last times,we find all player app that can't find the Standalone or Hyang Player;

                    // normal play
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.addCategory(Intent.CATEGORY_BROWSABLE);
                    // A placeholder prisavo URI, used only to discover apps that handle the scheme;
                    // the real url stays on appropriateintent.
                    in.setData(Uri.parse("prisavo://aa"));
                    lst = packageManager.queryIntentActivities(in, 0);
                    if (lst.size() > 0) {// has player application to choose
                        appropriateintent.setAction(Intent.ACTION_VIEW);
                        ResolveDialog rd = new ResolveDialog(view.activity, lst, appropriateintent);
                        rd.show();
                        isDecoded = false;
                    } else {
                        // not the Smart Player,could try it with default player
                        Intent in2 = new Intent(Intent.ACTION_VIEW);
                        // A placeholder file URI with a video type, used to list generic video
                        // players.
                        in2.setDataAndType(Uri.parse("file:///aa"),"video/*");
                        lst = packageManager.queryIntentActivities(in2, 0);
                        if (lst.size() > 0) {// has player application to choose
                            appropriateintent.setAction(Intent.ACTION_VIEW);
                            ResolveDialog rd = new ResolveDialog(view.activity, lst, appropriateintent);
                            rd.show();
                            isDecoded = false;
                        } else {
                            // TODO: not contain any activity
                            isDecoded = false;
                        }
                    }
                }
            }
        } else {// get and set the User settings default Player
            isDecoded = this.decorateUserSettingsDefaultPlayer(appropriateintent);
        }
        return isDecoded;
    }

    /*
     * attempt playing VOD videos. if option is open,open the player would attempt to playing video; if it is closed,it will not playing both.
     *
     * @param $url the url you request
     */
    public void callAutoVODPlayer(String url, String arguments) {
        log("Player urls-----> " + url);
        Intent appropriateintent = new Intent();
        appropriateintent.setData(Uri.parse(url));

        // Unlike the live path, an empty arguments string is still attached as an extra.
        if (arguments != null) {
            appropriateintent.putExtra(EXTRA_DATA_TITLE, arguments);
        }

        boolean isDecoded = this.decorateVODPlayerIntent(appropriateintent); // attempt to setup the appropriateintent and check the Smart option

        if (isDecoded) {// decorate the Intent success
            startPlayerActivityForResult(appropriateintent, url);
        }
    }

    /*
     * choose the appropriate Activity for VOD videos
     */
    private boolean decorateVODPlayerIntent(Intent appropriateintent) {
        boolean isDecoded;
        log(" JsObject callVODPlayer ");
        final PackageManager packageManager = view.activity.getPackageManager();
        // hyang play
        if (isSmartPlay()) {
            List<ResolveInfo> lst = packageManager.queryIntentActivities(new Intent("com.prisavo.player.hvod"), 0);
            if (lst.size() > 0) {
                ResolveInfo ri = lst.remove(0);
                appropriateintent.setAction("com.prisavo.player.hvod");
                appropriateintent.setComponent(new ComponentName(ri.activityInfo.packageName,ri.activityInfo.name));
                isDecoded = true;
            } else {

                lst = packageManager.queryIntentActivities(new Intent("com.prisavo.player.svod"), 0);
                if (lst.size() > 0) {
                    ResolveInfo ri = lst.remove(0);
                    appropriateintent.setAction("com.prisavo.player.svod");
                    appropriateintent.setComponent(new ComponentName(ri.activityInfo.packageName,ri.activityInfo.name));
                    isDecoded = true;
                } else {
                    // in the last times,we find all player app that can't find the Standalone or Hyang Player;

                    // normal play
                    final Intent in = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse("prisavo://aa"));
                    lst = packageManager.queryIntentActivities(in, 0);
                    if (lst.size() > 0) {// has player application to choose
                        appropriateintent.setAction(in.getAction());
                        ResolveDialog rd = new ResolveDialog(view.activity, lst, appropriateintent);
                        rd.show();
                        isDecoded = false;
                    } else {
                        // not the Smart Player,could try it with default player
                        final Intent in2 = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///aa"), "video/*");
                        lst = packageManager.queryIntentActivities(in2, 0);
                        if (lst.size() > 0) {// has player application to choose
                            appropriateintent.setAction(in2.getAction());
                            ResolveDialog rd = new ResolveDialog(view.activity, lst, appropriateintent);
                            rd.show();
                            isDecoded = false;
                        } else {
                            // TODO: not contain any activity
                            isDecoded = false;
                        }
                    }
                }
            }
        } else {// get and set the User settings default Player
            isDecoded = this.decorateUserSettingsDefaultPlayer(appropriateintent);
        }
        return isDecoded;
    }

    /**
     * Both names must be set; the package name also becomes the intent action. If either is null,
     * nothing is launched and false is returned.
     */
    private boolean decorateUserSettingsDefaultPlayer(Intent appropriateintent) {
        boolean isDecoded;
        if (defaultPlayerPackageName != null && defaultPlayerClassName != null) {
            appropriateintent.setAction(defaultPlayerPackageName);
            appropriateintent.setComponent(new ComponentName(defaultPlayerPackageName,defaultPlayerClassName));
            isDecoded = true;
        } else {
            Log.e(INNER_TVATAPLAYER_TAG, " The player is null which  you set is as default ");
            // the default Player activity is not set
            isDecoded = false;
        }
        return isDecoded;
    }

    @Override
    protected void init() {
    }

    private void log(String info) {
        Log.d(INNER_TVATAPLAYER_TAG, "StandalonePlayer::::" + info);
    }

    private void start(String url) {
        start(url, null);
    }

    /**
     * Every start path tells the page the outcome through CompleteSuccess or CompleteFailure
     * messages carrying the url.
     */
    private void start(final String url, final String arguments) {
        BasePrisavoPlayer tvplayer = getBasePrisavoPlayer("start", url, arguments);
        if (tvplayer != null) {
            // Uses the static mediaPlayer rather than the returned local; both are the same
            // reference when this line runs.
            mediaPlayer.start(url, arguments);
            // Listeners are attached after start, so a completion or error reported before
            // registration produces no message.
            mediaPlayer.setOnCompletionListener(new OnCompletionListener.Stub() {

                @Override
                public void onCompletion() throws RemoteException {
                    MessageManager.sendMessage(view, objectId, "CompleteSuccess", url);
                }
            });
            mediaPlayer.setOnErrorListener(new OnErrorListener.Stub() {

                @Override
                public void onError() throws RemoteException {
                    MessageManager.sendMessage(view, objectId, "CompleteFailure", url);
                }
            });
            // A destroyed player is reported to the page as CompleteFailure, the same as an error.
            mediaPlayer.setOnDestoryPlayerListener(new OnDestroyPlayListener.Stub() {

                @Override
                public void OnDestroyPlay() throws RemoteException {
                    MessageManager.sendMessage(view, objectId, "CompleteFailure", url);
                }
            });
        } else {
            Log.w(INNER_TVATAPLAYER_TAG, "create BasePrisavoPlayer occur Error  ");
        }
    }

    /**
     * create the shared Prisavo Player if needed; once it is created, the named method
     * of this object is invoked reflectively with the given arguments
     *
     * @param methodName the name of the method to invoke after creation
     * @param arguments  the string arguments, converted to the method's parameter types
     * @return the Prisavo Player object
     */
    protected BasePrisavoPlayer getBasePrisavoPlayer(final String methodName, final String... arguments) {
        System.out.println("--->" + BasePrisavoPlayer.isCreated());
        System.out.println("------>" + methodName + "  " + arguments.length);
        // The player is created when the static flag reports none exists or the static field is
        // null; otherwise the existing instance is returned unchanged and methodName is not
        // invoked. onCreateSuccess arrives inside create(): the call it replays gets null here
        // instead of creating again, and the caller issues the command once create() returns.
        if (creating) {
            return null;
        }
        if (!BasePrisavoPlayer.isCreated() || mediaPlayer == null) {
            creating = true;
            try {
            // The field takes the return value of create at once, and the callback later
            // overwrites it with the instance it delivers, so mediaPlayer may refer to a player
            // that is not yet ready.
            mediaPlayer = BasePrisavoPlayer.create(view.activity, BasePrisavoPlayer.IntentType.ApplicationIntent, new ICreatePlayerServiceResult() {
                @Override
                public void onCreateSuccess(BasePrisavoPlayer tvplayer) {
                    log("onCreateSuccess");
                    MessageManager.sendMessage(view, objectId, "CreateSuccess");
                    try {
                        // Runs on whatever thread delivers the callback; the pause holds that
                        // thread for 200 ms before the deferred call is replayed.
                        Thread.sleep(200); // wait the tvplayer response ,for save the tvplayer ready
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Replays the call that triggered creation, such as start(url, arguments), so
                    // the first request is not lost while the service connects.
                    if (methodName != null) {
                        Method[] ms = StandalonePlayer.this.getClass().getDeclaredMethods();
                        for (int i = 0; i < ms.length; i++) {
                            // Matches by name and parameter count only, so every declared overload
                            // with the same arity is invoked, each with the same converted
                            // arguments.
                            if (ms[i].getName().equals(methodName) && ms[i].getParameterTypes().length == arguments.length) {
                                Object[] value = null;
                                if (arguments.length > 0) {
                                    value = new Object[arguments.length];
                                    for (int j = 0; j < value.length; j++) {
                                        Class<?> temp = ms[i].getParameterTypes()[j];
                                        String temptype = temp.getName();
                                        // Parameter types are recognised by class name; a String
                                        // parameter receives the raw argument, including null.
                                        if (temptype.contains("String")) {
                                            value[j] = arguments[j];
                                        } else if (temptype.equals("int") || temptype.contains("Integer")) {
                                            // A non-numeric or null argument throws
                                            // NumberFormatException here, which none of the catch
                                            // blocks below handles.
                                            value[j] = Integer.parseInt(arguments[j]);
                                        } else if (temptype.equals("float") || temptype.contains("Float")) {
                                            value[j] = Float.parseFloat(arguments[j]);
                                        } else if (temptype.equals("boolean") || temptype.contains("Boolean")) {
                                            value[j] = Boolean.parseBoolean(arguments[j]);
                                        } else {
                                            // Unrecognised parameter types receive null, so a
                                            // primitive parameter of another type makes invoke
                                            // fail with IllegalArgumentException.
                                            value[j] = null;
                                            Log.w(INNER_TVATAPLAYER_TAG, "args[j] is null" + temp.getName());
                                        }
                                    }
                                }
                                try {
                                    // Runs before mediaPlayer is set to tvplayer below, so the
                                    // replayed method still sees the value stored when create
                                    // returned.
                                    ms[i].invoke(StandalonePlayer.this, value);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // From here on the instance delivered by the service is the one shared by all
                    // StandalonePlayer objects through the static field.
                    mediaPlayer = tvplayer;
                }

                @Override
                public void onCreateFailure() {
                    log("onCreateFailure");
                    MessageManager.sendMessage(view, objectId, "CreateFailure");
                }

                @Override
                public void onCanCreateNow() {
                    log("onCanCreateNow");
                    MessageManager.sendMessage(view, objectId, "CanCreateNow");
                }
            });
            } finally {
                creating = false;
            }
        }
        log("get a BasePrisavoPlayer: " + mediaPlayer);
        return mediaPlayer;
    }

    /**
     * when the JsObject run destory(), release the shared player
     */
    @Override
    public void destory() {
        // Releases the shared player for every instance, not just this one, and nulls it so the
        // next start creates a new one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        } else {
            log("destory the StatndalonePlayer , find the mediaPlayer is null ");
        }
        super.destory();
    }
}
