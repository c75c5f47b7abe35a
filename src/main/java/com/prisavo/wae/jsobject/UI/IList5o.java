/*
 * Binds each data map's "title" and "logo" to a list5item row and draws one-pixel dividers between
 * rows.
 */
package com.prisavo.wae.jsobject.UI;

import android.widget.ListView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IList5o extends IList0 {

	protected void initAdapter() {
		ListView list = (ListView)iview;
		list.setDividerHeight(1);
		this.listAdapter = new SimpleAdapter2(this.view.activity, getData(),
		R.layout.list5item, new String[] { "title", "logo" }, new int[] { R.id.item5title, R.id.item5logo });
		((ListView)this.iview).setAdapter(this.listAdapter);
	}
	
}
