/*
 * Gives a filter the full contact list and takes back the filtered subset.
 */
package com.zalreza.utilities.contacts;

import java.util.List;

public interface GogoContactAdapter {

	public List<GogoContact> getOriginalList();
	public void setFilteredList(List<GogoContact> filteredList);
}
