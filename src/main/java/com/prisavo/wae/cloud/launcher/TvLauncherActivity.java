package com.prisavo.wae.cloud.launcher;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.talmefen.ott.v2017.R;
import com.talmefen.p2p.P2PManager;
import com.talmefen.service.notification.NotificationService;
import com.talmefen.tools.MyToast;
import com.prisavo.db.dao.GlobalDataParamsDAO;
import com.prisavo.db.domain.DataParams;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebView;
import com.talmefen.tools.DataCleanManager;
import com.prisavo.wae.jsobject.LoadingImage;
import com.prisavo.wae.pak.WaePackage;
import com.prisavo.wae.tvapp.LivetvActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

@SuppressLint("NewApi")
public class TvLauncherActivity extends WaeActivity {

	/**
	 * Root that checkDebug appends /tva/debug to; debug mode turns on only if that directory
	 * exists.
	 */
	public static String debugPath = "/mnt/sdcard";
	
	/**
	 * Letter sequence checkHotKey looks for in hotKeys, written with u/d/l/r for the arrow keys;
	 * once hotKeys contains it, the clear-data dialog opens.
	 */
	public static String debugHotKeysString = "rrrrrrrrrddlluu";
	
	/**
	 * Preference keys under which onCreateInstatnce records this launch's process id and start
	 * time in milliseconds.
	 */
	private static final String KEY_PROCESS_ID = "KEY_PROCESS_ID";
	private static final String KEY_START_TIME = "KEY_START_TIME";
	
	/**
	 * When true, initP2PService starts the P2P manager straight after initialising it; otherwise
	 * it is only initialised.
	 */
	public static  boolean start_p2p_oncreate = false;
		
	/**
	 * Static, so it outlives one activity instance: StartWithWelcomeImage sets it on its first
	 * attempt and onPause clears it, so an activity recreated without a pause in between skips the
	 * image and marks the welcome closed.
	 */
	static boolean hasShowWelcomeImage = false;
	
	/**
	 * Filled by init_screen_params from the default display metrics; they stay 0 until it is
	 * called.
	 */
	public int screenWidth;
	public int screenHeight;
	public int densityDpi;
	
	public float scale;
	public float fontScale;

	/**
	 * If non-null when start_Service runs, it is passed to NotificationService as the
	 * message_server extra.
	 */
	public static String message_url = null;

	HttpGet httpRequest;
	HttpResponse httpResponse;

	/**
	 * Welcome video or image layout added on top of abs_layout; m_ShowWeb removes it again.
	 */
	protected View mWelcomeView;
	

	/**
	 * Message codes for handler: FAIL opens the system settings screen and finishes this activity,
	 * SUCCESS starts a web view at mUrl.
	 */
	public final static int FAIL = 0;
	
	public final static int SUCCESS = 1;
	
	/**
	 * Start URL settled in onCreateInstatnce; checkBackupServer overwrites it with a backup portal
	 * URL before reloading.
	 */
	public String mUrl = "";

	
	public WaeWebView mainWebView = null;

	/**
	 * hotKeys holds letters from arrow and digit presses and is cleared by any other key except S;
	 * debugHotKeys counts consecutive DPAD_UP presses while the clear-data dialog is open.
	 */
	String hotKeys = "";
	String debugHotKeys = "";
	/**
	 * Fallback welcome bitmap used when welcome.loc yields no usable path; m_ShowWeb drops the
	 * reference.
	 */
	protected Bitmap mWelcomeBm = null;
	
	/**
	 * Once true, m_ShowWeb does nothing and the six-zero digit code no longer fires.
	 */
	public boolean hasClosedWelcome = false;

	ScreenReceiver receiver = null;
	
	/**
	 * Seconds. When positive, onCreate defers onCreateInstatnce by this much, and
	 * hookScreenReceiver waits this long plus 0.5 s after it is called.
	 */
	int startup_delay = 0;
	// 是否强制使用HomeURL，如果为false， 则使用IMP远程更新的门户
	public boolean ForceHome = true; 
	// Home URL or startup url 如果值为null, 则使用默认门户加载方式
	protected String use_Home_Url = null;
	/**
	 * When set it beats every other URL source and sets back_url_list to null, so download
	 * failures have no backup server to try.
	 */
	protected String use_Startup_Url = null;
	// TVA更新时加载的页面，可以自定义，本地目录
	public String pakErrorUrl = null;
	/**
	 * Overrides for the ZIP config path and the portal page that get appended to a server URL;
	 * leading slashes are stripped from the config path first.
	 */
	public String portal_config = null;
	public String portal_page = null;
	/**
	 * Index into back_url_list, taken modulo its size so that repeated failures cycle through the
	 * list.
	 */
	private int backserver_count = 0;
	protected ArrayList<String> back_url_list = null;
	
	/**
	 * When non-null after onCreateInstatnce, the welcome video is played instead of the image, and
	 * neither the polling check nor the 60 s fallback is scheduled.
	 */
	protected String mWelcomeVideoURL = null;
	
	/**
	 * One-shot hook run by m_ShowWeb instead of calling showWindow() in the page; it is set to
	 * null after running.
	 */
	public Runnable external_loaded_runnable = null;
	
	/**
	 * scale is the display density factor (1.0 at 160 dpi) and fontScale also includes the user's
	 * font size setting.
	 */
	public void init_screen_params()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		densityDpi = dm.densityDpi;
		scale = dm.density;
		fontScale = dm.scaledDensity;
	}
	
	
	
	/**
	 * Reveals the web layout and removes the welcome cover. Because hasClosedWelcome is checked
	 * and set first, only the first of the many posts acts. After that it either runs
	 * external_loaded_runnable once or asks the page to call its own showWindow(), and the
	 * try/catch in the script ignores pages that lack it.
	 */
	Runnable m_ShowWeb = new Runnable() {
		@Override
		public void run() {
			Log.d("TvLauncher", "TvLauncher try stop loading and show web ....");
			if(!hasClosedWelcome) {
				
				hasClosedWelcome = true;
				
				waelayout.setVisibility(View.VISIBLE);
				waelayout.bringToFront();
				abs_layout.removeView(mWelcomeView);
				if (mWelcomeBm != null)
					mWelcomeBm = null;
				LoadingImage.m_IsLoading = false;
				
				if(external_loaded_runnable != null) {
					external_loaded_runnable.run();
					external_loaded_runnable = null;
				}else
				if(mainWebView != null) {
					mainWebView.execScriptBlockSync("try{ showWindow(); } catch(e){}");
				}
			}
		}
	};
	/**
	 * Created with the activity, so it runs posted tasks on the main thread; every delayed task in
	 * this class goes through it.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAIL:
				Toast.makeText(TvLauncherActivity.this,
						"network fail, please check your configuration!",
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				TvLauncherActivity.this.startActivity(intent);
				TvLauncherActivity.this.finish();
				break;

			case SUCCESS:
				Toast.makeText(TvLauncherActivity.this, "network connected!",
						Toast.LENGTH_LONG).show();
				WebView web = startWebView(R.layout.main, R.id.main, mUrl);
				web.getSettings().setUseWideViewPort(false);
				DisplayMetrics localDisplayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(
						localDisplayMetrics);
				// Scales the page against a 1280 px wide layout: a 1920 px screen gives
				// 1920*100/1280 = 150 percent.
				web.setInitialScale(localDisplayMetrics.widthPixels * 100 / 1280);

				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Called for ACTION_DOWN from dispatchKeyEvent and from the WaePackage update key listener.
	 * Because any key other than arrows, digits or S clears both buffers, a code must be typed
	 * with no other keys in between. Matching uses contains, so earlier presses do not block a
	 * code: 1000000 still contains 000000.
	 */
	void checkHotKey(KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN )
			return;
		
		int key = event.getKeyCode();

		switch (key) {
			// 19 to 22 are the DPAD up, down, left and right key codes.
			case 19:
				hotKeys += "u";
				break;
			case 20:
				hotKeys += "d";
				break;
			case 21:
				hotKeys += "l";
				break;
			case 22:
				hotKeys += "r";
				break;
	
			case 10:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				// KEYCODE_0..KEYCODE_9 map to the characters '0'..'9'
				hotKeys += ((char) (key + 41));
				break;
			
			case KeyEvent.KEYCODE_S:
			
				break;
			default:
				if (debugHotKeys.length() > 0)
					debugHotKeys = "";
				if (hotKeys.length() > 0)
					hotKeys = "";
				break;
		}
		
		// Six zeros only count while the welcome cover is still up and start whatever activity
		// handles the custom OPEN action. In every other case the buffer is checked for
		// debugHotKeysString, which opens a confirm dialog whose Yes wipes app data and exits the
		// process.
		if (!hasClosedWelcome && hotKeys.contains("000000")) {
			hotKeys = "";
			Intent intent = new Intent();
			intent.setAction("com.prisavo.myapp.link.OPEN");
			startActivity(intent);
		} else {
			Log.d("wae", "debugHotKeysString : "+ debugHotKeysString+ ":"+hotKeys);
			if (hotKeys.contains(debugHotKeysString)) {
				hotKeys = "";
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.dialogtitle));
				builder.setMessage(getString(R.string.confirm_clean));
		
				builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DataCleanManager.cleanApplicationData(TvLauncherActivity.this);
						finish();
						System.exit(0);
					}
				}
				);
		
				builder.setNegativeButton("No", null);
				// While the dialog is open, ten consecutive DPAD_UP presses close the welcome,
				// load the local.html sibling of the settings page into mainWebView and dismiss
				// the dialog; any other key restarts the count. Returning false lets the dialog
				// still handle each key.
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						int action = event.getAction();
						
						if (action == KeyEvent.ACTION_DOWN) {
							if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
								debugHotKeys += "u";
							} else {
								debugHotKeys = "";
							}
					
							if (debugHotKeys.contains("uuuuuuuuuu")) {
								Log.d("TvLauncher", "TvLauncher debugHotKeys ... ");
								handler.post(m_ShowWeb);
								String settingUrl = getString(R.string.setting_url);
								settingUrl = settingUrl.replace("index.html", "local.html");
								mainWebView.loadUrl(settingUrl);
								debugHotKeys = "";
								if (dialog != null)
									dialog.dismiss();
							}
						}
						return false;
					}
				});
		
				builder.create().show();
			}
		}
	}
	
	/**
	 * Keys reach checkHotKey here before normal dispatch, so the hot keys are seen even when the
	 * focused web view consumes them.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	
		boolean result = false;
		// 添加自己隐藏功能
		int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			checkHotKey(event);
		}
		result = super.dispatchKeyEvent(event);
		return result;
	}
	
	
	/**
	 * Enables debug mode only when debugPath/tva/debug is a directory: WaePackage gets that path
	 * as its debug root, a toast is shown and MyToast output is turned on. Returns whether this
	 * happened.
	 */
	public static boolean checkDebug(Context context) {
		boolean retval = false;
		File debug_root_path_file = new File(debugPath+"/tva/debug");
		Log.d("Wae", "checkDebug: "+debug_root_path_file.getAbsolutePath());
		if(debug_root_path_file.isDirectory()) {
			WaePackage.setDebugRootPath(debug_root_path_file.getAbsolutePath());
			Toast.makeText(context, "Debug Mode Opened", Toast.LENGTH_SHORT).show();
			MyToast.isShowToast = true;
			retval = true;
		}
		
		return retval;
	}
	
	/**
	 * Registers ScreenReceiver for screen on and off after the delay, handing it mainWebView as it
	 * is at that moment; onDestroy unregisters it.
	 */
	public void hookScreenReceiver() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);

				receiver = new ScreenReceiver();
				receiver.setMainActivity(TvLauncherActivity.this);
				receiver.setMainWebview(mainWebView);
				registerReceiver(receiver, filter);
				
			}
		}, startup_delay * 1000 + 500);
	}
	
	// 应用程序入口
	public void onCreate(Bundle savedInstanceState) {
		
		// Marks the launcher as started on the application object, when it is a BOApplication,
		// before anything else runs.
		Application app = this.getApplication();
		if (app instanceof BOApplication) {
			BOApplication globalApp = (BOApplication) app;
			globalApp.isLuncherStarted = true;
		}

		Intent intent = new Intent();
		intent.setAction("com.talmefen.launcher.create.BROADCAST");
		sendBroadcast(intent);

		super.onCreate(savedInstanceState);
		
		// With no delay the setup runs now; otherwise it is posted, and until it runs mainWebView
		// is still null.
		if (startup_delay <= 0) {
			onCreateInstatnce();
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onCreateInstatnce();
				}
			}, startup_delay * 1000);
		}
		// 防止手动将输入法弹出
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	
	/**
	 * Turns on console message output from pages and has BOApplication save logcat under /sdcard/.
	 */
	public void saveDebugLogcatInSdcard() {
		String debugPath = "/sdcard/";
		WaeWebChromeClient.isOutputConsoleMessage = true;
		Log.d("WAE", "saveDebugLogcatInSdcard");
		BOApplication.saveLogcat(debugPath);
	}
	
	/**
	 * If any mounted volume has a tvadebug entry at its root, turns on console output and saves
	 * logcat into that folder.
	 */
	public void checkUSBDebug() {
		String usbRoot = searchPathOnUSB("tvadebug");
		if(usbRoot != null) {
			WaeWebChromeClient.isOutputConsoleMessage = true;
			Log.d("WAE", "checkUSBDebug searchPathOnUSB found usb root: "+usbRoot);
			BOApplication.saveLogcat(usbRoot+"/"+ "tvadebug");	
		}
	}
	
	/**
	 * Reads /proc/mounts, where each line holds device, mount point, type and options separated by
	 * whitespace, and returns the first mount point (second field) that contains filename. Lines
	 * with fewer than three fields are skipped. If the file can't be read or nothing matches, it
	 * returns null. Example: the line "dev /mnt/usb vfat rw" makes it check /mnt/usb/tvadebug.
	 */
	String searchPathOnUSB(String filename) {
		List<String> lines = null;
		try {
			FileInputStream fin = new FileInputStream("/proc/mounts");
			lines = IOUtils.readLines(fin);
			fin.close();
		} catch (FileNotFoundException e1) {
			Log.d("TvaConfig", "TvaConfig searchPathOnUSB: "+e1.getLocalizedMessage());
		} catch (IOException e) {
			Log.d("TvaConfig", "TvaConfig searchPathOnUSB: "+e.getLocalizedMessage());
		}
		
		if(lines != null){
			String basepath = null;
			Iterator<String> it = lines.iterator();
			while(it.hasNext()) {
				String item = it.next();
				String[] items = item.split("\\s+");
				if(items.length > 2 && !items[1].isEmpty()) {
					basepath = items[1];
					File cfile = new File(basepath+ "/"+filename);
					if(cfile.exists()) {
						return basepath;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Main setup, run from onCreate directly or after startup_delay. The order matters: config is
	 * loaded before the URL choice reads portal settings, the URL is settled before startWebView,
	 * and the view must exist before scaling, the key hook, the screen receiver and the welcome
	 * logic use it.
	 */
	public void onCreateInstatnce() {
		WaePackage.downloadFailMsg1 = getString(R.string.downloadfail1);
		WaePackage.downloadFailMsg2 = getString(R.string.downloadfail2);
		WaePackage.downloadFailMsg3 = getString(R.string.downloadfail3);
		
		// Lets WaePackage's update screen feed its keys into the same hot-key buffer.
		WaePackage.updateKeyListener = new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int action = event.getAction();
				if(action == KeyEvent.ACTION_DOWN ) {
					checkHotKey(event);
				}
				return false;
			}
		};
		
		try {
	
			// If config.xml can't be opened, only the stack trace is printed and setup carries on
			// with the current field values.
			initConfig(getAssets().open("config.xml"));
	
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		
		
		
		PreferencesManager.writeLong(this, KEY_START_TIME, System.currentTimeMillis());
		PreferencesManager.writeInteger(this, KEY_PROCESS_ID, Process.myPid());
		
		// 设置屏幕常亮
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		String permissionList = WaeSettings.s().permissions.get("default");
		String permissions = values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", permissionList+permissions);
		WaeSettings.s().permissions.put("default", permissionList+permissions);
		WaeSettings.s().backAction = WaeSettings.BackAction.EXIT_LAST;
		
		// 开始时启动debug模式
		boolean isdebug = checkDebug(this);
		if(isdebug) {
			WaeWebChromeClient.isOutputConsoleMessage = true;
		}

		Bundle bd = this.getIntent().getExtras();
		if (bd != null) {
			String home_url = bd.getString("HOME_URL");
			if (home_url != null && !home_url.isEmpty())
				use_Home_Url = home_url;
		}

		String serverURL = getServerAddr(this);
		
	
		SharedPreferences jsConfig_SP = this.getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS);
		
		// auth_chksum in the shared JS_CONFIG prefs: "onetime" lets this launch use the server URL
		// but switches the flag to "none", and "none" blanks the server URL so the home URL or the
		// init page is used instead.
		String chksum = jsConfig_SP.getString("auth_chksum", "");
		
		log("Server url is "+serverURL + "chksum is "+chksum);
		
		 if("onetime".equals(chksum)) {
			jsConfig_SP.edit().putString("auth_chksum", "none").commit();
		 }else if("none".equals(chksum)) {
			 serverURL = "";
		 }
		
		// URL priority: use_Startup_Url, then use_Home_Url when ForceHome is set or there is no
		// server URL, then a URL built from the server address. The intent's url extra below
		// overrides all of these, and an empty result falls back to init0.html.
		if(use_Startup_Url != null) {
			back_url_list = null;
			mUrl = use_Startup_Url;
		}else if (use_Home_Url != null
				&& (ForceHome == true || 
					serverURL == null
					|| serverURL.length() == 0))
			{
				
				mUrl = getPortalURL(use_Home_Url);
			
			}else {
				
				use_Home_Url = null;
				
				// A server URL of 5 characters or fewer is ignored, leaving mUrl as it was (empty
				// by default).
				if ( serverURL != null
					&& serverURL.length() > 5) {
				
				String scheme = "tva";
				serverURL = serverURL.replaceAll("http://",
					scheme + "://");
				serverURL = serverURL.replaceAll("https://",
					scheme + "s://");
			
				String ZIP_URL_CONFIG = "/download/ZIP_CONFIG.xml";
				
				if (portal_config != null && portal_config.length() > 0)
					ZIP_URL_CONFIG = portal_config;
				
				while (ZIP_URL_CONFIG.startsWith("/"))
					ZIP_URL_CONFIG = ZIP_URL_CONFIG.substring(1);
				
				String ZIP_PAGE = "portal/html/index.html";
				if (portal_page != null && portal_page.length() > 0)
					ZIP_PAGE = portal_page;
				
				String hashstr = "##";
				if(WaeSettings.s().loadmode == WaeSettings.LOADMODE.FAST) {
					hashstr = "#";
				}else if (WaeSettings.s().loadmode == WaeSettings.LOADMODE.AUTO) {
					SharedPreferences sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
					if(sp.contains("auth_status")) {
						String authstatus = sp.getString("auth_status", "");
						if(authstatus != null && !authstatus.isEmpty()) {
							// has login, then open faster
							hashstr = "#";
						}
					}
				}
				
				
				if(WaeSettings.s().forceTvaUpdateInForegrond) {
					hashstr = "##";
				}
				
				mUrl = serverURL + ZIP_URL_CONFIG
						+ hashstr
						+ ZIP_PAGE;
				}
		}
		
		if (bd != null) {
			String mIntentUrl = bd.getString("url");
			Log.d("TVLauncher", "get Intent parameter for url: mIntentUrl>>>>"+ mIntentUrl);
			if (mIntentUrl != null && !mIntentUrl.isEmpty())
				mUrl = mIntentUrl;
		}
		
		// An empty URL falls back to the bundled init page, or to its copy under the debug root
		// when debug mode is on and that file exists.
		if (mUrl == null || mUrl.length() == 0) {
			mUrl = "file:///android_asset/html/init/init0.html";
			if(isdebug) {
				File initfile = new File(WaePackage.debug_root_path+"/init/init0.html");
				if(initfile.exists()) {
					mUrl = "file://" + WaePackage.debug_root_path +"/init/init0.html";
				}
			}
		}
		
		// Error page for WaePackage: pakErrorUrl if configured, else the bundled loading page or
		// its debug-root copy.
		if (pakErrorUrl == null) {
			String settingUrl = "file:///android_asset/html/loading/index.html";
			if (isdebug) {
				File debugpage = new File(WaePackage.debug_root_path+"/loading/index.html");
				if(debugpage.exists()) {
					settingUrl = "file://" + WaePackage.debug_root_path+"/loading/index.html";
				}
			}
			
			WaePackage.setErrorUrl(settingUrl);
		} else {
			WaePackage.setErrorUrl(pakErrorUrl);
		}
		
		// WaePackage runs this when a package download fails, and it moves on to the next backup
		// server.
		WaePackage.setDownloadFailRunnable(new Runnable() {
			@Override
			public void run() {
				Log.d("Wae", "DownloadFailRunnable ... ");
				checkBackupServer();
			}
		});
		
		mainWebView = startWebView(R.layout.main, R.id.main, mUrl);
		
		//init the resolution scale for device
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Log.d("Tvluancher", "launcher get ui resolution metrics density: "+dm.density+ " densityDpi: "+dm.densityDpi+" scaledDensity: "+dm.scaledDensity);
		
		// Scale against a 1920 px design width, then divided by scaledDensity. Example: 1280 px at
		// scaledDensity 1.0 gives 1280*100/1920 = 66; 1920 px at 1.5 gives 100/1.5 = 66 after the
		// int cast.
		int rate = (dm.widthPixels*100/1920);
		
		Log.d("Tvluancher", "launcher get ui setting resolution scale rate "+rate+" : "+1920+ " metrics.widthPixels: "+dm.widthPixels+" metrics.scaledDensity : "+dm.scaledDensity);
		

		rate = (int)(rate /dm.scaledDensity) ;
		Log.d("Tvluancher", "launcher get ui setting resolution scale rate 2 "+rate);

		
		mainWebView.setInitialScale(rate);
		
		mainWebView.hookJsKey();
		
		Log.d("Tvluancher", "launcher start_Service ");
		start_Service();
		hookScreenReceiver();
		
		// 视频播放TVA缓存本地化P2P
		initP2PService();
		
		
		// A readable video path from start_video.loc takes priority over the welcome image.
		String startupVideo = getStartupVideoFile();
		if(startupVideo != null)
			mWelcomeVideoURL = "file://" + startupVideo;
		
		if(mWelcomeVideoURL == null) {
		
			// Polls once a second, starting 3 s after setup. An empty URL or one outside the
			// bundled android_asset html pages shows the web and stops polling. A null URL shows
			// it too but polling goes on, with later m_ShowWeb runs doing nothing. retry_count +
			// 10 >= 60 holds on the 51st check, about 53 s in, which also shows the web.
			Runnable check = new Runnable() {
				
				int max_wait_time = 60;
				int retry_count = 0;
				@Override
				public void run() {
					String url = mainWebView.getUrl();
					if(url == null || url.length() == 0) {
						m_ShowWeb.run();
					}
					
					if(retry_count++ + 10 >= max_wait_time) {
						m_ShowWeb.run();
					} else {
						if(url != null) {
							if(url.indexOf("file:///android_asset/html") >= 0) {
								handler.postDelayed(this, 1000);
							} else {
								m_ShowWeb.run();
							}
						} else {
							handler.postDelayed(this, 1000);
						}
					}
				}
			};
			handler.postDelayed(check, 3 * 1000);
			
			// Fallback: the web is shown 60 s after setup whatever the page state.
			handler.postDelayed(m_ShowWeb, 60 * 1000);
			
			// May mark the welcome closed at once when there is no image to show, which turns the
			// checks above into no-ops.
			StartWithWelcomeImage();
		} else {
			StartWithWelcomeVideo();
		}

	}
	
	/**
	 * OK wipes app data, sets an AlarmManager alarm 300 ms ahead for the package's launch intent
	 * and exits the process, so the app comes back with cleared data; Cancel only closes the
	 * dialog.
	 */
	void showLicenseWarn(String server_url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setTitle(getString(R.string.license_prompt_title));
		builder.setMessage("Server URL: " + server_url + "\n" + getString(R.string.license_prompt_msg));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				DataCleanManager.cleanApplicationData(TvLauncherActivity.this);
				
				
				Context mContext = getBaseContext();
				PackageManager mPackageManager = mContext.getPackageManager();
				Intent mainIntent = mPackageManager.getLaunchIntentForPackage(mContext.getPackageName());
				PendingIntent restartIntent = PendingIntent.getActivity(
						mContext.getApplicationContext(), 0, mainIntent,
						PendingIntent.FLAG_ONE_SHOT);
				
				AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		        
		        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300,
		        		restartIntent); 
				
				
				System.exit(0);
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	
	protected void checkBackupServer() {
		Log.d("Wae", "checkBackupServer ... ");
		if(back_url_list == null 
				|| back_url_list.size() == 0)
			return;
		String back_url = back_url_list.get(backserver_count++ % back_url_list.size());
		Log.d("Wae", "checkBackupServer : back_url:  "+back_url);
		
		mUrl = getPortalURL(back_url);
		Log.d("Wae", "checkBackupServer : loadUrl:  "+mUrl);
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				mainWebView.loadUrl(mUrl);
			}
		});	
		
	}



	String getPortalURL(String home_url) {
	
		String mUrl = home_url;
		String lower = home_url.toLowerCase();
		if(lower.indexOf("tva://") >= 0 || lower.indexOf("tvas://") >= 0) {
		
			String serverurl = mUrl.replace("tva://", "http://").replace("tvas://", "https://");
			
		
			// 如果TVA地址没有 #号， 则是远程门户自动更新的url
			if (mUrl.indexOf("#") <= 0) {
				String ZIP_URL_CONFIG = "download/ZIP_CONFIG.xml";
				String ZIP_PAGE = "portal/html/index.html";
				
				Log.d("TvLauncher", "TvLauncher save data : " + serverurl);
				SharedPreferences jsConfig_SP = this.getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS);
				jsConfig_SP.edit().putString("mainhosturl", serverurl).commit();
				if(dbMode != 2) {
					DataParams dataParam = new DataParams("mainhosturl", serverurl);
					GlobalDataParamsDAO.getGlobalDataParamsDAO(TvLauncherActivity.this).save(dataParam);
				}
				
				
				if (portal_config != null && portal_config.length() > 0)
					ZIP_URL_CONFIG = portal_config;
				
				while (ZIP_URL_CONFIG.startsWith("/"))
					ZIP_URL_CONFIG = ZIP_URL_CONFIG.substring(1);
				
				if (portal_page != null && portal_page.length() > 0)
					ZIP_PAGE = portal_page;
				
				String hashstr = "##";
				if(WaeSettings.s().loadmode == WaeSettings.LOADMODE.FAST) {
					hashstr = "#";
				}else if (WaeSettings.s().loadmode == WaeSettings.LOADMODE.AUTO) {
					SharedPreferences sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
					if(sp.contains("auth_status")) {
						String authstatus = sp.getString("auth_status", "");
						if(authstatus != null && !authstatus.isEmpty()) {
							// has login, then open faster
							hashstr = "#";
						}
					}
				}
				
				
				if(WaeSettings.s().forceTvaUpdateInForegrond) {
					hashstr = "##";
				}
				
				mUrl = mUrl + ZIP_URL_CONFIG + hashstr + ZIP_PAGE;
			}
		}
		
		return mUrl;
	}
	
	
	// 启动画面优先级 : files/start_video.loc(video) > files/welcome.loc(image)
	String getStartupVideoFile() {
		// Takes only the first line of files/start_video.loc as a path and returns its absolute
		// form if that file exists; a missing or unreadable .loc file, or a missing video, gives
		// null.
		String videoPath = null;
		String s = null;
		
		String locFile = getFilesDir().getAbsolutePath() + "/start_video.loc";
		
		File wfile = new File(locFile);
		if(wfile.isFile()) {
			try {
				FileReader r = new FileReader(wfile);
				BufferedReader br = new BufferedReader(r);
				videoPath = br.readLine();
				
				br.close();
				r.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		
		if(videoPath != null) {
			File vfile = new File(videoPath);
			if(vfile.exists()) {
				s = vfile.getAbsolutePath();
			}
		}
		
		return s;
	}
	
	/**
	 * Hides the web layout behind the video view, and m_ShowWeb runs 10 ms after playback
	 * completes. Exceptions from start() are swallowed. No polling or 60 s fallback is scheduled
	 * on this path, so the cover lifts on completion, through showWeb() or through the debug key
	 * code.
	 */
	protected void StartWithWelcomeVideo() {
		final LayoutInflater flater = LayoutInflater.from(this);
		mWelcomeView = flater.inflate(R.layout.welcome_video, null);
		VideoView vview = (VideoView) mWelcomeView.findViewById(R.id.video_loading);
		vview.setVideoURI(Uri.parse(mWelcomeVideoURL));
		
		// hide the web
		waelayout.setVisibility(View.INVISIBLE);
		// set the welcome layout to show
		abs_layout.addView(mWelcomeView);
		
		try  {
			vview.start();
		} catch(Exception e) {
			
		}
		
		vview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {    
            @Override      
            public void onCompletion(MediaPlayer mp) {     
                 
            	Log.d("TvLauncher", "TvLauncher play start video over!");
            	handler.postDelayed(m_ShowWeb, 10);
            }   
        }
        ); 
		
	}
	
	/**
	 * Image source order: the path on the first line of files/welcome.loc, then mWelcomeBm. With
	 * neither, the welcome is marked closed at once and the web layout is never hidden. An image
	 * already shown since the last onPause is skipped the same way. The file is decoded at half
	 * size (inSampleSize 2) in RGB_565.
	 */
	protected void StartWithWelcomeImage() {
		final LayoutInflater flater = LayoutInflater.from(this);
		mWelcomeView = flater.inflate(R.layout.welcome, null);
		ImageView imgView = (ImageView) mWelcomeView.findViewById(R.id.welcome_loading);
		
		String welcomeLogoPath = null;
		String welcomeLogoPathFile = getFilesDir().getAbsolutePath() + "/welcome.loc";
		File wfile = new File(welcomeLogoPathFile);
		if(wfile.isFile()) {
			try {
				FileReader r = new FileReader(wfile);
				BufferedReader br = new BufferedReader(r);
				welcomeLogoPath = br.readLine();
				
				br.close();
				r.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		
		if(hasShowWelcomeImage) {
			Log.d("WaeLauncher", "Skip Welcome Image!");
			hasClosedWelcome = true;
		} else {
			hasShowWelcomeImage = true;
			if(welcomeLogoPath != null){
				Log.d("welcome", "set welcome image to : "+welcomeLogoPath);
				try {
					FileInputStream fis = new FileInputStream(welcomeLogoPath);
					 BitmapFactory.Options localOptions = new BitmapFactory.Options();
					    localOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					    localOptions.inPurgeable = true;
					    localOptions.inInputShareable = true;
					    localOptions.inSampleSize = 2;
					Bitmap bm = BitmapFactory.decodeStream(fis, null, localOptions);
					
					imgView.setImageBitmap(bm);
					// hide the web
					waelayout.setVisibility(View.INVISIBLE);
					// set the welcome layout to show
					abs_layout.addView(mWelcomeView);
				} catch (FileNotFoundException e) {
					Log.d("WaeLauncher", "Skip Welcome Image since welcome.loc open failed!");
					if(mWelcomeBm != null) {
						imgView.setImageBitmap(mWelcomeBm);
				
						// hide the web
						waelayout.setVisibility(View.INVISIBLE);
						// set the welcome layout to show
						abs_layout.addView(mWelcomeView);
					} else {
						hasClosedWelcome = true;
					}
				}
			} else if(mWelcomeBm != null) {
				imgView.setImageBitmap(mWelcomeBm);
			
				// hide the web
				waelayout.setVisibility(View.INVISIBLE);
				// set the welcome layout to show
				abs_layout.addView(mWelcomeView);
			}else {
				Log.d("WaeLauncher", "Skip Welcome Image since welcome.loc is null!");
				hasClosedWelcome = true;	
			}
		}
	}
	
	/**
	 * Creates cacheDir/vodpeer as the native working directory (mkdir creates only that last
	 * level), initialises P2PManager with the config read by LivetvActivity and checks its
	 * library. The error callback reposts getMessage() to handler so that it runs on the main
	 * thread.
	 */
	void initP2PService() {
		String native_dir = getCacheDir() + "/vodpeer";

		File ndir = new File(native_dir);
		if (!ndir.exists())
			ndir.mkdir();
		String config_string = LivetvActivity.readP2Pconfig();
	
		final P2PManager p2pManager = P2PManager.init2(native_dir, config_string);
		p2pManager.checkLib();
		p2pManager.setErrorEvent(new Runnable() {
			@Override
			public void run() {
				Log.d("p2p", "p2p manager to run error event");
				handler.post(new Runnable() {
					@Override
					public void run() {
						p2pManager.getMessage();
					}
				});
			}
		});
		
		if(start_p2p_oncreate)
			p2pManager.start();
		
		Log.d("startservice", "p2pManager inited!");
	}
	
	/**
	 * Public way to close the welcome cover: posting lets callers on any thread reach m_ShowWeb on
	 * the main thread, and it does nothing once the welcome is closed.
	 */
	public void showWeb() {
		Log.d("TvLauncher", "TvLauncher showWeb ... ");
		handler.post(m_ShowWeb);
	}
	
	/**
	 * Exit confirmation: OK kills this process, Cancel closes the dialog.
	 */
	public void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_exit));
		builder.setTitle(getString(R.string.dialogtitle));

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Process.killProcess(Process.myPid());
				TvLauncherActivity.this.finish();
			}
		});

		builder.setNegativeButton("Cancel",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	public int k = 0;
	public boolean mark = false;
	int backCount = 0;
	/**
	 * When true and the web view has no history, a Back press with backCount 0 shows a toast and a
	 * later one finishes the activity.
	 */
	protected boolean double_back_to_exit = false;
	/**
	 * Back (4) and Escape (111) are always consumed and step back in web history, or go to the
	 * two-press exit when there is none. Presses spent going back also raise backCount, and it
	 * wraps to 0 once it reaches 10, so the toast appears only when the count is 0. Any other key
	 * resets the count and gets default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		
		Log.d("Laucher", "onkeydown "+keyCode);
		if((keyCode == 4  
			|| keyCode == 111)) {
			if(backCount >= 10) {
				backCount = 0;
			}
			
			if(mainWebView != null) {
				Log.d("Laucher", "onkeydown go back "+keyCode);
				if(mainWebView.canGoBack())	{
					mainWebView.goBack();
				} else if(double_back_to_exit) {
					Log.d("TVLauncher", "onkeydown can not back "+backCount);
					if(backCount == 0) {
						Toast.makeText(this, "Press Back agin to exit...", Toast.LENGTH_LONG).show();
					} else if(backCount > 0) { 
						finish();
					}
				}
			}
			backCount++;
		}
		else {
			backCount = 0;
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	int resume_count = 0;
	public String resume_jsurl = "http://portal.example:8278/valid.js";
	@Override
	protected void onStart() {
		// onStart, onResume, onPause and onStop each broadcast their own launcher action, as
		// onCreate does, so other components can follow the launcher's state.
		Intent intent = new Intent();
		intent.setAction("com.talmefen.launcher.start.BROADCAST");
		sendBroadcast(intent);
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d("OTT", "app status change : ott onresume");
		// onResume sends an audio broadcast in addition to the resume one.
		Intent intent = new Intent();
		intent.setAction("com.talmefen.audio.BROADCAST");
		sendBroadcast(intent);

		Intent intent2 = new Intent();
		intent2.setAction("com.talmefen.launcher.resume.BROADCAST");
		sendBroadcast(intent2);
		
		super.onResume();
		
		// resume_count starts at 0 and is post-incremented, so the script is queued from the sixth
		// onResume onward, and each queued run fires 60 s later.
		if(resume_count++ >= 5 && resume_jsurl != null && !resume_jsurl.isEmpty()) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
			    // Appends a script tag with id __resumejs that loads resume_jsurl into each page
			    // in views, the web view list this class inherits.
			    String jscode=
                         "var _script = document.createElement('script');"+
                         "  _script.type = 'text/javascript';"+
                         "  _script.async = 'async';"+
                         "  _script.id = '__resumejs';"+
                         "  _script.src = '"+ resume_jsurl +"';"+
                         "  document.body.appendChild(_script);";
			    
			    for(WaeWebView one : views) {
			    	one.execScriptBlockSync(jscode);
			    }
			}
			
		}, 60 * 1000);
		
		}
		
	}

	@Override
	protected void onPause() {
		Intent intent = new Intent();
		intent.setAction("com.talmefen.launcher.pause.BROADCAST");
		sendBroadcast(intent);
		// Clearing the static flag lets the next welcome setup show the image again after the app
		// has been paused.
		hasShowWelcomeImage = false;
		super.onPause();
	}


	@Override
	protected void onStop() {
		Intent intent = new Intent();
		intent.setAction("com.talmefen.launcher.stop.BROADCAST");
		sendBroadcast(intent);
		super.onStop();
		
	}
	

	/**
	 * Starts NotificationService, with message_url as the message_server extra when it is set; any
	 * exception is logged and startup continues.
	 */
	private void start_Service() {
		Log.d("Tvluancher", "launcher startService NOTIFICATION ");
		try {
				Intent it = new Intent();
				it.setClass(this.getApplicationContext(), NotificationService.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				if(message_url != null) {
					Log.d("Tvluancher", "launcher start_Service NOTIFICATION with "+message_url);
					it.putExtra("message_server", message_url);
				}
				startService(it);
			} catch (Exception e) {
				Log.d("Tvluancher", "launcher startService NOTIFICATION failed: "+e.getLocalizedMessage());
				e.printStackTrace();
			}
	}
	
	private void startServive_old() {
			String ls_services = values.get("start_service_list");
			if(ls_services != null) {
				final String[] ls_service_actions = ls_services.split(":");
				Runnable srun = new Runnable() {
					
					@Override
					public void run() {
						Log.v("Launcher", "Waiting wae Ready");
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}
						
						// start services!
						for(String one : ls_service_actions) {
							Log.v("Launcher", "startService>>>>"+one);
							
							if(one != null && one.length() >= 5) {
								try {
									Intent it = new Intent(one);
									it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startService(it);
								} catch (Exception e) {
									
								}
							}
						}
					}
				};
				
				WaeApplication.execute(srun);
			}

	}
	
	
	private boolean canStart() {
		long curTime = System.currentTimeMillis();
		long lastTime = PreferencesManager.getLong(this, KEY_START_TIME, -1);
		Log.i("StartActivity", "canStart curTime = " + curTime + ",lastTime = "
				+ lastTime);
		return (lastTime <= 0 || (curTime - lastTime) >= 2000);
	}


	@Override
	public void onLowMemory() {
		Log.d("Acitivity", "AcitivityDebug onLowMemory");
		super.onLowMemory();
		
	}
	
	@Override
	protected void onDestroy() {
		Log.d("Acitivity", "AcitivityDebug onDestroy");
		// Unregisters only if hookScreenReceiver's delayed task has already registered the
		// receiver.
		if(receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

}
