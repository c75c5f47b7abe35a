/*
 * Installs and uninstalls packages without prompts by calling PackageManager's hidden
 * installPackage and deletePackage through reflection, then blocking until the platform callback
 * arrives. Each call creates a Result and a zero-permit Semaphore; the observer fills the Result
 * and releases the semaphore. An optional Timer can release the semaphore after the timeout
 * instead, so the caller stops waiting. The public methods return only the success flag, which
 * stays false on timeout, on reflection failure or on any return code other than 1.
 */
package com.prisavo.market.utils;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class ApkSilentInstaller {

	private static final String TAG = "ApkSilentInstaller";
	private Context context;
	/**
	 * This return code counts as success for both install and uninstall callbacks.
	 */
	public static final int INSTALL_SUCCEEDED = 1;

	public static final int UNINSTALL_SUCCEEDED = INSTALL_SUCCEEDED;
	/**
	 * Passed to installPackage so that a package already installed is replaced rather than
	 * rejected.
	 */
	private int INSTALL_REPLACE_EXISTING = 2;

	public boolean install(String path, long timeout) {
		return install(path, true, timeout).success;
	}

	/**
	 * Without a timeout, the caller blocks until the platform reports a result.
	 */
	public boolean install(String path) {
		return install(path, false, 0).success;
	}

	public boolean uninstall(String pkname, long timeout) {
		return uninstall(pkname, true, timeout).success;
	}

	public boolean uninstall(String pkname) {
		return uninstall(pkname, false, 0).success;
	}

	/**
	 * Filled in by the observer callback; it stays at false and 0 when the call fails or the timer
	 * fires first.
	 */
	static class Result {
		boolean success = false;
		int returnCode = 0;
	}

	public ApkSilentInstaller(Context context) {
		this.context = context;
	}

	private Result uninstall(String pkname,final boolean useTimeout, final long timeOut) {
		PackageManager pm = context.getPackageManager();


		final Result ret = new Result();

		// Starts with no permits, so acquire blocks until the callback or the timer releases one.
		final Semaphore sem = new Semaphore(0);
		IPackageDeleteObserver obs = new IPackageDeleteObserver.Stub() {

			// This callback form carries only a success flag; it too releases the waiting caller.
			public void packageDeleted(boolean succeeded)  {

				ret.success = succeeded;
				sem.release();
			}

			@Override
			public void packageDeleted(String packageName, int returnCode)
					throws RemoteException {

				ret.success = (returnCode == UNINSTALL_SUCCEEDED);
				ret.returnCode = returnCode;
				sem.release();
			}

		};

		Method m = null;
		try {
			// Looked up by the signature String, IPackageDeleteObserver, int. If the platform
			// lacks the method or refuses the call, the exception is logged and a false result is
			// returned at once, without waiting.
			m = PackageManager.class.getMethod("deletePackage", new Class[] {
					String.class, IPackageDeleteObserver.class, int.class });
			m.setAccessible(true);

			// Flags of 0 request a plain delete.
			m.invoke(pm, new Object[] { pkname, obs, 0 });

		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		}

		Timer t = null;
		if (useTimeout) {
			t = new Timer();
			// If the timer fires first, the caller returns with success still false.
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					Log.v(TAG, "timeout");
					sem.release();

				}
			}, timeOut);
		}
		long t0 = System.currentTimeMillis();
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long t1 = System.currentTimeMillis();
		Log.v(TAG, "time=" + (t1 - t0) + "ms");
		// Once a result has arrived, cancelling stops the timer thread so it does not release the
		// semaphore later.
		if (t != null) {
			t.cancel();
		}
		return ret;

	}

	private Result install(String path, final boolean useTimeout, final long timeOut) {
		PackageManager pm = context.getPackageManager();

		PackageInfo pi = pm.getPackageArchiveInfo(path,PackageManager.GET_ACTIVITIES);
		// pkn is passed as the String fourth argument of installPackage; it keeps this placeholder
		// when the archive cannot be parsed.
		String pkn = "xxx";
		if(pi == null )
		{

		}
		else
		{
			pkn = pi.packageName;
		}

		Log.v(TAG, "pkname="+pkn);
		Uri uri = Uri.fromFile(new File(path));

		Log.v(TAG, uri.toString());
		int flags = INSTALL_REPLACE_EXISTING;

		final Result ret = new Result();
		final Semaphore sem = new Semaphore(0);

		IPackageInstallObserver.Stub obs = new IPackageInstallObserver.Stub() {

			@Override
			public void packageInstalled(String packageName, int returnCode)
					throws RemoteException {

				Log.v(TAG, "Install finished>>>" + packageName + ">>>"
						+ returnCode);
				ret.success = (returnCode == INSTALL_SUCCEEDED);
				ret.returnCode = returnCode;
				sem.release();
			}
		};

		Method m = null;

		try {
			// Hidden method with the signature Uri, IPackageInstallObserver, int, String; a
			// reflection failure returns a false result without waiting.
			m = PackageManager.class.getMethod("installPackage", new Class[] {
					Uri.class, IPackageInstallObserver.class, int.class,
					String.class });
			m.setAccessible(true);
			m.invoke(pm, new Object[] { uri, obs, flags, pkn });

		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		}

		Timer t = null;
		if (useTimeout) {
			t = new Timer();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					Log.v(TAG, "timeout");
					sem.release();

				}
			}, timeOut);
		}
		long t0 = System.currentTimeMillis();
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long t1 = System.currentTimeMillis();
		Log.v(TAG, "time=" + (t1 - t0) + "ms");
		if (t != null) {
			t.cancel();
		}

		return ret;
	}
}
