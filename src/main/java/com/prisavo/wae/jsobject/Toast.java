package com.prisavo.wae.jsobject;

import com.talmefen.tools.MyToast;
import com.prisavo.wae.WaePersistentJsObject;

public class Toast extends WaePersistentJsObject{
	
	@Override
	protected void init() {
		
	}
	public void setEnable(boolean f)
	{
		// MyToast.init() runs on every call, before the flag is set.
		MyToast.init();
		MyToast.isShowToast = f;
	}
	public String showMessage(String message)
	{
		MyToast.makeText(view.activity, message, android.widget.Toast.LENGTH_LONG).show();
		// Returns the message unchanged to the script.
		return message;
	}
	public void showMessageWithShortDuration(String message)
	{
		MyToast.makeText(view.activity, message, android.widget.Toast.LENGTH_SHORT).show();
	}
	public void showMessageWithLongDuration(String message)
	{
		// Uses the platform Toast directly, unlike the two methods above, which go through
		// MyToast.
		android.widget.Toast.makeText(view.activity, message, android.widget.Toast.LENGTH_LONG).show();
	}
}
