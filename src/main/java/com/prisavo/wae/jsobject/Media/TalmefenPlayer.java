/*
 * Exposes a set of media-player commands that all drive one shared BasePrisavoPlayer, created
 * lazily on first use. Each command first calls getBasePrisavoPlayer with its own name and its
 * arguments as strings. If no player exists yet, creation starts, and the success callback replays
 * that command by reflection. The caller then issues the real call once a player reference is
 * available. Results and player events go back to the hosting view through
 * MessageManager.sendMessage under this object's objectId. Listener setters need an existing
 * player, and destory releases the shared one.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.prisavo.player.call.aidl.BasePrisavoPlayer;
import com.prisavo.player.call.aidl.ICreatePlayerServiceResult;
import com.prisavo.player.service.OnCompletionListener;
import com.prisavo.player.service.OnDestroyPlayListener;
import com.prisavo.player.service.OnErrorListener;
import com.prisavo.player.service.OnPreparedListener;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TalmefenPlayer extends WaePersistentJsObject {

	
	private static final String TAG = "wae_TalmefenPlayer";

	/**
	 * Static, so every TalmefenPlayer instance shares one player, and destory() on any instance
	 * releases it for all.
	 */
	protected static BasePrisavoPlayer mediaPlayer = null; 
	/**
	 * Static guard that is true only while BasePrisavoPlayer.create runs, shared by all instances;
	 * any command arriving in that window, including the replay from onCreateSuccess, gets null
	 * and only logs.
	 */
	private static boolean creating = false;
	
	/**
	 * Per instance, unlike mediaPlayer, so resume on one instance does nothing after a pause
	 * issued through another instance.
	 */
	private boolean isPaused = false;
	
	public void start(String mediaUrl) {
		start(mediaUrl, null);
	}
	
	public void start(String mediaUrl,String jsonData) {
		System.out.println("--------------------------------------------->"+mediaPlayer);
		// Replay matching uses the method name plus the parameter count, so these two params
		// select start(String,String) rather than start(String).
		if(getBasePrisavoPlayer("start",mediaUrl,jsonData) != null){
			Log.d(TAG, "In start :" + "will call start ");
			mediaPlayer.start(mediaUrl,jsonData);
		}else {
			Log.w(TAG, "In start :" +"create BasePrisavoPlayer occur Error ");
		}
	}

	/**
	 * Passes three params after the name, so a replay lands on this three-argument overload by
	 * count.
	 */
	@Deprecated
	private void start(String action, String mediaUrl, String jsonData) {
		if(getBasePrisavoPlayer("start",action,mediaUrl,jsonData) != null){
			mediaPlayer.start(action,mediaUrl,jsonData);
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}

	public void stop() {
		if(getBasePrisavoPlayer() != null){
			mediaPlayer.stop();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}

	/**
	 * Used by stop: a null name skips the replay, so if stop triggers creation, the only stop sent
	 * is the one after create returns.
	 */
	protected  BasePrisavoPlayer getBasePrisavoPlayer() {
		return getBasePrisavoPlayer(null, (String[])null);
	}

	protected  BasePrisavoPlayer getBasePrisavoPlayer(final String methodName,final String... params) {
		// onCreateSuccess arrives inside create() and replays methodName/params (numbers and
		// booleans as strings that parse back, e.g. seekto(1500) sends "1500"); the replayed call
		// gets null here instead of creating again, and the caller issues the command itself once
		// create() returns.
		if (creating) {
			return null;
		}
		if (!BasePrisavoPlayer.isCreated()) {
			// Set before create so that a replay re-entering during onCreateSuccess hits the
			// guard; the finally block clears it even if create throws.
			creating = true;
			try {
			// Because onCreateSuccess runs before create returns, this assignment lands after the
			// one in the callback and is the value that stays.
			mediaPlayer = BasePrisavoPlayer.create(view.activity, BasePrisavoPlayer.IntentType.ApplicationIntent,
					new ICreatePlayerServiceResult() {

				@Override
				public void onCreateSuccess(BasePrisavoPlayer resultPrisavoPlayer) {
					Log.d(TAG, "onCreateSuccess");
					MessageManager.sendMessage(view, objectId, "CreateSuccess");
					try {
						// Blocks the callback thread for 200 ms between the CreateSuccess message
						// and the replay.
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}


					// Replay the requested call by name, converting the string params to the method's parameter types
					if(methodName != null){
						Method[] methods = TalmefenPlayer.this.getClass().getDeclaredMethods();
						for(int i = 0;i < methods.length;i++){
							// A no-arg call passes null from getBasePrisavoPlayer() and methodName
							// is then null, so params.length is only reached with a non-null
							// array.
							if(methods[i].getName().equals(methodName) && methods[i].getParameterTypes().length == params.length){
								// Methods with no parameters are invoked with a null args array,
								// which Method.invoke treats as no arguments.
								Object[] args = (Object[])null;
								if(params.length > 0){
									args = new Object[params.length];
									for(int j = 0;j < args.length;j++){
										Class<?> param = methods[i].getParameterTypes()[j];
										String name = param.getName();
										// Matching is done on the type name, so both "int" and
										// "java.lang.Integer" parse. For example, "1500" becomes
										// Integer 1500 and "true" becomes Boolean.TRUE, while any
										// other type gets null and a warning.
										if(name.contains("String")){
											args[j] = params[j];
										}else if(name.equals("int") || name.contains("Integer")) {
											args[j] = Integer.parseInt(params[j]);
										}else if(name.equals("float") || name.contains("Float")) {
											args[j] = Float.parseFloat(params[j]);
										}else if(name.equals("boolean") || name.contains("Boolean") ) {
											args[j] = Boolean.parseBoolean(params[j]);
										}else {
											args[j] = null;
											Log.w("wae", "args[j] is null" + param.getName());
										}
									}
								}
								try {
									// Failures of the replayed call are caught and printed, so the
									// assignment of resultPrisavoPlayer below still runs.
									methods[i].invoke(TalmefenPlayer.this, args);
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

					mediaPlayer = resultPrisavoPlayer;

				}

				@Override
				public void onCreateFailure() {
					Log.w(TAG, "onCreateFailure");
					// Failure is only reported to the view; mediaPlayer keeps whatever create
					// returns, and a null there makes the caller log a warning.
					MessageManager.sendMessage(view, objectId, "CreateFailure");
				}

				@Override
				public void onCanCreateNow() {
					Log.d(TAG, "onCanCreateNow");
					// Forwarded to the view without changing any state here.
					MessageManager.sendMessage(view, objectId, "CanCreateNow");
				}
			});
			} finally {
				creating = false;
			}
		} 
		// Returns the shared field whether it was just created or already existed; it is null when
		// create returned null.
		return mediaPlayer;
	}

	public void updatePlayerList(String urls, String jsonData) {
		if(getBasePrisavoPlayer("updatePlayerList",urls,jsonData) != null){
			mediaPlayer.updatePlayPath(urls,jsonData);
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void seekto(Integer value) {
		// The string form is only for the replay; for example, 1500 becomes "1500".
		if(getBasePrisavoPlayer("seekto",value + "") != null){
			mediaPlayer.seekTo(value);
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void setVolumeDown() {
		if(getBasePrisavoPlayer("setVolumeDown") != null){
			mediaPlayer.setVolumeDown();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void setVolumeUp() {
		if(getBasePrisavoPlayer("setVolumeUp") != null){
			mediaPlayer.setVolumeUp();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void volumeSeekto(Integer value) {
		// intValue() unboxes, so a null value throws NullPointerException before any player call.
		if(getBasePrisavoPlayer("volumeSeekto",String.valueOf(value.intValue())) != null){
			mediaPlayer.volumeSeekto(value);
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void fastForward() {
		if(getBasePrisavoPlayer("fastForward") != null){
			mediaPlayer.fastForward();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void fastReverse() {
		if(getBasePrisavoPlayer("fastReverse") != null){
			mediaPlayer.fastReverse();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void prev() {
		if(getBasePrisavoPlayer("prev") != null){
			mediaPlayer.prev();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void next() {
		if(getBasePrisavoPlayer("next") != null){
			mediaPlayer.next();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void showPlayLists() {
		if(getBasePrisavoPlayer("showPlayLists") != null){
			mediaPlayer.showPlayLists();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void about() {
		if(getBasePrisavoPlayer("about") != null){
			mediaPlayer.about();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void switchScale() {
		if(getBasePrisavoPlayer("switchScale") != null){
			mediaPlayer.switchScale();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void setSoundOnOrOff(Boolean value) {
		// The ternary unboxes value, so a null Boolean throws before any player call.
		if(getBasePrisavoPlayer("setSoundOnOrOff",value? "true" : "false") != null){
			mediaPlayer.setSoundOnOrOff(value);
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void pressSoundOff() {
		if(getBasePrisavoPlayer("pressSoundOff") != null){
			mediaPlayer.pressSoundOff();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}


	public void pause() {
		if(getBasePrisavoPlayer("pause") != null){
			System.out.println("In pause mediaPlayer is : " + mediaPlayer);
			// Set before the pause command, so resume on this instance will act from now on.
			isPaused = true;
			mediaPlayer.pause();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}
	
	public void resume(){
		// Acts only after this instance's pause. It sends the same pause() command and clears the
		// flag, so a second resume only logs.
		if(isPaused && getBasePrisavoPlayer("resume") != null){
			System.out.println("In pause mediaPlayer is : " + mediaPlayer);
			isPaused = false;
			mediaPlayer.pause();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
		
	}

	public void pauseLevel2() {
		if(getBasePrisavoPlayer("pauseLevel2") != null){
			mediaPlayer.pauseLevel2();
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
	}

	/**
	 * Never creates the player; it must follow a command that created one, otherwise only an error
	 * is logged. The tag is echoed back with the Prepared event.
	 */
	public void setOnPreparedListener(final String tag) {
		if(mediaPlayer == null){
			Log.e("wae", "Media player  setOnPreparedListener occur");
		}else {
			mediaPlayer.setOnPreparedListener(new OnPreparedListener.Stub() {

				@Override
				public void onPrepared() throws RemoteException {
					MessageManager.sendMessage(view, objectId, "Prepared", tag);
				}
			});
		}
	}

	/**
	 * Same pattern; completion is reported as CompletionSuccess with the caller's tag.
	 */
	public void setOnCompletionListener(final String tag) {
		if(mediaPlayer == null){
			Log.e("wae", "Media player  setOnCompletionListener occur");
		}else {
			mediaPlayer.setOnCompletionListener(new OnCompletionListener.Stub() {

				@Override
				public void onCompletion() throws RemoteException {
					MessageManager.sendMessage(view, objectId, "CompletionSuccess", tag);
				}
			});
		}
	}

	/**
	 * Same pattern; player errors are reported as Error with the caller's tag.
	 */
	public void setOnErrorListener(final String tag) {
		if(mediaPlayer == null){
			Log.e("wae", "Media player  setOnErrorListener occur");
		}else {
			mediaPlayer.setOnErrorListener(new OnErrorListener.Stub() {

				@Override
				public void onError() throws RemoteException {
					MessageManager.sendMessage(view, objectId, "Error", tag);
				}
			});
		}
	}

	/**
	 * Registers through setOnDestoryPlayerListener and reports PlayerExit with the tag.
	 */
	public void setOnPlayerExitListener(final String tag) {
		if(mediaPlayer == null){
			Log.e("wae", "Media player  setOnPlayerExitListener occur");
		}else {
			mediaPlayer.setOnDestoryPlayerListener(new OnDestroyPlayListener.Stub() {

				@Override
				public void OnDestroyPlay() throws RemoteException {
					MessageManager.sendMessage(view, objectId, "PlayerExit", tag);
				}
			});
		}
	}
	
	/**
	 * Still requires an existing player, even though the connection is registered on the class and
	 * not on mediaPlayer.
	 */
	public void setPlayerServiceDestoryListener(final String tag){
		if(mediaPlayer == null){
			Log.e("wae", "Media player  setOnPlayerServiceDestory Listener occur");
		}else {
			// Sets a static connection on BasePrisavoPlayer, so the last instance to call this
			// receives the service events.
			BasePrisavoPlayer.setExtraServiceConnection(new ServiceConnection() {
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
					System.out.println("Listener-->onServiceDisconnected");
					MessageManager.sendMessage(view, objectId, "PlayerServiceDisconnected", tag);
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					System.out.println("Listener-->onServiceConnected");
					MessageManager.sendMessage(view, objectId, "PlayerServiceConnected", tag);
				}
			});
		}
	}

	@Override
	protected void init() {

	}
	
	@Override
	public void destory() {
		System.out.println("TalmefenPlayer destory ");
		// Releases the static player for every instance; the next command from any instance goes
		// through getBasePrisavoPlayer again.
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}else {
			Log.w(TAG,"create BasePrisavoPlayer occur Error ");
		}
		// The parent's destory runs whether or not a player existed.
		super.destory();
	}

}
