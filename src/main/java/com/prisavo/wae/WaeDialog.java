package com.prisavo.wae;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that show alert, confirm and prompt dialogs. A msg starting with "{" is read as
 * JSON with "msg" and optional "title", "ok", "cancel" (plus "type" and "imeOptions" for prompt);
 * any other msg is shown as plain text.
 */
public class WaeDialog {
	
	/**
	 * Read by confirm only: true puts initial focus on the cancel (negative) button, false on OK.
	 */
	static public boolean defaultNegative = true;
	
	public abstract static class OnCloseListener {
		/**
		 * @param context 
		 * @param param <br>
		 * on alert dialog : "ok" or "cancel"; <br>
		 * on confirm dialog : "ok", "cancel", or null when the dialog is cancelled;<br>
		 * on prompt dialog : user input String, or null when cancelled;<br>
		 */
		public abstract void onClose(final Context context,String param);
	}

	public static void message(Context context, String title,  String msg)
	{
		alert(context, title, msg, null);
	}
	
	/**
	 * Reports "ok" on the button and "cancel" on back or outside touch. With a null listener only
	 * the OK button is set and nothing is reported.
	 */
	public static void alert(final Context context, String otitle, String msg, final OnCloseListener onclose)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String okbtnText = null;
		String message = msg;
		String title = otitle;
		Log.d("WaeDialog","alert: " + msg);
		// A JSON parse failure is swallowed. If it fails at "msg", message keeps the raw JSON
		// text; if it fails later, fields read before the failure stay applied.
		if(msg.startsWith("{"))
		{
			try {
				JSONObject jsonObject = new JSONObject(msg);
				message = jsonObject.getString("msg");
				if(jsonObject.has("title"))
					title = jsonObject.getString("title");
				if(jsonObject.has("ok"))
					okbtnText = jsonObject.getString("ok");
				
			} catch (JSONException e) {
			}
		}
		// A missing or empty "ok" falls back to the platform's localized OK label.
		if((okbtnText == null) || okbtnText.length() == 0)
			okbtnText = context.getString(android.R.string.ok);
		
		builder.setMessage(message);
		if(onclose == null) 
		{
			builder.setPositiveButton(okbtnText, null);	
		} 
		else 
		{
			builder.setPositiveButton(okbtnText,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onclose.onClose(context, "ok");
				}});	
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					onclose.onClose(context, "cancel");
				}
			});
		}
		
		if (title != null) {
			builder.setTitle(title);
		}
		// Turns off back key and outside touch, so the cancel listener cannot fire.
		if (!WaeSettings.s().isDialogAllowCancel) 
		{
			builder.setCancelable(false);
		}

		AlertDialog dialog = builder.create();
		// Exceptions from show are only logged, e.g. when the context can no longer host a window;
		// the focus request below still runs.
		try{
			dialog.show();
		}catch(Exception exp)
		{
			Log.w("WaeDialog", "dialog meet: " + exp.getLocalizedMessage());
		}
		
		// Uses getButton, which only returns buttons once the dialog has been shown.
		requestFocusOfDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
	}
	
	public static void confirm(final Context context, String otitle, String msg, final OnCloseListener onclose)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String okbtntext = null;
		String cancelbtntext = null;
		String message = msg;
		String title = otitle;
		// Unlike alert, show is not guarded here, so a failure to show reaches the caller.
		if(msg.startsWith("{"))
		{
			Log.d("WAE", "wae dialog : " + msg);
			try {
				JSONObject jsonObject = new JSONObject(msg);
				message = jsonObject.getString("msg");
				if(jsonObject.has("title"))
					title = jsonObject.getString("title");
				if(jsonObject.has("ok"))
					okbtntext = jsonObject.getString("ok");
				if(jsonObject.has("cancel"))
					cancelbtntext = jsonObject.getString("cancel");
				Log.d("WAE", "wae dialog oktext " + okbtntext );
			} catch (JSONException e) {
				Log.d("WAE", "wae dialog exception: " +  e.getLocalizedMessage());
			}
		}
		builder.setMessage(message);
		if((okbtntext == null) || okbtntext.length() == 0)
			okbtntext = context.getString(android.R.string.ok);
		if((cancelbtntext == null) || cancelbtntext.length() == 0)
			cancelbtntext = context.getString(android.R.string.cancel);
		
		// Without a listener, cancel is a neutral button, so the BUTTON_NEGATIVE focus request
		// below finds nothing and focus is left unset.
		if(onclose == null) 
		{
			builder.setPositiveButton(okbtntext, null);
			builder.setNeutralButton(cancelbtntext, null);
		} 
		else 
		{
			builder.setPositiveButton(okbtntext,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onclose.onClose(context, "ok");
				}
			});
			builder.setNegativeButton(cancelbtntext, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onclose.onClose(context, "cancel");						
				}
			});
			// Back or outside touch reports null, unlike the cancel button, which reports
			// "cancel".
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					onclose.onClose(context, null);						
				}
			});
		}
		
		if (title != null) {
			builder.setTitle(title);
		}
		if (!WaeSettings.s().isDialogAllowCancel) 
		{
			builder.setCancelable(false);
		}

		AlertDialog dialog = builder.create();
		dialog.show();
		
		if(defaultNegative)
			requestFocusOfDialogButton(dialog, DialogInterface.BUTTON_NEGATIVE);
		else 
			requestFocusOfDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
	}
	
	public static void prompt(final Context context, String otitle, String msg, String defaultValue, final OnCloseListener onclose)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String okbtntext = null;
		String cancelbtntext = null;
		String message = msg;
		String title = otitle;
		String inputType = null;
		// Default IME action is Go. The JSON path also sets it from "imeOptions": if that key is
		// missing the JSONException leaves it at Go, but a non-numeric value throws
		// NumberFormatException, which is not caught here.
		int imeOptions = EditorInfo.IME_ACTION_GO;
		if(msg.startsWith("{"))
		{
			try {
				JSONObject jsonObject = new JSONObject(msg);
				message = jsonObject.getString("msg");
				if(jsonObject.has("title"))
					title = jsonObject.getString("title");
				if(jsonObject.has("ok"))
					okbtntext = jsonObject.getString("ok");
				if(jsonObject.has("cancel"))
					cancelbtntext = jsonObject.getString("cancel");
				if(jsonObject.has("type"))
					inputType = jsonObject.getString("type");
				imeOptions = Integer.parseInt(jsonObject.getString("imeOptions"));
			} catch (JSONException e) {
			}
		}
		if((okbtntext == null) || okbtntext.length() == 0)
			okbtntext = context.getString(android.R.string.ok);
		if((cancelbtntext == null) || cancelbtntext.length() == 0)
			cancelbtntext = context.getString(android.R.string.cancel);
		builder.setMessage(message);
		
		if (title != null) {
			builder.setTitle(title);
		}
		final EditText input = new EditText(context);
		RelativeLayout.LayoutParams input_layoLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		input_layoLayoutParams.setMargins(20, 3, 20, 4);
		input.setLayoutParams(input_layoLayoutParams);
		 
		input.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		input.setSingleLine();
		input.setText(defaultValue);
		
		if(inputType != null && inputType.equalsIgnoreCase("password"))
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// A negative imeOptions from JSON leaves the EditText's own default action.
		if(imeOptions >= 0)
			input.setImeOptions(imeOptions);
		
		builder.setView(input);
		
		// This listener is replaced by the one set below when onclose is non-null, so it only
		// applies when onclose is null, where its onclose call never runs.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
			public void onCancel(DialogInterface dialog) {//是在键盘back键触发 
				Log.d("waedialog", "prompt setOnCancelListener:" );
				try{//先把软键盘隐藏
					InputMethodManager inputMethodManager = (InputMethodManager)input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);//隐藏软键盘，0或InputMethodManager.HIDE_IMPLICIT_ONLY
				}catch(Exception e) {
					Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
				}
				if(dialog != null) {
					dialog.cancel();
					if (onclose != null)
						onclose.onClose(context,null);
			      }
			}
	    });
		
		if(onclose == null) 
		{
			builder.setPositiveButton(okbtntext, null);
			builder.setNeutralButton(cancelbtntext, null);
		} 
		else 
		{
			builder.setPositiveButton(okbtntext,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d("waedialog", "prompt setPositiveButton ");
					try{//先把软键盘隐藏
						InputMethodManager inputMethodManager = (InputMethodManager)input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);//隐藏软键盘，0或InputMethodManager.HIDE_IMPLICIT_ONLY
					}catch(Exception e) {
						Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
					}
					// Hides the keyboard before reporting the text, so it does not outlive the
					// dialog.
					onclose.onClose(context, input.getText().toString());
				}
			});
			
			builder.setNeutralButton(cancelbtntext, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d("waedialog", "prompt setNeutralButton ");
					try{//先把软键盘隐藏
						InputMethodManager inputMethodManager = (InputMethodManager)input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);//隐藏软键盘，0或InputMethodManager.HIDE_IMPLICIT_ONLY
					}catch(Exception e) {
						Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
					}
					onclose.onClose(context, null);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d("waedialog", "prompt setOnCancelListener ");
					try{//先把软键盘隐藏
						InputMethodManager inputMethodManager = (InputMethodManager)input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);//隐藏软键盘，0或InputMethodManager.HIDE_IMPLICIT_ONLY
					}catch(Exception e) {
						Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
					}
					onclose.onClose(context, null);						
				}
			});
		}

		final AlertDialog dialog = builder.create();
		
		// Pans the window and shows the keyboard when the dialog opens, so the field is usable on
		// devices without a touch keyboard.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		input.setOnKeyListener(new View.OnKeyListener() {  
            public boolean onKey(View view, int keycode, KeyEvent keyevent) {   
            		Log.d("waedialog", "prompt onkey keycode " + keycode );
            		// Enter or D-pad center, on key release, refocuses the field and reopens the
            		// keyboard. Returning false lets the key keep its normal handling.
            		if ((keycode == KeyEvent.KEYCODE_ENTER || keycode == KeyEvent.KEYCODE_DPAD_CENTER )
            				&& keyevent != null &&  keyevent.getAction() == KeyEvent.ACTION_UP)
            		{
            			Log.d("waedialog", "prompt onkey show input !!!");
            			InputMethodManager imm = (InputMethodManager)dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            			  	input.requestFocus();//抢占文本框焦点
            			  	imm.showSoftInput(input, 0);//显示软键盘 
            			return false;
            		}
            	return false;
          }  
      });  
		
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.d("waedialog", "prompt onEditorAction --- onkey actionId " + actionId );
				// IME_NULL comes from a hardware Enter; that case is left to the key listener
				// above.
				if(actionId != EditorInfo.IME_NULL) {
					try{//先把软键盘隐藏
						InputMethodManager inputMethodManager = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);//隐藏软键盘，0或InputMethodManager.HIDE_IMPLICIT_ONLY
					}catch(Exception e) {
						Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
					}
					// Go or Search submit only when enabled in WaeSettings. Other actions only hide
					// the keyboard.
					if(actionId == EditorInfo.IME_ACTION_GO) {
						if(WaeSettings.s().Dialog_Enable_Go) {
							dialog.dismiss();
							Log.d("waedialog", "input.setOnEditorActionListener onEditorAction onClose ");
							if (onclose != null)
								onclose.onClose(context, input.getText().toString());
						}
					} else if(actionId == EditorInfo.IME_ACTION_SEARCH) {
						if(WaeSettings.s().Dialog_Enable_Search) {
							dialog.dismiss();
							Log.d("waedialog", "input.setOnEditorActionListener onEditorAction onClose ");
							if (onclose != null)
								onclose.onClose(context, input.getText().toString());
						}
					}
				}   
				// Consumes every editor action, including disabled Go or Search, so the default
				// handling never runs.
				return true; 
			}   
	    });  
		
	    dialog.show();
	}
	
	/**
	 * Focuses the first listed button that exists and is visible. It is made focusable in touch
	 * mode so the focus holds on touch devices too.
	 */
	private static void requestFocusOfDialogButton(AlertDialog dialog, int...whichButton) {
		for (int i = 0; i < whichButton.length; i++) {
			Button btn = dialog.getButton(whichButton[i]);
			if(btn != null && btn.getVisibility() == View.VISIBLE) {
				btn.setFocusable(true);
				btn.setFocusableInTouchMode(true);
				btn.requestFocus();
				break;
			}
		}
	}
}
