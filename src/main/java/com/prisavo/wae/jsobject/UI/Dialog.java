/*
 * Exposes a native alert dialog to page script: setters configure one shared AlertDialog.Builder,
 * and each show variant puts a content view on it (none, a single-line EditText or a WebView)
 * before showInner builds and shows the dialog. Button presses, back, list picks and a closing
 * HTML page are reported to the page through MessageManager.sendMessage with this object's
 * objectId and an event name. Setters, setTimeout included, must run before a show call to take
 * effect. The builder is reused, so settings carry over to later dialogs from the same object.
 * showList alone uses a fresh builder and ignores them.
 */
package com.prisavo.wae.jsobject.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialog extends WaeAbstractJsObject {
	private AlertDialog.Builder builder = null;
	private EditText inputBox = null;
	private WebView htmlView = null;
	/**
	 * Set by the HTML page through waedialog.setReturnValue and sent with the close event; it
	 * keeps its value across dialogs until the page sets it again.
	 */
	String returnValue = null;

	/**
	 * Zero or less means the dialog stays until the user closes it.
	 */
	private int mDelayMillis = 0;
	private AlertDialog alertDialog = null;

	@Override
	protected void init() {
		builder = new AlertDialog.Builder(view.getContext());
	}

	public void setAllowBack(boolean allowBack) {
		builder.setCancelable(allowBack);
		if (allowBack) {
			// Cancelling the dialog reports Back to the page.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					MessageManager.sendMessage(view, objectId, "Back");
				}
			});
		}
	}

	public void setTitle(String t) {
		builder.setTitle(t);
	}

	public void setMessage(String m) {
		builder.setMessage(m);
	}

	public void setOKBtn(String s) {
		builder.setPositiveButton(s, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// inputBox is only set by showInput and is never reset, so after one input dialog
				// OK sends that box's text on later dialogs too; before any input dialog it sends
				// the string null.
				if (inputBox != null) {
					MessageManager.sendMessage(view, objectId, "OK", inputBox.getText().toString());
				} else {
					MessageManager.sendMessage(view, objectId, "OK", "null");
				}
			}
		});
	}

	public void setCancelBtn(String s) {
		builder.setNegativeButton(s, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MessageManager.sendMessage(view, objectId, "Cancle", "Cancle");
			}
		});
	}

	public void setNeutralBtn(String s) {
		builder.setNeutralButton(s, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MessageManager.sendMessage(view, objectId, "Neutral", "Neutral");
			}
		});
	}

	public void setTimeout(int delayMillis) {
		mDelayMillis = delayMillis;
	}

	private void removeDialogDelayed() {
		if (mDelayMillis > 0) {
			// 在定时器中关闭此弹窗
			view.activity.uiHandler.postDelayed(new Runnable() {
				public void run() {
					// alertDialog always holds the latest dialog, so if another was shown
					// meanwhile the timer dismisses that one.
					if ( alertDialog != null ) {
						alertDialog.dismiss();
					}
				}
			}, mDelayMillis);
		}
	}

	public void show() {
		// Clears any input box or WebView left on the shared builder by an earlier show.
		builder.setView(null);
		this.showInner();
	}

	public void showInner() {
		alertDialog = builder.show();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		// The timeout counts from when the dialog appears, e.g. setTimeout(3000) dismisses it
		// three seconds after showing.
		removeDialogDelayed();
	}

	public void showInput(String t) {
		inputBox = new EditText(view.getContext());
		inputBox.setSingleLine();
		inputBox.setText(t);
		builder.setView(inputBox);
		this.showInner();
	}

	public void showList(final String contents) {
		try {
			final JSONObject j = new JSONObject(contents);
			// For {"A":1,"B":2} the items are labelled A and B, and clicking B sends ItemClick
			// with 2; malformed JSON only prints a stack trace and shows nothing.
			final String[] keys = new String[j.length()];
			int index = 0;
			Iterator<String> iter = j.keys();
			while (iter.hasNext()) {
				keys[index++] = iter.next();
			}
			new AlertDialog.Builder(view.activity).setItems(keys, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						MessageManager.sendMessage(view, objectId, "ItemClick",j.get(keys[which]));
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("wae", "list dialog occur error, index is  " +which);
					}
				}
			}).create().show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void showHtmlUrl(String u, final String jscode) {
		this.initWebView(jscode);
		try {
			URI uri = new URI(view.getUrl());
			URI nuri = uri.resolve(u);
			htmlView.loadUrl(nuri.toString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			// The error text is loaded, but the method returns before showInner, so no dialog
			// appears.
			htmlView.loadData("Error URL: " + u, "text/plain", "utf-8");
			return;
		}
		this.showInner();
	}

	public void showHtmlData(String d, String jscode) {
		this.initWebView(jscode);
		// Using the host page URL as base lets relative links in d resolve as they would from that
		// page.
		htmlView.loadDataWithBaseURL(view.getUrl(), d, "text/html", "utf-8", "");
		this.showInner();
	}

	private void initWebView(final String jscode) {
		htmlView = new WebView(view.getContext());
		htmlView.getSettings().setJavaScriptEnabled(true);

		// The page reaches these methods as window.waedialog.
		htmlView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public String _getJsCode() {
				return jscode;
			}

			@JavascriptInterface
			public String _fixReturnJsCode() {
				return "";
			}

			@JavascriptInterface
			public void setReturnValue(String v) {
				returnValue = v;
			}

		}, "waedialog");

		htmlView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (jscode != null && jscode.length() > 0) {
					// Here view is the dialog's WebView parameter, not the host field; both
					// scripts are deferred by setTimeout, the second queued after the first, so
					// jscode runs before the return-fix code.
					view.loadUrl("javascript:setTimeout('eval(waedialog._getJsCode())',1);");
					view.loadUrl("javascript:setTimeout('eval(waedialog._fixReturnJsCode())',1);");
				}
			}
		});

		htmlView.setWebChromeClient(new WebChromeClient() {
			public void onCloseWindow(WebView window) {
				// A window.close() in the page ends up here; view is the host field, so close and
				// returnValue go to the page that opened the dialog.
				MessageManager.sendMessage(view, objectId, "close", returnValue);
			}
		});

		// Only attaches the WebView; the caller then runs showInner to build the dialog.
		builder.setView(htmlView);
	}
}
