/*
 * Connects an app to a player service over AIDL and forwards playback commands to it. create
 * builds an intent (the player app's service found by action, or a service class inside the host
 * app), checks through shared preferences and bundled APK files whether the player is installed,
 * then either launches installers or binds the service and reports through
 * ICreatePlayerServiceResult. The binder and the isCreated flag live in static fields set by one
 * shared connection, so every instance talks to the same service. Each command method fetches the
 * binder through getPlayerService and logs and swallows the RemoteException thrown while it is
 * missing. isPlayerInstalled must run before installAllPlayers, because it fills the static
 * apkPath list that the installer consumes.
 */
package com.prisavo.player.call.aidl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.prisavo.player.service.IPlayerService;
import com.prisavo.player.service.OnCompletionListener;
import com.prisavo.player.service.OnDestroyPlayListener;
import com.prisavo.player.service.OnErrorListener;
import com.prisavo.player.service.OnPreparedListener;
import com.prisavo.tools.CommandExecutor;
import com.prisavo.tools.component.PackageUtil;
import com.prisavo.tools.file.FileOperateUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BasePrisavoPlayer {

	private static String TAG = "PLAYER";
	private static final String action = "com.prisavo.aidl.PLAYERSERVICE";

	/**
	 * Set only by onServiceConnected and cleared on disconnect or release; while null every
	 * command fails inside getPlayerService.
	 */
	private static IPlayerService playerService = null;

	/**
	 * The same static object is passed to bindService and unbindService, which is required for the
	 * unbind to match the bind. State is updated before the extra listener is called, so that
	 * listener already sees playerService set.
	 */
	private static ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("talmefen_player_lib", "onServiceDisconnected");
			playerService = null;
			isCreated = false;
			if (extraServiceConnection != null) {
				extraServiceConnection.onServiceDisconnected(name);
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("talmefen_player_lib", "onServiceConnected");
			playerService = IPlayerService.Stub.asInterface(service);
			isCreated = true;
			if (extraServiceConnection != null) {
				extraServiceConnection.onServiceConnected(name, service);
			}
		}
	};

	/**
	 * Optional caller hook that receives both connection callbacks; being static, it applies to
	 * every bind.
	 */
	public static ServiceConnection extraServiceConnection = null;

	public static void setExtraServiceConnection(
			ServiceConnection extraServiceConnection) {
		BasePrisavoPlayer.extraServiceConnection = extraServiceConnection;
	}

	/**
	 * Assigned only in create; isPlayerInstalled and installAllPlayers dereference it, so they
	 * depend on create having run first.
	 */
	private static SharedPreferences sp = null;

	private BasePrisavoPlayer(Context context) {
		this.mContext = context;
	}

	public Context mContext = null;

	private static boolean isCreated = false;

	public static boolean isCreated() {
		return isCreated;
	}

	/**
	 * Returns null when the player is not installed or binding fails. On success it returns before
	 * the service is connected, because bindService is asynchronous, so commands throw until
	 * onServiceConnected runs.
	 */
	public static BasePrisavoPlayer create(Activity context,
			IntentType ActionType, ICreatePlayerServiceResult result) {
		System.out.println("++++++1111");
		BasePrisavoPlayer resultPrisavoPlayer = null;
		sp = context.getSharedPreferences(PLAYERINFO_SHAREDPREFERENCES_TAG,
				Context.MODE_PRIVATE);
		// Recomputed on each call: with a root path R, the inner APK directory becomes
		// R/apks/prisavo_player/.
		APKS_PATH_PREFIX = FileOperateUtil.getFileOperateUtil(context)
				.getRootPath();
		APKS_PATH_INNER = APKS_PATH_PREFIX
				+ "/"
				+ APKS_PATH_IN_ASSETS + "/";

		boolean is_player_installed = false;
		Intent Playerintent = null;
		System.out.println("++++++2222");
		switch (ActionType) {
		case ApplicationIntent:
			System.out.println("----++++1111");
			Playerintent = new Intent(action);
			// Services are bound only by explicit intents (Android 5+): name the player app's one
			ResolveInfo service = context.getPackageManager().resolveService(Playerintent, 0);
			// When no service answers the action, the intent stays implicit with only the action
			// set.
			if (service != null) {
				Playerintent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
			}
			System.out.println("----++++2222");
			is_player_installed = isPlayerInstalled(context);
			System.out.println("----++++3333");
			break;
		// The service class is expected inside the host app, so the install check is skipped.
		case JarIntent:
			System.out.println("----++++4444");
			is_player_installed = true;
			Playerintent = new Intent().setClassName(context,
					"com.prisavo.player.service.PlayerService");
			System.out.println("----++++5555");
			break;
		// Leaves Playerintent null and is_player_installed false, so control goes to the install
		// branch.
		default:
			break;
		}
		System.out.println("++++++3333");
		// onCreateFailure is reported before installers launch; onCanCreateNow is called only when
		// installAllPlayers returns false.
		if (!is_player_installed) {
			result.onCreateFailure();
			boolean ok = installAllPlayers(context);
			if (!ok) {
				Log.e(TAG, "install player apk failure --> " + ok);
				result.onCanCreateNow();
			}
		} else {
			System.out.println("++++++4444");
			boolean boundFlag = false;
			try {
				Playerintent.putExtra("SOURCE_PACKAGENAME", context
						.getApplicationContext().getPackageName());
				Log.d(TAG, Playerintent.getStringExtra("SOURCE_PACKAGENAME"));
				Log.d("talmefen_player_lib", "will bind the player service");
				// Bound through the application context so the binding is not tied to this
				// activity; release unbinds through the same context. BIND_AUTO_CREATE starts the
				// service if it is not running.
				boundFlag = context.getApplicationContext().bindService(
						Playerintent, BasePrisavoPlayer.serviceConnection,
						Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				// Any exception leaves boundFlag false, which takes the failure branch below.
				e.printStackTrace();
			}
			System.out.println("++++++5555");
			if (boundFlag) {
				resultPrisavoPlayer = new BasePrisavoPlayer(context);
				result.onCreateSuccess(resultPrisavoPlayer);
			} else {
				result.onCreateFailure();
				isCreated = false;
			}
		}

		return resultPrisavoPlayer;

	}

	private static String APKS_PATH_PREFIX = "";

	private static String APKS_PATH_INNER = "";

	/**
	 * APK files still waiting to be installed: filled by isPlayerInstalled, drained and set to
	 * null by installAllPlayers.
	 */
	private static ArrayList<String> apkPath = null;

	/**
	 * Reads the tri-state flag and returns whether the player can be bound, queuing any
	 * uninstalled APKs in apkPath as a side effect.
	 */
	private static boolean isPlayerInstalled(Activity context) {
		int is_player_installed = sp.getInt(IS_PRISAVO_PLAYER_INSTALLED_ITEM_TAG,
				-1);// 0代表没安装,1代表安装，-1代表不确定
		boolean is_install = false;
		switch (is_player_installed) {
		case -1:// 第一次判断是否安装
			apkPath = new ArrayList<String>();
			File apk_inner_directory = new File(APKS_PATH_INNER);
			// Assets are copied only when the inner directory is missing; an existing directory is
			// reused as it is.
			if (!apk_inner_directory.exists()) {
				try {
					String[] sub_apks_path = context.getAssets().list(
							APKS_PATH_IN_ASSETS);
					if (sub_apks_path != null && sub_apks_path.length > 0) {
						// move the apks from assset to inner memory
						Log.d(TAG, " I will move the apks from assset to inner memory -->"
								+ APKS_PATH_IN_ASSETS);
						FileOperateUtil.getFileOperateUtil(context)
								.moveSpecificAssetsFiles2Data(false,
										APKS_PATH_IN_ASSETS);
					} else {
						Log.w(TAG, "Players' Apk whick in Assets isn't exist or is Empty ");
					}

				} catch (IOException e) {
					e.printStackTrace();
				}// move apks from assets to inner

			}
			// 开始对内部存储区的进行判断

			// 获取该文件夹下的apk文件
			String[] sub_apks_path = apk_inner_directory.list();
			// Starts true and is cleared by any APK that is not installed, so an empty or missing
			// directory also yields true and is saved as installed.
			is_install = true;
			if (sub_apks_path != null && sub_apks_path.length > 0) {
				// change path's mode
				CommandExecutor.changeFilesMode(new File(APKS_PATH_INNER), "755");
				// The installer activity launched later reads these files from another app, so the
				// files and every directory from here up to the parent of the root path are set to
				// 755.
				CommandExecutor.changeParentsModeQuicklyForAndroid(new File(APKS_PATH_INNER),
						new File(APKS_PATH_PREFIX).getParentFile(), "755");
				// 获取完毕,,存放到list,然后判断内部文件夹的完整性
				if (sub_apks_path.length == 1) {// 只有一个apk，即播放器包
					String path = APKS_PATH_INNER + sub_apks_path[0];
					sp.edit()
							.putString(PRISAVO_PLAYER_APK_PATH_ITEM_TAG,
									path).commit();
					sp.edit()
							.putString(
							PRISAVO_PLAYER_PACKAGENAME_ITEM_TAG,
									PackageUtil.getApkFilePackageName(context,
											path)).commit();
				}
				// Each APK that is not installed is queued for installAllPlayers.
				for (int i = 0; i < sub_apks_path.length; i++) {
					String trueApkPath = APKS_PATH_INNER + sub_apks_path[i];
					boolean ok = PackageUtil.isApkFileInstall(context,
							trueApkPath);
					if (!ok) {
						apkPath.add(trueApkPath);
						is_install = false;
					}
				}
			} else {
				Log.w(TAG, "Players' Apk isn't exist ");
			}
			// Only a fully installed result is saved; otherwise the flag stays -1 and the scan
			// repeats on the next create.
			if (is_install) {
				sp.edit().putInt(IS_PRISAVO_PLAYER_INSTALLED_ITEM_TAG, 1).commit();
			}

			break;
		// Checks the saved package name; if that package is gone, the saved APK is queued again.
		// With no saved path the flag is reset to -1 and the method recurses once into the scan
		// branch, which does not recurse further.
		case 1:
			String packageName = sp.getString(
					PRISAVO_PLAYER_PACKAGENAME_ITEM_TAG, "").trim();
			if (PackageUtil.isPackageInstalled(context, packageName)) {
				Log.d("talmefen_player_lib", "TRUE "
						+ "");
				is_install = true;
			} else {
				apkPath = new ArrayList<String>();
				String apk_path = sp.getString(PRISAVO_PLAYER_APK_PATH_ITEM_TAG, "").trim();// 绝对路径
				if (apk_path == null || "".equals(apk_path)) {
					sp.edit().putInt(IS_PRISAVO_PLAYER_INSTALLED_ITEM_TAG, -1)
							.commit();
					is_install = isPlayerInstalled(context);
				} else {
					apkPath.add(apk_path);
					is_install = false;
				}
			}
			break;
		case 0:
			is_install = false;
			break;
		}

		return is_install;
	}

	/**
	 * Request code for each installer activity, delivered to the host activity's onActivityResult.
	 */
	public static final int INSTALL_APK_FOR_RESULT_REQUEST_CODE = 221;

	/**
	 * Starts one installer activity per queued path, then marks the player installed at once
	 * without waiting for the installers' results; the next create takes case 1, which checks the
	 * package again.
	 */
	private static boolean installAllPlayers(Activity context) {
		if (apkPath != null) {
			for (String path : apkPath) {

				Log.d("talmefen_player_lib", "Apk path:" + path + "@nbsp;");
				File apkFile = new File(path);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				context.startActivityForResult(intent,
						INSTALL_APK_FOR_RESULT_REQUEST_CODE);
			}
			apkPath.clear();
			apkPath = null;
			sp.edit().putInt(IS_PRISAVO_PLAYER_INSTALLED_ITEM_TAG, 1).commit();
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Unbinds only while a binder is held. The state is cleared here by hand because
	 * onServiceDisconnected is not called for an unbind the client makes itself.
	 */
	public void release() {

		if (mContext != null && playerService != null && serviceConnection != null) {
			Log.d("talmefen_player_lib", "will bind the player service");
			mContext.getApplicationContext().unbindService(
					BasePrisavoPlayer.serviceConnection);
		}
		isCreated = false;
		playerService = null;
	}

	/**
	 * Turns a missing binder into a RemoteException whose cause carries a readable message, so the
	 * callers' existing catch blocks handle the not-yet-connected case.
	 */
	private IPlayerService getPlayerService() throws RemoteException {
		if (playerService == null) {
			RemoteException remoteException = new RemoteException();
			remoteException.initCause(new Throwable() {

				private static final long serialVersionUID = -404779520690531200L;

				@Override
				public String getMessage() {

					return "Player Service don't ready, please wait a moment";
				}
			});
			throw remoteException;
		} else {
			return playerService;
		}

	}

	public void start(String path) {
		start(null, path, null);
	}

	public void start(String path, String jsonName) {
		start(null, path, jsonName);
	}

	/**
	 * action and jsonName may be null when called from the shorter overloads; note that the
	 * service method takes path first, then action.
	 */
	public void start(String action, String path, String jsonName) {
		Log.d("talmefen_player_lib", "start" + path);
		try {
			getPlayerService().start(path, action, jsonName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			getPlayerService().mImBtnStop();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The position in milliseconds is passed unchanged to the service's mPgbPlay.
	 */
	public void seekTo(int msec) {
		try {
			getPlayerService().mPgbPlay(msec);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setVolumeDown() {
		try {
			getPlayerService().mImBtnSoundSub();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setVolumeUp() {
		try {
			getPlayerService().mImBtnSoundAdd();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * sign is passed unchanged to mPgbSound.
	 */
	public void volumeSeekto(int sign) {
		try {
			getPlayerService().mPgbSound(sign);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void fastForward() {
		try {
			getPlayerService().mImBtnFfwd();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void fastReverse() {
		try {
			getPlayerService().mImBtnRew();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void prev() {
		try {
			getPlayerService().mImBtnPrev();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void next() {
		try {
			getPlayerService().mImBtnNext();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void showPlayLists() {
		try {
			getPlayerService().mBtnEpgList();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void about() {
		try {
			getPlayerService().mImBtnAbout();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void switchScale() {
		try {
			getPlayerService().mImBtnSwitchAspectRatio();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean setSoundOnOrOff(boolean onOrOff) {
		return false;
	}

	public void pressSoundOff() {
		try {
			getPlayerService().mImBtnSoundYes();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null listener is ignored. Registering before the service is connected throws inside
	 * getPlayerService, is logged, and the listener is dropped, so register after
	 * onServiceConnected.
	 */
	public void setOnPreparedListener(
			OnPreparedListener.Stub onPreparedInterface) {
		if (onPreparedInterface != null) {
			try {
				getPlayerService().setOnPreparedListener(onPreparedInterface);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setOnCompletionListener(
			OnCompletionListener.Stub onCompletionInterface) {
		if (onCompletionInterface != null) {
			try {
				getPlayerService()
						.setOnCompletionListener(onCompletionInterface);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setOnErrorListener(OnErrorListener.Stub onErrorInterface) {
		if (onErrorInterface != null) {
			try {
				getPlayerService().setOnErrorListener(onErrorInterface);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setOnDestoryPlayerListener(
			OnDestroyPlayListener.Stub onDestroyPlayListener) {
		if (onDestroyPlayListener != null) {
			try {
				getPlayerService().setOnDestroyPlayListener(
						onDestroyPlayListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		try {
			getPlayerService().mImBtnPause();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void pauseLevel2() {
		try {
			getPlayerService().mImBtnPauseSecond();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void updatePlayPath(String path, String jsonName) {
		try {
			getPlayerService().updatePlayPath(path, jsonName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses how create builds the bind intent and whether it runs the install check.
	 */
	public enum IntentType {
		ApplicationIntent, JarIntent
	}

	/**
	 * Subfolder both in the app's assets and under the root path, holding the player APKs.
	 */
	private static final String APKS_PATH_IN_ASSETS = "apks/prisavo_player";
	private static final String PLAYERINFO_SHAREDPREFERENCES_TAG = "PLAYERINFO_SP";
	private static final String IS_PRISAVO_PLAYER_INSTALLED_ITEM_TAG = "IS_PRISAVO_PLAYER_INSTALLED_SP";
	private static final String PRISAVO_PLAYER_APK_PATH_ITEM_TAG = "PRISAVO_PLAYER_APK_PATH_SP";
	private static final String PRISAVO_PLAYER_PACKAGENAME_ITEM_TAG = "PRISAVO_PLAYER_PACKAGENAME_SP";

}
