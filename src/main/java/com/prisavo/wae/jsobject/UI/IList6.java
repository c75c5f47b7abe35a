/*
 * Binds "title", "logo" and "ts" from each data map to three views of a list6item row, in a padded
 * list that uses the same drawable as both selector and background.
 */
package com.prisavo.wae.jsobject.UI;

import android.widget.ListView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IList6 extends IList0 {

	protected void initAdapter() {
	   ListView list = (ListView)iview;	
	   list.setSelector(R.drawable.list5bgnormal);
	   list.setPadding(0, 50, 0, 50);
	   list.setBackgroundResource(R.drawable.list5bgnormal);	
		this.listAdapter = new SimpleAdapter2(this.view.activity, getData(),
		R.layout.list6item, new String[] { "title", "logo" , "ts"}, new int[] { R.id.itemtitle6, R.id.itemlogo6, R.id.itemts6 });
		((ListView)this.iview).setAdapter(this.listAdapter);
	}
}
