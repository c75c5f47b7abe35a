/*
 * Binds "title", "logobg" and "logo" from each map to an ilistitem2 row and sets that adapter on
 * the inherited ilist.
 */
package com.prisavo.wae.jsobject.UI;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IListTitle1 extends IList {

	protected void initAdapter() {
		this.listAdapter = new SimpleAdapter2(this.view.activity, getData(),
		R.layout.ilistitem2, new String[] { "title", "logobg", "logo" }, new int[] { R.id.itemtitle2, R.id.itemflag, R.id.itemlogo2 });
		this.ilist.setAdapter(this.listAdapter);
	}
	
}
