/*
 * Starts a player session when the activity is created and exposes view handlers that drive and
 * observe it. onCreate copies asset files into app data, sets mode 755 on the native root between
 * two timestamp logs, then calls create. create stores the returned player in mediaPlayer and
 * reports the creation outcome through a callback. The stop handler and the listener handlers read
 * that field, so they rely on create having run first. test inspects assets and an APK archive and
 * prints what it finds.
 */
package sample;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.prisavo.player.call.aidl.BasePrisavoPlayer;
import com.prisavo.player.call.aidl.ICreatePlayerServiceResult;
import com.prisavo.player.call.aidl.R;
import com.prisavo.player.service.OnCompletionListener;
import com.prisavo.player.service.OnDestroyPlayListener;
import com.prisavo.player.service.OnErrorListener;
import com.prisavo.player.service.OnPreparedListener;
import com.prisavo.tools.CommandExecutor;
import com.prisavo.tools.file.FileOperateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class StartActivity extends Activity {

	/**
	 * Assigned only by create; stop, playerStoped and the prepared, completion and error handlers
	 * dereference it.
	 */
	BasePrisavoPlayer mediaPlayer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		FileOperateUtil myUtil=FileOperateUtil.getFileOperateUtil(this);
		// The copy runs before the mode change, which walks the root native path of the same util
		// instance.
		myUtil.moveAssetsFiles2Data(false);
		Log.d("time", System.currentTimeMillis()+"");

		// Gives mode 755 to everything under the native root; the timestamps logged around this
		// call measure how long it takes.
		CommandExecutor.changeFilesModeQuicklyForAndroid(new File(myUtil.getRootNativePath()), "755");
		Log.d("time", System.currentTimeMillis()+"");

		// Passing null works because create never reads its view argument.
		create(null);
	}

	public void create(View view) {
		// The field keeps the value create returns, not the one later handed to onCreateSuccess;
		// the callbacks only print.
		mediaPlayer = BasePrisavoPlayer.create(StartActivity.this, BasePrisavoPlayer.IntentType.JarIntent,
				new ICreatePlayerServiceResult() {

					@Override
					public void onCreateSuccess(BasePrisavoPlayer resultPrisavoPlayer) {
						System.out.println("onCreateSuccess" + resultPrisavoPlayer);
					}

					@Override
					public void onCreateFailure() {
						System.out.println("onCreateFailure");
					}

					@Override
					public void onCanCreateNow() {
						System.out.println("onCanCreateNow");

					}
				});
		System.out.println(mediaPlayer);
	}

	public void play(View view) {
	}

	public void stop(View view) {
		mediaPlayer.stop();
	}
	
	public void test(View view){
		try {
			// Reads the whole asset named aaa into a string using the platform default charset.
			System.out.println(IOUtils.toString(getAssets().open("aaa")));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			// Prints the number of entries in the player APK folder inside assets.
			String[] list= this.getAssets().list("apks/prisavo_player/");
			System.out.println(list.length);
		} catch (IOException e) {
			e.printStackTrace();
		}


		PackageManager pm = getPackageManager();
		String filePath="file:///android_assets/apks/prisavo_player/talmefen_player03.apk";
		// getPackageArchiveInfo returns null when no archive can be parsed at the given path.
		PackageInfo info = pm.getPackageArchiveInfo(filePath,PackageManager.GET_ACTIVITIES);
		System.out.println(info);
	}
	
	public void prepared(View view){
		setOnPreparedListener("prepared");
	}
	
	public void completion(View view){
		play(view);
		// The tag argument is never read.
		setOnCompletionListener("completion");
	}
	
	public void error(View view){
		setOnErrorListener("error");
	}
	
	public void player(View view){
		setPlayerListener("player");
	}

	public void playerStoped(View view){
		play(view);
		// The stub is invoked as a binder callback when the player reports its playback destroyed;
		// it only logs.
		mediaPlayer.setOnDestoryPlayerListener(new OnDestroyPlayListener.Stub() {
			@Override
			public void OnDestroyPlay() throws RemoteException {
				System.out.println("Listener-->OnDestroyPlay");
			}
		});
	}

	private void setOnPreparedListener(String tag){
		// Each listener helper passes a new binder stub whose callback only prints to standard
		// output.
		mediaPlayer.setOnPreparedListener(new OnPreparedListener.Stub() {
			
			@Override
			public void onPrepared() throws RemoteException {
				System.out.println("Listener-->Prepared");
			}
		});
	}
	
	private void setOnCompletionListener(String tag){
		mediaPlayer.setOnCompletionListener(new OnCompletionListener.Stub() {
			
			@Override
			public void onCompletion() throws RemoteException {
				System.out.println("Listener-->CompletionSuccess");
			}
		});
	}
	
	private void setOnErrorListener(String tag){
		mediaPlayer.setOnErrorListener(new OnErrorListener.Stub() {
			
			@Override
			public void onError() throws RemoteException {
				System.out.println("Listener-->Error");
			}
		});
	}
	
	private void setPlayerListener(String tag){
		// Set through a static method of the player class, so unlike the other listeners it does
		// not need mediaPlayer.
		BasePrisavoPlayer.setExtraServiceConnection(new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				System.out.println("Listener-->onServiceDisconnected");
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				System.out.println("Listener-->onServiceConnected");
			}
		});
	}

	/**
	 * Same folder that test lists.
	 */
	private static final String APKS_PATH_IN_ASSETS="apks/prisavo_player/";
}
