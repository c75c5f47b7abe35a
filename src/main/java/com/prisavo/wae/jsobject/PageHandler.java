package com.prisavo.wae.jsobject;

import android.webkit.WebBackForwardList;

import com.prisavo.wae.WaeAbstractJsObject;

public class PageHandler extends WaeAbstractJsObject{

	@Override
	protected void init() {
		
	}
	public void setBackPage(String url)
	{
		view.setOneBackStepUrl(url);
	}
	public void removeBackPage()
	{
		view.setOneBackStepUrl(null);
	}
	public void loadUrlInHistory(String url)
	{
		// steps starts at -1 for the entry just before the current one. It decreases by one for
		// each older entry skipped.
		int steps = -1;
		WebBackForwardList hist = view.copyBackForwardList();
		if (url != null)
		{
			for (int i=hist.getCurrentIndex()-1;i>=0;i--)
			{

				// Prefix match; the nearest earlier entry wins. A null url, or no match, falls
				// through to a fresh load.
				if (hist.getItemAtIndex(i).getUrl().startsWith(url))
				{					
					view.goBackOrForward(steps);
					return;
				}
				steps--;				
			}
		}
		view.loadUrl(url);
	}
}
