/*
 * Asks an external verification service to check the calling app. It starts a service with an
 * implicit action and passes the caller's package name as an extra. When no service answers, it
 * reacts according to VerifyType: ExitWithError shows a toast and kills the process three seconds
 * later on a background thread, while NoticeWithError only shows a toast. checkThread must pass
 * first, which limits callers to the thread with id 1.
 */
package com.prisavo.tools.component;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.prisavo.exception.CalledFromWrongThreadException;

public class LocalBossUtil {

	/**
	 * Only Activity and Service Contexts get a toast or an exit; any other Context type gets no
	 * reaction when verification cannot start. NoticeWithError falls through to default, which
	 * only breaks.
	 */
	public static void verifyApp(Context mContext, VerifyType verifyType)
			throws CalledFromWrongThreadException {

		checkThread();
		
		// 通过 action 启动认证服务
		Intent intent = new Intent();
		intent.setAction("com.prisavo.localboss.VERIFY");
		intent.putExtra("package", mContext.getPackageName());
		
		// startService returns null when no service matches the Intent; that null is the only
		// failure this method detects.
		ComponentName componentName = mContext.startService(intent);
		if (null == componentName) {
			if (mContext instanceof Activity) {
				switch (verifyType) {
				case ExitWithError:
					Toast.makeText(mContext, "缺少认证组件！", Toast.LENGTH_SHORT)
							.show();

					exitAppDelay(mContext, 3000);
					break;
				case NoticeWithError:
					Toast.makeText(mContext, "Application verify occur error !",
							Toast.LENGTH_SHORT).show();
				default:
					break;
				}
			} else if (mContext instanceof Service) {
				switch (verifyType) {
				case ExitWithError:
					Toast.makeText(mContext, "缺少认证组件！", Toast.LENGTH_SHORT)
							.show();

					exitAppDelay(mContext, 3000);
					break;
				case NoticeWithError:
					Toast.makeText(mContext, "Application verify occur error !",
							Toast.LENGTH_SHORT).show();
				default:
					break;
				}
			}
		}

	}

	/**
	 * Compares the current thread id with 1 and throws the checked exception on any other thread.
	 */
	public static void checkThread() throws CalledFromWrongThreadException {

		// 只允许在主线程（id 为 1）中调用
		if (1L != Thread.currentThread().getId()) {
			throw new CalledFromWrongThreadException(
					"Only the original thread that created a view hierarchy can touch its views.");
		}
	}

	/**
	 * Waits on a new thread so the caller is not blocked, then kills its own process. If the sleep
	 * is interrupted, it finishes the Activity or stops the Service instead.
	 */
	public static void exitAppDelay(final Context mContext, final long delay) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(delay);

					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (InterruptedException e) {
					e.printStackTrace();

					if (mContext instanceof Activity) {
						((Activity) mContext).finish();
					} else if (mContext instanceof Service) {
						((Service) mContext).stopSelf();
					}
				}
			}
		}).start();
	}

	public enum VerifyType {
		ExitWithError, NoticeWithError
	}
}
