/*
 * A version of IList whose rows show a number, a logo and a title. addData stages the rows, and
 * update builds a new adapter over getData() on the UI thread and attaches it to ilist.
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.SuppressLint;
import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IList3Col extends IList {
	public void addData(int num, String logo_url, String title) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("num", Integer.toString(num));
		item.put("title", title);
		item.put("logo", logo_url);
		// Copies into a new list before appending, so a list already given to an adapter is never
		// changed in place.
		List<Map<String, Object>> next = new ArrayList<Map<String, Object>>(items);
		next.add(item);
		items = next;
	}

	boolean hasSetBackground = false;

	@Override
	public void update() {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				listAdapter = new SimpleAdapter2(view.activity, getData(),
						R.layout.ilistitemkandy,
						new String[] { "num", "logo", "title" },
						new int[] { R.id.itemnum, R.id.itemlogo,
								R.id.itemtitle });
				ilist.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
				if (!hasSetBackground) {
					hasSetBackground = true;
				}
				iTitle.setTextSize(35);
				Log.d("IView", "IList update over");
			}
		});

	}
}
