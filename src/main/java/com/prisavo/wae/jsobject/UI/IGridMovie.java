/*
 * Grid variant with five columns whose cells use the movie-list layout and bind only title, image,
 * lock and fav; a ts value stays in each item map but is not shown.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IGridMovie extends IGridBase {
	
	@Override
	protected void init() {
		super.init();
		numColumn = 5;
	}
    @Override
    public SimpleAdapter2 getAdapter() {
    	
		// No ts key in the from-array, so item_ts is not filled.
		SimpleAdapter2 adapter = new SimpleAdapter2(view.activity, getData(),R.layout.griditemmovielist, new String[] {"title","image","lock","fav" }, new int[] {R.id.item_title,R.id.item_image, R.id.item_lock, R.id.item_fav  }) {
			@Override
			public boolean isOnMeasure() {
				Log.d("IGRID","gridOnMeasure for getView : "+ gridOnMeasure);
				return gridOnMeasure;
			}
		};
		return adapter;
	}

	
}
