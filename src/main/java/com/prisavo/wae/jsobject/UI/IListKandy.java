/*
 * Adds rows that carry a number, a logo and a title, and rebuilds the adapter on the UI thread at
 * each update. The background, fading-edge and title-size setup runs only on the first update,
 * guarded by hasSetBackground.
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IListKandy extends IList {

	public void addData(int num, String logo_url, String title) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("num", Integer.toString(num));
		item.put("title", title);
		item.put("logo", logo_url);
		// Appends to a copy and then swaps the reference, so the earlier items list is never
		// modified.
		List<Map<String, Object>> next = new ArrayList<Map<String, Object>>(items);
		next.add(item);
		items = next;
	}
	
    boolean hasSetBackground = false;
    
	@Override
	public void update() {
		this.view.activity.runOnUiThread(new Runnable() {			
			@SuppressLint("NewApi") @Override
			public void run() {
				listAdapter = new SimpleAdapter2(view.activity, getData(),
				R.layout.ilistitemkandy, new String[] { "num","logo", "title" }, new int[] { R.id.itemnum,R.id.itemlogo,R.id.itemtitle });
				ilist.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
				if(hasSetBackground == false) {
					hasSetBackground = true;
					@SuppressWarnings("deprecation")
					Drawable draw1 = view.activity.getResources().getDrawable(R.drawable.ilistbgkandy);
					iview.setBackground(draw1);
				    ilist.setVerticalFadingEdgeEnabled(false);
				    // The one-argument setTextSize takes scaled pixels, so this sets 25sp.
				    iTitle.setTextSize(25);
				}
				Log.d("IView","IList update over");
			}
		});
		
	}
	
}
