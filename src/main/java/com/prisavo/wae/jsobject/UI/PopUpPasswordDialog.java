/*
 * Shows a password-entry dialog and reports the result to the script side as a Result message: the
 * typed text on the positive button, an empty string on the neutral button, and an empty string
 * plus "back" when the back key is released.
 */
package com.prisavo.wae.jsobject.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class PopUpPasswordDialog extends WaeAbstractJsObject
{
	//会在Javascript是注册成事件回调函数,方便在js返回界面时回调
	private static final String ET_Result = "Result";//String.class Password Info

	/**
	 * Builds a new dialog on each call and returns at once; the outcome arrives later through
	 * MessageManager, keyed by this object's objectId.
	 */
	public void popup(final String title)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(view.activity);
		adb.setTitle(title);
		
        final EditText ed = new EditText(view.activity);
        adb.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the key-up of back is reported, so one press sends one message.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					MessageManager.sendMessage(view, objectId, ET_Result, "", "back");
				}
				// Returning false leaves the back key to the dialog's default handling.
				return false;
			}
		});
        ed.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = ed.getText().toString();
				dialog.dismiss();
				MessageManager.sendMessage(view, objectId, ET_Result, text);
			}
		});
		adb.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MessageManager.sendMessage(view, objectId, ET_Result, "");
			}
		});
		AlertDialog dlg = adb.create();
		// The input field is attached to the built dialog rather than to the builder.
		dlg.setView(ed);
		dlg.show();
	}
	
	public void popup()
	{
		popup("请输入");
	}

	@Override
	protected void init() {
	}
}
