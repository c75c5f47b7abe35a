/*
 * Launches Activities from a package name, a package and class name pair, a Class, or a prepared
 * Intent. Each convenience overload only builds an Intent and hands it to the overload of the same
 * family that takes an Intent. That overload does the real work: it stops on a null Intent, adds
 * FLAG_ACTIVITY_NEW_TASK where needed, and launches only after a resolve check. goTo uses the
 * Context stored at construction, the static startActivity reports success as a boolean, and
 * startActivityForResult needs an Activity. createIntent and getPlayerIntent only build Intents.
 */
package com.prisavo.tools.component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * 按包名、类名、Class 或 Intent 启动 Activity 的工具类。
 * 启动前先用 resolveActivity() 检查是否有匹配的 Activity。
 */
public class ActivityIntentUtil {
	private static final String TAG = "ActivityIntentUtil";

	/**
	 * Supplies both the PackageManager and startActivity for every goTo call, and is never checked
	 * for null.
	 */
	private Context _mCon = null;

	public ActivityIntentUtil(Context mCon) {
		_mCon = mCon;
	}

	/**
	 * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
	 * entry; the Intent overload then only logs the error.
	 */
	public void goTo(String packageName) {
		Intent intent = _mCon.getPackageManager().getLaunchIntentForPackage(
				packageName);

		goTo(intent);
	}

	public void goTo(String packageName, String className) {
		goTo(new Intent().setComponent(new ComponentName(packageName,
				className)));
	}

	public void goTo(Class<Activity> needOpenClass) {
		goTo(new Intent(_mCon, needOpenClass));
	}

	public void goTo(Intent intent) {
		if (intent == null) {
			Log.e(TAG, "intent is null ");
		} else {
			// A Context that is not an Activity, such as a Service or the Application, has no task
			// to start into, so FLAG_ACTIVITY_NEW_TASK is required; setFlags replaces any flags
			// the Intent already carried.
			if (!(_mCon instanceof Activity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			// The flag is set before resolving, so the resolved Intent is exactly the one
			// launched; with no match nothing starts and the caller gets no signal.
			if (_mCon.getPackageManager().resolveActivity(intent, 0) != null) {
				_mCon.startActivity(intent);
			} else {
				Log.i("devtrace", "goto 跳转到本地工程时不成功，可能工程并不存在！");
			}
		}

	}

	public static boolean startActivity(Context mCon, String packageName) {
		Intent intent = mCon.getPackageManager().getLaunchIntentForPackage(
				packageName);

		return startActivity(mCon, intent);
	}

	public static boolean startActivity(Context mCon, String packageName,
			String className) {
		return startActivity(mCon, new Intent().setComponent(new ComponentName(
				packageName, className)));
	}

	public static boolean startActivity(Context mCon,
			Class<Activity> needOpenClass) {
		return startActivity(mCon, new Intent(mCon, needOpenClass));
	}

	/**
	 * Returns true only when resolveActivity found a match; in the fallback branch the launch is
	 * still tried, but the result stays false even if it succeeds.
	 */
	public static boolean startActivity(Context mCon, Intent intent) {
		boolean flag = false;
		
		if (intent == null) {
			Log.e(TAG, "intent is null ");
		} else {
			if (!(mCon instanceof Activity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			if ( mCon.getPackageManager().resolveActivity(intent, 0) != null) {
				mCon.startActivity(intent);
				flag = true;
			} else {
				// 未解析到匹配的 Activity 时仍尝试启动
				Log.i("devtrace", "goto 跳转到本地工程时不成功，可能工程并不存在！但是还需要试一下");
				// Only ActivityNotFoundException is caught here; any other exception from
				// startActivity reaches the caller.
				try {
					mCon.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "no activity for " + intent);
				}
			}
		}
		
		return flag;
	}

	public static boolean startActivityForResult(Activity mCon,
			String packageName, int requestCode) {
		Intent intent = mCon.getPackageManager().getLaunchIntentForPackage(
				packageName);

		return startActivityForResult(mCon, intent, requestCode);
	}

	public static boolean startActivityForResult(Activity mCon,
			String packageName, String className, int requestCode) {
		return startActivityForResult(mCon, new Intent()
				.setComponent(new ComponentName(packageName, className)),
				requestCode);
	}

	public static boolean startActivityForResult(Activity mCon,
			Class<Activity> needOpenClass, int requestCode) {
		return startActivityForResult(mCon, new Intent(mCon, needOpenClass),
				requestCode);
	}

	public static boolean startActivityForResult(Activity mCon, Intent intent,
			int requestCode) {
		boolean flag = false;

		if (intent == null) {
			Log.e(TAG, "intent is null ");
			return flag;
		}

		// Unlike the other two Intent overloads, this one sets NEW_TASK on every call, even though
		// the caller is always an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (mCon.getPackageManager().resolveActivity(intent, 0) != null) {
			mCon.startActivityForResult(intent, requestCode);
			flag = true;
		} else {
			Log.i("devtrace", "goto 跳转到本地工程时不成功，可能工程并不存在！");
		}

		return flag;
	}

	/**
	 * Builds an explicit Intent without resolving or launching it.
	 */
	public static Intent createIntent(String packageName, String className) {
		return new Intent().setComponent(new ComponentName(packageName,
				className));
	}

	public static Intent getPlayerIntent(String videoAddr) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// setDataAndType sets both values together; calling setData and then setType would clear
		// the data, and the reverse order would clear the type.
		intent.setDataAndType(Uri.parse(videoAddr), "video/*");

		return intent;
	}
}
