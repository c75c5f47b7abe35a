/*
 * Shows each data map's "title" and "logo" in a padded list with a background, and enlarges the
 * title of the selected row. Both selection callbacks share default_size and lastSelectedView, so
 * each new selection shrinks the previous title back before growing the new one.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IList5 extends IList0 {
	
	float default_size = -1;
	
	float ratio = 1.2f;
	
	TextView lastSelectedView = null;
	
	protected void initAdapter() {
		ListView list = (ListView)iview;
		list.setPadding(0, 50, 0, 50);
	    list.setBackgroundResource(R.drawable.list5bgnormal);
	    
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
		      // With a 20px base and ratio 1.2, the selected title becomes 24px. Scaling from
		      // default_size rather than the current size keeps sizes from compounding.
		      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size*ratio);
		      
		  }
	}
	
	public void onListNothingSelected() {
		if(default_size < 0)
			return;
		if(lastSelectedView != null)
			lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		lastSelectedView = null;
	}
}
