/*
 * Wraps a WindowView animation for script code, forwarding focus, moves, keys, JSON data and
 * reloads to it. init builds the uiAnimation and its exit listener. change clears
 * WaeApplication.MARK and starts the exit. When the exit fires, a "CallExit" message goes to the
 * script, and two seconds later the handler hides and drops the WindowView and sets MARK again.
 * sendaddress copies name and address pairs into WaeApplication.localDrawableMap.
 */
package com.prisavo.wae.jsobject.WindowView;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.talmefen.tools.MyToast;
import com.prisavo.wae.Animation.WindowView;
import com.prisavo.wae.Animation.uiAnimation;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAnimation extends WaeAbstractJsObject {

	/**
	 * Built in init and set to null by remove and by the handler after exit; the forwarding
	 * methods need it to be non-null.
	 */
	WindowView mWindowView;
	uiAnimation uiAnima;

	@Override
	protected void init() {
		uiAnima = new uiAnimation();
		// Exit sequence: tell the script, then wait 2000 ms on a separate thread before posting
		// message 1 to the handler, so the wait does not block the caller.
		uiAnima.setOnExitLisener(new uiAnimation.OnExit() {

			@Override
			public void OnExit() {
				MessageManager.sendMessage(view, objectId, MSG1, "true");
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(1);
					}
				}).start();

			}
		});
		// Keeps an existing WindowView if init runs again.
		if (mWindowView == null) {
			Log.d("TAG", "new   mWindowView");
			mWindowView = new WindowView(view.activity, uiAnima);
		}
	}

	static final String MSG1 = "CallExit";

	public void Focuse(String focusId) {
		mWindowView.Focuse(focusId);
	}

	public void sendJson(final String json) {
		// Each call parses on its own new thread, so two quick calls may reach getJSON in either
		// order.
		new Thread(new Runnable() {

			@Override
			public void run() {
				mWindowView.getJSON(json);
			}
		}).start();

	}

	public void change() {
		// Cleared here and set back by the handler once the exit delay ends.
		WaeApplication.MARK = false;
		mWindowView.exit();

	}

	public void move(String id) {

		mWindowView.move(id);
	}

	public void hide() {
		mWindowView.hide();
	}

	public void remove() {
		hide();
		mWindowView = null;

	}

	public void sendkey(String fang, String key, String qie) {
		mWindowView.getOutKey(fang, key, qie);

	}

	/**
	 * Created with the object, so it uses the looper of the constructing thread; only what == 1,
	 * posted by the exit timer, is handled.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				// remove may already have cleared the view during the delay.
				if (mWindowView != null) {
					hide();
				}
				WaeApplication.MARK = true;
				mWindowView = null;
			}
		};
	};

	public void reload() {
		mWindowView.ReLoad();

	}

	public void sendaddress(String json) {
		JSONObject mJsonObject;
		try {
			mJsonObject = new JSONObject(json);
			JSONArray mJsonArray = mJsonObject.getJSONArray("LocalAddress");
			// Each entry needs string name and address fields; entries stored before a malformed
			// one stay in the map, and the error shows a toast.
			for (int i = 0; i < mJsonArray.length(); i++) {
				String key = mJsonArray.getJSONObject(i).getString("name");
				String address = mJsonArray.getJSONObject(i).getString("address");
				Log.d("TAG", "key" + mJsonArray.getJSONObject(i).getString("name"));
				Log.d("TAG", "address" + mJsonArray.getJSONObject(i).getString("address"));
				WaeApplication.localDrawableMap.put(mJsonArray.getJSONObject(i).getString("name"), mJsonArray
						.getJSONObject(i).getString("address"));
			}

		} catch (JSONException e) {
			MyToast.makeText(view.activity, "数据格式错误", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

	}

}
