/*
 * Downloads APK files over HTTP on one background thread per URL and hands each finished file to
 * the system package installer. Each DownloadTask streams the response into a temporary file in
 * the cache directory and reports progress, errors and completion through eventListener, which
 * wraps them in ObserverArgs and broadcasts them to this Observable's observers. A finished
 * download is passed to MyHandler, which copies the file to the app's files directory, deletes the
 * temporary file and launches the installer. A later call to onInstallResume checks whether the
 * package now exists and reports the install result. The fields path, pk_name, mApp and
 * waitInstall carry that hand-off between the worker thread, the handler and the resume check.
 */
package com.prisavo.wae.cloud.market.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.prisavo.market.utils.ApkInstallerTools;
import com.prisavo.wae.market.plugin.R;
import com.prisavo.wae.utils.Market.AppInfo;
import com.prisavo.wae.utils.Market.IAppDbManager;
import com.prisavo.wae.utils.Market.IAppDownloadManager;
import com.prisavo.wae.utils.Market.ObserverArgs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Observable;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class AppDownloadManager extends Observable implements IAppDownloadManager {

	static final private String TAG = "TalmefenMarketPlugin";

	/**
	 * Apart from being error codes, these values are also stored as a task's progress, so
	 * inquiryProgress can return any of them alongside 0..100.
	 */
	public static final int ERR_C_OK = 200;
	public static final int ERR_C_FAIL = -1;
	public static final int ERR_C_NO_SERVICE = -2;// 服务不存在 no Resource avalable
	public static final int ERR_C_NO_CACHE = -3;// sd不存在
	public static final int ERR_C_NO_TMP = -4;// 创建失败
	public static final int ERR_C_DOWNLOAD_FAIL = -5;
	public static final int ERR_C_NO_TASK = -6;
	public static final int ERR_C_CANCEL_TASK = -7;
	/**
	 * Message code telling MyHandler to launch the installer for the file in path.
	 */
	private static final int ON_FAIL_CREATE=2;

	private int counter = 0;
	private boolean flag = true;

	/**
	 * Keyed by the remote URL; an entry is removed through the TaskEndListener when its task
	 * finishes, so the same URL can be queued again afterwards.
	 */
	private HashMap<String, DownloadTask> taskList = new HashMap<String, DownloadTask>();
	private Context context;
	private File cache;
	private IAppDbManager dbMgr;

	/**
	 * App whose APK was last handed to the installer; onInstallResume reports the result against
	 * it.
	 */
	private AppInfo mApp;

	// path of the downloaded apk handed to the system installer
	public String path;
	/**
	 * Install outcome checked in DownloadTask.run; it is set to false just before that check.
	 */
	boolean ret;

	/**
	 * The MyHandler created here binds to the Looper of the calling thread, so the installer
	 * intent is started on that thread rather than on a download thread.
	 */
	public AppDownloadManager(Context context, File cache) {
		this.context = context;
		this.cache = cache;

		taskList.clear();
		
		handler = new MyHandler();
		// Removing the finished task frees its URL key; without this, addTask would log "task is
		// started" and never download that URL again.
		setTaskEndListener(new TaskEndListener() {

			@Override
			public void onTaskEnd(DownloadTask sender) {
				taskList.remove(sender.remote);
			}
		});
	}

 /**
  * Package name read from the most recently downloaded APK; with several tasks, the last one to
  * finish overwrites it.
  */
 private String pk_name;
 public String getPk_name() {
	return pk_name;
}

/**
 * Copies oldPath to newPath in 1024-byte chunks and returns true only if the source exists and the
 * whole copy finishes; any exception is swallowed and gives false, possibly leaving a partial
 * target file.
 */
public  boolean copyFile(String oldPath, String newPath) {  
	    boolean isok=false;
        try {  
           
            int bytesum = 0;  
            int byteread = 0;  
         
            File oldfile = new File(oldPath);  
           
            if (oldfile.exists()) { //文件存在时  
                InputStream inStream = new FileInputStream(oldPath); //读入原文件  
              
                FileOutputStream fs = new FileOutputStream(newPath);  
                byte[] buffer = new byte[1024];  
               
                
                while ( (byteread = inStream.read(buffer)) != -1) {  
                    bytesum += byteread; //字节数 文件大小  
                 
                    fs.write(buffer, 0, byteread);  
                }  
                fs.flush();
                fs.close();
                inStream.close();  
                isok=true;
            }  
        }  
      
        catch (Exception e) { 
        	
        
        }  
        return isok;
    }  
 /**
  * Meant to run after the user returns from the installer screen; it does nothing unless MyHandler
  * has launched an install since the last check.
  */
 public void onInstallResume()
 {
		
		
		
		if(waitInstall)
		{
			PackageInfo packageInfo=null;			
		   	// getPackageInfo throws when no package of that name exists, which leaves packageInfo
		   	// null and selects the failure report.
		   	try {
		   		   packageInfo = context.getPackageManager()
		                       .getPackageInfo(pk_name, 0);
		       } catch (Exception e) {
		    	   
		               e.printStackTrace();
		       }
				// Any installed package with this name counts as success, whatever its version.
				if(packageInfo==null)
				{
					onAppInstalled(
							-1,
							"fail",
							pk_name,
							mApp);
					
				}
				else
				{
					onAppInstalled(
							200,
							"ok",
							pk_name,
							mApp);
				}
			
			// Cleared so that a second resume does not report the same install again.
			waitInstall=false;
		}
	
 }
	@Override
	public void endAllTasks() {
		Collection<DownloadTask> tasks = taskList.values();
		for (DownloadTask task : tasks) {
			task.stop();
		}
		taskList.clear();
	}
	@Override
	public Set<String> getAllTaskList() {
		// Returns the map's live key view, so it changes as tasks are added and finish.
		return taskList.keySet();
	}

	@Override
	public void addTask(String remote,AppInfo app) {
		Log.v(TAG, "url="+remote+", cate="+app.cate_id+", ico="+app.ico);
		if (taskList.containsKey(remote)) {
			Log.v(TAG, "task is started");
		} else {
			DownloadTask task = new DownloadTask(app,remote, cache, context,
					eventListener);
			taskList.put(remote, task);
			task.start();
		}

	}

	@Override
	public void stopTask(String remote) {
		if (taskList.containsKey(remote)) {
			DownloadTask task = taskList.get(remote);
			task.stop();
		}
	}

	@Override
	public int inquiryProgress(String remote) {
		if (taskList.containsKey(remote)) {
			DownloadTask task = taskList.get(remote);
			return task.getProgress();
		} else {
			Log.v(TAG, "No such task");
			return AppDownloadManager.ERR_C_NO_TASK;
		}
	}

	/**
	 * Turns each task callback into an ObserverArgs, with its own leading code for each event
	 * kind, and calls setChanged first, because notifyObservers only notifies after setChanged.
	 */
	private IAppDownloadManager.EventListener eventListener = new EventListener() {

		@Override
		public void onProgressChanged(int prog, String remote, String local,
				String pk) {
			ObserverArgs arg = new ObserverArgs(3, prog, remote, local, pk);
			AppDownloadManager.this.setChanged();
			AppDownloadManager.this.notifyObservers(arg);
		}

		@Override
		public void onError(int code, String msg) {
			ObserverArgs arg = new ObserverArgs(4, code, msg);
			AppDownloadManager.this.setChanged();
			AppDownloadManager.this.notifyObservers(arg);
		}

		@Override
		public void onAppInstalled(int code, String result, String pkname,
				AppInfo app) {
			
			// The install record is written only when a database manager has been set through
			// setDbManager, and it is written before observers hear of the result.
			if(dbMgr!=null){
				dbMgr.addInstallRecord(app);
				Log.v(TAG, "update database>>>pk="+pkname+",cate="+app.cate_id+",ico="+app.ico);
			}
			
			ObserverArgs arg = new ObserverArgs(2, code, result, pkname);
			AppDownloadManager.this.setChanged();
			AppDownloadManager.this.notifyObservers(arg);
		}

		@Override
		public void onAppDownloaded(int code, String result, String remote,
				String local) {
			ObserverArgs arg = new ObserverArgs(5, code, result, remote, local);
			AppDownloadManager.this.setChanged();
			AppDownloadManager.this.notifyObservers(arg);
		}
	};

	/**
	 * Runs one download on its own thread; progress moves from -1 through 0..100, then 101 while
	 * the package name is read, and 200 once the file is handed to the installer, or to a negative
	 * error code on failure.
	 */
	class DownloadTask implements Runnable {
		private static final int TIME_OUT = 30000;
		private String remote = "";
		private File cache;
		private Context mCon;
		private Thread thread;
		private IAppDownloadManager.EventListener eventListener;
		private boolean running = false;
		private String filePath;
		private AppInfo mApp;
		private int progress = ERR_C_FAIL;
		private Runnable onInstallTimeoutRunnable=new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(context,"安装超时，请手动安装", Toast.LENGTH_LONG).show();
				path=filePath;
				Log.d("TAG", "install timeout");
				handler.sendEmptyMessage(ON_FAIL_CREATE);
				progress = 200;
				if (taskEndListener != null) {
					taskEndListener.onTaskEnd(DownloadTask.this);
				}
				
			}
		};
		public DownloadTask(AppInfo app, String remote, File cache,
				Context context,
				IAppDownloadManager.EventListener eventListener) {

			mApp = app;
			this.remote = remote;
			this.cache = cache;
			this.mCon = context;
			this.eventListener = eventListener;
		}

		@Override
		protected void finalize() throws Throwable {
			this.thread = null;
			super.finalize();
		}

		public int getProgress() {
			return progress;
		}

		/**
		 * A second call does nothing, so one task object never starts two threads.
		 */
		public void start() {
			if (this.thread == null) {
				this.thread = new Thread(this);
				this.thread.start();
			}
		}

		/**
		 * Cooperative stop: the read loop checks running between chunks, so a blocked read is only
		 * interrupted by the 30-second socket timeout.
		 */
		public void stop() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		@Override
		public void run() {
			running = true;
			progress = ERR_C_FAIL;
			// 检查文件夹成不成功
			boolean normal = true;
			boolean has_error = false;
			Log.i(TAG, "cache.exists() is " + cache.exists());
			// Without the cache directory there is nowhere to write, so the task ends before any
			// network access.
			if (cache.exists() == false) {
				onError(ERR_C_NO_CACHE, context.getString(R.string.service_not));
				if (taskEndListener != null) {
					taskEndListener.onTaskEnd(this);
				}
				return;
			}
			String app_name = mApp.cnName;// 下载的项目名称
			// 下载文件
			InputStream is = null;// 从网络上读取的文件io流
			long total_size = 0;// 总共需要下载的文件的大小
			HttpGet get = new HttpGet(remote);
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
			HttpClient client = new DefaultHttpClient(httpParams);
			try {
				// Any failure here, including a non-200 status, lands in the empty catch and
				// leaves is null, which the check below turns into ERR_C_DOWNLOAD_FAIL.
				HttpResponse resp = client.execute(get);
				int code = resp.getStatusLine().getStatusCode();
				if (code != 200) {
					Log.i(TAG, "Response is not ok. url=" + remote);
					throw new IOException("HTTP " + code);
				}
				HttpEntity ent = resp.getEntity();
				total_size = ent.getContentLength();// 获取整个文件的大小
				is = ent.getContent();// 获取文件的io流
			} catch (Exception e) {
			}

			// getContentLength returns -1 when the length is unknown; that passes this check, and
			// progress is then only reported at 0 and 100.
			if (is == null || total_size == 0) {
				onError(ERR_C_DOWNLOAD_FAIL, app_name
						+ context.getString(R.string.download_failed_net));
				if (taskEndListener != null) {
					taskEndListener.onTaskEnd(this);
				}
				return;
			}

			// 创建临时文件
			String str_local = "tmp" + System.currentTimeMillis() + ".apk";
			File tmp = new File(cache, str_local);
			try {
				tmp.createNewFile();
			} catch (IOException e) {

			}

			// 添加临时文件成功才做如下的下载动作
			if (tmp.exists() == false) {
				onError(ERR_C_NO_TMP, app_name
						+ context.getString(R.string.download_exception));
				if (taskEndListener != null) {
					taskEndListener.onTaskEnd(this);
				}
				return;
			}

			byte buff[] = new byte[1024];
			long totalRead = 0;
			long lastReported = 0;
			boolean eof = false;

			// Progress is reported each time more than 1% has arrived since the last report; for
			// example, with total_size 1,000,000, delta is 10,000, and the first report comes
			// after ten 1024-byte reads at 10,240 bytes, giving progress 1.
			long delta = total_size / 100;
			try {
				// 将读到的文件写到临时文件中
				OutputStream os = new FileOutputStream(tmp);
				DataInputStream dis = new DataInputStream(is);
				progress = 0;
				mApp.apk_size=(total_size+"B");
				onProgressChanged(progress, remote, str_local, "");
				// Ends either on end of stream (eof true) or when stop() clears running, which
				// leaves eof false.
				while (running) {
					int len = dis.read(buff, 0, 1024);
					if (len == -1) {
						eof = true;
						break;
					}
					os.write(buff, 0, len);
					totalRead += len;
					// 更新进度
					if (total_size > 0 && (totalRead - lastReported) > delta) {
						lastReported = totalRead;
						progress = (int) ((totalRead * 100) / total_size);
						Log.v(TAG, "download--->" + progress + "%");
						onProgressChanged(progress, remote, str_local, "");
					}
				}
				is.close();
				os.close();
			} catch (FileNotFoundException e) {
				normal = false;
				has_error = true;
				progress = ERR_C_NO_TMP;
				onError(ERR_C_NO_TMP, app_name
						+ context.getString(R.string.download_failed_file));
			} catch (IOException e) {
				// After this the code also reaches the cancel branch below, so a read failure
				// sends a second onError with ERR_C_CANCEL_TASK and deletes the partial file.
				normal = false;
				has_error = true;
				progress = ERR_C_DOWNLOAD_FAIL;
				onError(ERR_C_DOWNLOAD_FAIL, app_name
						+ context.getString(R.string.download_failed_data));
				// tell fail
				onAppDownloaded(-1, "fail", remote, "file://" +
						  tmp.getAbsolutePath());
			}

			// 下载成功
			if (normal) {
				// Success needs end of stream and, when the length is known, exactly that many
				// bytes; a stopped task or a short body turns into a cancel.
				if (!eof || (total_size > 0 && totalRead != total_size)) {
					normal = false;
				} else {
					normal = true;
				}
			}
			// end读文件数,如果小于总长度说明失败
			if (normal) {
				progress = 100;

				onProgressChanged(progress, remote, str_local, "");
				// 这里要注意remote传值
				onAppDownloaded(ERR_C_OK, "ok", remote, "file://" +
				 tmp.getAbsolutePath());
				Log.v(TAG, "Download finished");

				// filePath feeds both the package-name lookup and, through path, the handler's
				// copy step.
				filePath=tmp.getAbsolutePath();
				// 调用安装
				Log.v(TAG, "Install started ---> " + filePath );
				progress = 101;

				AppDownloadManager.this.pk_name=ApkInstallerTools.getPackageNamefromFile(mCon,filePath);
				Log.i(TAG, "pkName=" + AppDownloadManager.this.pk_name);
				mApp.apk_name=AppDownloadManager.this.pk_name;
				Log.d("TalmefenMarketPlugin", "start InstallApkSilence >>>" + filePath);
				ret = false;
				Log.d("TalmefenMarketPlugin", "end InstallApkSilence >>>" + filePath);
				
				// With ret false, the else branch runs and the install goes through MyHandler.
				if (ret) {
					Log.d("TAG", "onAppInstalled");
					progress = 200;
					onAppInstalled(
							200,
							"ok",
							AppDownloadManager.this.pk_name,
							mApp);
					if (tmp.exists()) {
						tmp.delete();
					}
				} else {
					// Sets the shared fields before posting, because the handler reads path and
					// onInstallResume reads mApp.
					path=filePath;
					AppDownloadManager.this.mApp = mApp;
					Log.d("TAG", "sendEmptyMessage");
					handler.sendEmptyMessage(ON_FAIL_CREATE);
				}

				// Progress reaches 200 once the file is handed off, before the install itself has
				// finished.
				progress = 200;

			} else {
				// Covers both a user stop and a read failure; has_error only selects the message
				// text.
				progress = ERR_C_CANCEL_TASK;
				if (has_error) {
					onError(ERR_C_CANCEL_TASK, app_name
							+ context.getString(R.string.download_exception));
				} else {
					onError(ERR_C_CANCEL_TASK, app_name
							+ context.getString(R.string.download_cancel));
				}

				if (tmp.exists()) {
					tmp.delete();
				}
			}
			// Runs on every path that reaches the end, including the cancel branch, so the URL is
			// always removed from taskList.
			if (taskEndListener != null) {
				taskEndListener.onTaskEnd(this);
			}
		}

	}

	public interface TaskEndListener {
		void onTaskEnd(DownloadTask sender);
	}

	private TaskEndListener taskEndListener = null;

	public void setTaskEndListener(TaskEndListener taskEndListener) {
		this.taskEndListener = taskEndListener;
	}

	/**
	 * These helpers run on the download thread, so observers are notified on that thread, not on
	 * the handler thread.
	 */
	private void onAppInstalled(int code, String result, String remote,
			AppInfo app) {
		if (eventListener != null) {
			eventListener.onAppInstalled(code, result, remote, app);
		}
	}

	private void onError(int code, String msg) {
		if (eventListener != null) {
			eventListener.onError(code, msg);
		}
	}

	private void onAppDownloaded(int code, String result, String remote,
			String local) {
		if (eventListener != null) {
			eventListener.onAppDownloaded(code, result, remote, local);
		}
	}

	private void onProgressChanged(int prog, String remote, String local,
			String pk) {
		if (eventListener != null) {
			eventListener.onProgressChanged(prog, remote, local, pk);
		}
	}

	@Override
	public void addTask(String remote) {
		AppInfo app=new AppInfo();
		addTask(remote,app);
	}
	/**
	 * Set by MyHandler when the installer is launched and cleared by onInstallResume.
	 */
	boolean waitInstall=false;
	  public class MyHandler extends Handler {  
		   @Override      
		   
		    public void handleMessage(Message msg)  
		    {
		    	// Launching the installer runs here, on the handler's thread, after a task posts
		    	// ON_FAIL_CREATE.
		    	if(msg.what==ON_FAIL_CREATE)
		    	{
		    		waitInstall=true;			
		    	  Intent intent = new Intent(Intent.ACTION_VIEW);
		    	  // Needed because context may be a non-Activity context, which can only start
		    	  // activities in a new task.
		    	  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;   
		    	  Log.d("TAG", "path>>>>>>>>>>>>>>>>"+path);
		    	  String nfilePath=context.getFilesDir()
		    			  +"/"+"i.apk";
		    	  Log.d("TAG", "path new path >>>>>>>>>>>>>>>>"+nfilePath);
		    	  File nFile=new File(nfilePath);
		    	 // Removes the previous copy so the fixed name i.apk always holds the newest
		    	 // download.
		    	 if( nFile.isFile() ) {
		    	  nFile.delete();
		    	 }
		    	 copyFile(path,nFile.getAbsolutePath());
		    	 // Makes the copy readable by every app, so the installer running as another user
		    	 // can open a file in this app's private directory.
		    	 nFile.setReadable(true, false);
		    	 File ofile=new File(path);
		    	 // The temporary cache file is deleted once copied, so the installer only ever
		    	 // sees i.apk.
		    	 ofile.delete();
		    	  intent.setDataAndType(Uri.fromFile(nFile),  
		          "application/vnd.android.package-archive");  
		    	  
		           context.startActivity(intent);
		          
		    	}
		    	 
		               
		    }  
		      
		} 

	 
	@Override
	public void setDbManager(IAppDbManager db) {
		this.dbMgr=db;
		
	}
	
	
	
	/**
	 * The system-alert window type lets the dialog appear over other apps when shown from a
	 * non-Activity context.
	 */
	public class CustDialog extends Dialog{

		public CustDialog(Context context) {
			super(context);
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			setTitle("123");
		}

	
		
				
		
		
	}

	@Override
	public Observable getObservable() {
		return this;
	} 
	/**
	 * Created in the constructor; DownloadTask posts ON_FAIL_CREATE to it from worker threads.
	 */
	private MyHandler 	handler;
}
