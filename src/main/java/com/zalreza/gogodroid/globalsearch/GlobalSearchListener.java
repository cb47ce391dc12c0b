/*
 * Callback contract for the search screen: it reports where the search started, signals when a
 * search is finished, and delivers each kind of selection, including topic, destination, current
 * location, region, categories, custom search and top-8 filter.
 */
package com.zalreza.gogodroid.globalsearch;

import java.util.List;

import org.json.JSONObject;

//==================================================================================================
public interface GlobalSearchListener
{
	String		getSearchFrom();
	void		onTopicSelected(JSONObject jsonResultItem);
	void		onDestinationSelected(String destination);
	void 		onSearchFinished();
	void		onCurrentLocationSelected();
	void		onRegionSelected(JSONObject jsonData);
	void		onCategoriesSelected(int iSearchType, List<String> lstSelectedCategories, String strPlaceType, JSONObject jsonData);
	void		onCustomSearch(String strSearchTerm, JSONObject jsonData);
	void		onTop8FilterSelected(JSONObject jsonData);
}
