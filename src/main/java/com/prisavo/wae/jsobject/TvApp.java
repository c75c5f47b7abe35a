/*
 * Builds one explicit intent for TvAppActivity in init and lets scripts add data, type and extras
 * before starting it. Every start call reuses this same intent object, so extras and flags set
 * earlier stay on it for later launches.
 */
package com.prisavo.wae.jsobject;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.tvapp.TvAppActivity;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class TvApp extends WaeAbstractJsObject {

	
	
	protected Intent it=null;
	
	@Override
	protected void init() {
		it=new Intent();
		it.setComponent(new ComponentName(view.activity.getPackageName(), TvAppActivity.class.getName()));
		
		it.setAction("com.talmefen.cloud.wae.OPEN");
	}
	
	public void setDataAndType(String url, String mime) {
		it.setDataAndType(Uri.parse(url), mime);
	}

	public void putExtra(String key, String value) {
		it.putExtra(key, value);
	}

	public void startViewport(final String url, final int viewwidth) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					String curl = view.getUrl().replaceAll("\\?.*$", "");
					URL urlobj = new URL(curl);
					URI uri = urlobj.toURI();
					String nurl = uri.resolve(url.replace(" ", "+")).toString();
					it.putExtra("url", nurl);
					it.putExtra("viewport", viewwidth);
				} catch (URISyntaxException e1) {
					// If the page URL or url cannot be parsed or resolved, url is passed on
					// unchanged.
					Log.d("Tvapp", "set url curl URISyntaxException "+e1.getLocalizedMessage());
					e1.printStackTrace();
					it.putExtra("url", url);
				} catch (MalformedURLException e) {
					it.putExtra("url", url);
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					it.putExtra("url", url);
					e.printStackTrace();
				}
				Log.d("Tvapp", "start app  " + it);
				view.activity.startActivity(it);
			}
		});
	}

	public void start(final String url) {
		// Always sends a viewport width of 1920.
		startViewport(url, 1920);
	}

	public void open(final String url) {
		start(url);
	}

	public void start_app(final String url) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				it.putExtra("url", url);
				// The flag stays on the shared intent, so later startViewport launches carry it
				// too.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.activity.startActivity(it);
			}
		});
	}
	
	

}
