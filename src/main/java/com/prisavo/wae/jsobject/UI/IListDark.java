/*
 * Swaps the inherited row layout for ilistdarkitem, binding "title", "logobg" and "logo" from each
 * map to its three views.
 */
package com.prisavo.wae.jsobject.UI;

import android.widget.ListView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IListDark extends IListUtv {

	protected void initAdapter() {
		this.listAdapter = new SimpleAdapter2(this.view.activity, getData(),
		R.layout.ilistdarkitem, new String[] { "title", "logobg", "logo" }, new int[] { R.id.itemtitle, R.id.itemlogobg , R.id.itemlogo });
		((ListView)this.iview).setAdapter(this.listAdapter);
	}
	
}
