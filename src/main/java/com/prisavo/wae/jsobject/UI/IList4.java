/*
 * Keeps all of IList0's list behavior and only changes the row layout to list4item, binding title
 * and logo to its item4 views.
 */
package com.prisavo.wae.jsobject.UI;

import android.widget.ListView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IList4 extends IList0 {

	@Override
	protected void initAdapter() {
		listAdapter = new SimpleAdapter2(view.activity, getData(),
				R.layout.list4item, new String[] { "title", "logo" }, new int[] { R.id.item4title, R.id.item4logo });
		((ListView) iview).setAdapter(listAdapter);
	}
}
