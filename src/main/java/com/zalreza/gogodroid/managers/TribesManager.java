/*
 * Loads every tribe from the API once per process and serves them from memory. The lazily created
 * single instance starts the request in its constructor. On a 200 response, every tribe goes into
 * the review list and the id map, and tribes not marked review-only also go into the user list,
 * after which the GogoManager base is told the data is loaded. Until that response arrives the
 * lists are null and lookups by id return null.
 */
package com.zalreza.gogodroid.managers;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.app.GogoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TribesManager extends GogoManager {

	public static final String LOCAL = "1000000000001";
	public static final String OUTDOOR = "1000000000002";
	public static final String BUDGET = "1000000000003";
	public static final String BUSINESS = "1000000000004";
	public static final String FAMILY = "1000000000005";
	public static final String FOODIE = "1000000000006";
	public static final String WELLNESS = "1000000000007";
	public static final String LGBT = "1000000000008";
	public static final String VEGETARIAN = "1000000000009";
	public static final String GREEN = "1000000000010";
	public static final String STUDENT = "1000000000011";
	public static final String BACKPACKER = "1000000000012";
	public static final String LUXURY = "1000000000013";
	public static final String HISTORY = "1000000000014";
	public static final String ADVENTURE = "1000000000015";
	public static final String NIGHTLIFE = "1000000000016";
	public static final String SPIRITUAL = "1000000000017";
	public static final String TRENDSTER = "1000000000019";
	public static final String DESIGN = "1000000000020";
	public static final String SOLO_FEMALE = "1000000000021";

	/**
	 * Null until the first successful load. Each success replaces all three collections with new
	 * ones.
	 */
	List<Tribe> mUserTribes = null;
	List<Tribe> mReviewTribes = null;
	HashMap<String, Tribe> mTribeMap = null;

	/**
	 * Call getInstance to get the single instance of this object
	 */
	TribesManager() {
		// Construction starts the network request, so the first getInstance call is what triggers
		// the load.
		loadData();
	}

	public static TribesManager getInstance() {
		// LazyHolder is initialized only on first access, and JVM class initialization runs once,
		// so only one instance is ever created.
		return LazyHolder.INSTANCE;
	}

	@Override
	protected void loadData() {
		ZalrezaAPI.getInstance().getAllTribes(GogoDroidApplication.getApp().getAQuery(), new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (status.getCode() == 200) {
					mUserTribes = new ArrayList<Tribe>();
					mReviewTribes = new ArrayList<Tribe>();
					mTribeMap = new HashMap<String, Tribe>();

					JSONArray jsonTribes = JsonUtils.getJSONArray(object, "result");
					if (jsonTribes != null) {
						int numTribes = jsonTribes.length();
						for (int i = 0; i < numTribes; i++) {
							// Array entries that are not JSON objects are skipped.
							Tribe tribe = null;
							JSONObject jsonTribe = JsonUtils.getJSONObject(jsonTribes, i);
							if (jsonTribe != null) {
								tribe = new Tribe(jsonTribe);
							}
							if (tribe != null) {
								mReviewTribes.add(tribe);
								// With a duplicate id, the map keeps the later tribe while both
								// entries stay in the lists.
								mTribeMap.put(tribe.getId(), tribe);
								if (!tribe.isReviewOnly()) {
									mUserTribes.add(tribe);
								}
							}
						}
					}

					dataLoaded();
				} else {
					// On failure, lists from any earlier successful load are kept as they were.
					errorLoading();
				}
			}
		});
	}

	/**
	 * @return the list of tribes a user can join; review-only tribes are left out
	 */
	public List<Tribe> getAllTribes() {
		return mUserTribes;
	}

	public List<Tribe> getReviewTribes() {
		return mReviewTribes;
	}

	public Tribe getTribeById(String id) {
		// Returns null both before the first load and for an unknown id.
		return mTribeMap == null ? null : mTribeMap.get(id);
	}

	public String getTribeShortName(String id) {
		Tribe tribe = getTribeById(id);
		return tribe == null ? null : tribe.getShortName();
	}

	private static class LazyHolder {
		static final TribesManager INSTANCE = new TribesManager();
	}
}
