/*
 * Shows each data map's "title" and "logo" in a padded list with no visible selector, and enlarges
 * the selected row's title instead. Both selection callbacks share default_size and
 * lastSelectedView, so at most one title is enlarged at a time.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IList5m extends IList0 {
	
	float default_size = -1;
	
	float ratio = 1.2f;
	
	TextView lastSelectedView = null;
	
	protected void initAdapter() {
		ListView list = (ListView)iview;
		// A transparent selector hides the default highlight, which leaves the enlarged title as
		// the only selection cue.
		PaintDrawable pd = new PaintDrawable(Color.TRANSPARENT);
		list.setSelector(pd);
		list.setPadding(0, 50, 0, 50);
	    
		this.listAdapter = new SimpleAdapter2(this.view.activity, getData(),
		R.layout.list5itemn, new String[] { "title", "logo" }, new int[] {R.id.item5title, R.id.item5logo });
		((ListView)this.iview).setAdapter(this.listAdapter);
	}
	
	public void onListItemSelected(View v, int pos) {
		  TextView view = (TextView)v.findViewById(R.id.item5title);
		  if(view != null) {
		      if(default_size < 0)
		    	  default_size = view.getTextSize();
		      if(lastSelectedView != null)
		    	  lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		      lastSelectedView = view;
		      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size*ratio);
		      
		  }
	}
	
	public void onListNothingSelected() {
		// Nothing was ever enlarged while default_size still holds -1, so there is nothing to
		// restore.
		if(default_size < 0)
			return;
		if(lastSelectedView != null)
			lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		lastSelectedView = null;
	}
}
