/*
 * Exposes window control to script code for the view this object is bound to. show, focus, hide
 * and move change that view on the activity's UI thread, and hold records the view in the
 * activity. open resolves a page URL against the current one, turns the ORIENTATION and THEME
 * codes of a JSON string into intent extras, and starts WindowActivity through the activity's
 * result helper. When that activity returns, its CONTENT extra comes back to the script as a
 * "Close" message. close is the other end of that exchange, run inside the opened window.
 */
package com.prisavo.wae.jsobject.WAE;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.app.WindowActivity;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class Window extends WaeAbstractJsObject {
	/**
	 * Orientation codes the script passes as ORIENTATION; open_inner maps each one to the matching
	 * ActivityInfo constant, and code 0 is matched there through Normal, which has the same value.
	 */
	private final int SCREEN_ORIENTATION_UNSPECIFIED = 0;
	private final int SCREEN_ORIENTATION_LANDSCAPE = 1;
	private final int SCREEN_ORIENTATION_PORTRAIT = 2;
	private final int SCREEN_ORIENTATION_USER = 3;
	private final int SCREEN_ORIENTATION_BEHIND = 4;
	private final int SCREEN_ORIENTATION_SENSOR = 5;
	private final int SCREEN_ORIENTATION_NOSENSOR = 6;

	/**
	 * Theme codes the script passes as THEME; code 0 has no case in open_inner, so it adds no
	 * THEME extra.
	 */
	private final int Normal = 0;
	private final int Theme_Black_NoTitleBar = 1;
	private final int Theme_Black_NoTitleBar_Fullscreen = 2;
	private final int Theme_Light_NoTitleBar = 3;
	private final int Theme_Light_NoTitleBar_Fullscreen = 4;

	@Override
	protected void init() {
	}

	public void show() {
		Log.d("window", "window show");
		// View changes are posted to the activity's UI thread rather than done on the calling
		// thread.
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.VISIBLE);
			}
		});
	}

	public void focus() {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.requestFocus();
				view.bringToFront();
				// The activity keeps this view as its top view; hold stores it separately as
				// HoldKeyView.
				view.activity.topView = view;
			}
		});
	}

	public void hold() {
		view.activity.HoldKeyView = view;
	}

	public void hide() {
		Log.d("window", "window hide");
		// Unlike show, this runs 100 ms later, so a show issued within that window is undone and
		// the view ends invisible.
		view.activity.uiHandler.postDelayed(new Runnable() {
			public void run() {
				view.setVisibility(View.INVISIBLE);
			}
		}, 100);
	}

	public void active() {
	}

	public void move(final int x, final int y, final int w, final int h) {

		Log.d("window", "window move " + x + "x" + y + "+" + w + "+ " + h);
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The layout params take width and height before position, so move(10, 20, 300,
				// 200) gives a 300x200 view at (10, 20).
				view.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
				view.invalidate();
			}
		});
	}

	public void open(String playerUrl) {
		// Default options: orientation 1 is landscape and theme 2 is black, no title, fullscreen;
		// org.json accepts the single quotes.
		open(playerUrl, " {'ORIENTATION':1,'THEME':2 }");
	}

	/**
	 * Any extra arguments are ignored.
	 */
	public void open(String playerUrl, String typeJsonString, String... str) {
		open(playerUrl, typeJsonString);
	}

	public void open(final String playerUrl, final String typeJsonString) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				open_inner(playerUrl, typeJsonString);
			}
		});
	}

	public void open_inner(String playerUrl, String typeJsonString) {
		Log.d("WAE.Window", "Wae Window Open");

		WaeActivity context = view.activity;
		final Intent intent = new Intent();
		intent.setClass(context, WindowActivity.class);
		try {
			URI uri = new URI(view.getUrl());
			intent.setData(Uri.parse(uri.resolve(playerUrl).toString()));
		} catch (URISyntaxException e) {
			intent.setData(Uri.parse(playerUrl));
		} catch (IllegalArgumentException e) {
			intent.setData(Uri.parse(playerUrl));
		}
		JSONObject typeJsonObj = null;
		try {

			// On bad JSON typeJsonObj stays null, so no ORIENTATION extra is added and THEME falls
			// back to the default below.
			typeJsonObj = new JSONObject(typeJsonString);
		} catch (JSONException e) {
			Log.e("wae", "typeJsonString format error in Window.open ,please check it ");
		}
		if (typeJsonObj != null) {
			try {
				// A missing or non-numeric ORIENTATION throws and is only logged; an unknown code
				// such as 7 matches no case; either way no extra is added.
				switch (typeJsonObj.getInt("ORIENTATION")) {
				case Normal:
					intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					break;
				case SCREEN_ORIENTATION_LANDSCAPE:
					intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case SCREEN_ORIENTATION_PORTRAIT:
					intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case SCREEN_ORIENTATION_USER:
					intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_USER);
					break;
				case SCREEN_ORIENTATION_BEHIND:
					intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_BEHIND);
					break;
				case SCREEN_ORIENTATION_SENSOR:
					intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					break;
				case SCREEN_ORIENTATION_NOSENSOR:
					intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					break;
				}
			} catch (JSONException e) {
				Log.w("wae", "orientation setting error in Window.open()");

			}
		}

		// put the theme into the intent, fullscreen black by default
		if (typeJsonObj == null) {
			intent.putExtra("THEME", android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		} else {
			try {
				// Only unparseable JSON gets the default theme; a missing key, code 0 or an
				// unknown code leaves THEME out.
				switch (typeJsonObj.getInt("THEME")) {
				case Theme_Black_NoTitleBar:
					intent.putExtra("THEME", android.R.style.Theme_Black_NoTitleBar);
					break;
				case Theme_Black_NoTitleBar_Fullscreen:
					intent.putExtra("THEME", android.R.style.Theme_Black_NoTitleBar_Fullscreen);
					break;
				case Theme_Light_NoTitleBar:
					intent.putExtra("THEME", android.R.style.Theme_Light_NoTitleBar);
					break;
				case Theme_Light_NoTitleBar_Fullscreen:
					intent.putExtra("THEME", android.R.style.Theme_Light_NoTitleBar_Fullscreen);
					break;
				}
			} catch (JSONException e) {
				Log.w("wae", "Theme setting error in Window.open()");
			}
		}

		Log.d("wae", "Cur Activity ID" + view.activity);
		intent.putExtra("WAESETTINGS", WaeSettings.s());
		// Runs when the opened activity returns; resultCode is ignored, and the script gets
		// CONTENT, or an empty string when no data came back, as a "Close" message.
		context.getActivityResult().start(intent, new WaeActivity.ActivityResult.ActivityResultListener() {

			@Override
			public void run(int resultCode, Intent data) {
				Log.d("wae", "Start Activity For result ,get Result ");
				if (data != null) {
					Log.d("wae", "Content --> " + data.getStringExtra("CONTENT"));

					MessageManager.sendMessage(view, objectId, "Close", data.getStringExtra("CONTENT"));
				} else {
					MessageManager.sendMessage(view, objectId, "Close", "");
				}
			}
		});
	}

	public void close(String info) {
		Log.d("wae", "Window Close " + info);
		Log.d("wae", "Cur Activity ID" + view.activity);
		// The text goes into this activity's own intent, which becomes the result before backing
		// out, so the opener's listener in open_inner reads it as CONTENT.
		Intent intent = view.activity.getIntent();
		intent.putExtra("CONTENT", info);
		view.activity.setResult(Activity.RESULT_OK, intent);
		view.activity.onBackPressed();

	}
}
