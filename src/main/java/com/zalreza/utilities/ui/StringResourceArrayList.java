/*
 * An ArrayList of strings that, when filled from resource IDs, records which ID each added string
 * came from, by index.
 */
package com.zalreza.utilities.ui;

import android.content.res.Resources;
import android.util.SparseIntArray;

import java.util.ArrayList;

public class StringResourceArrayList extends ArrayList<String> {
	SparseIntArray mItemMap = new SparseIntArray();
	Resources mRes;
	
	public StringResourceArrayList(Resources res) {
		mRes = res;
	}
	
	public void add(int resId) {
		String str = mRes.getString(resId);
		add(str);
		// Indices filled through other add methods have no mapping, so getResourceId returns 0 for
		// them.
		mItemMap.put(size() - 1, resId);
	}
	
	public int getResourceId(int pos) {
		return mItemMap.get(pos); 
	}
}
