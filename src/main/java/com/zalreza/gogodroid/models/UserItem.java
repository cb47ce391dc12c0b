/*
 * Holds one user's profile data: identity, picture links, social account details, activity counts,
 * hometown and tribe memberships. Apart from the Facebook token and connection flag, the hometown
 * info and the tribes, fields have no setters here and are only read through getters. Tribe data
 * flows in through setTribes, which keeps only the tribes the user belongs to. getUserTribes
 * derives a cached list of their short names from that list, and setTribes clears the cache so it
 * is rebuilt on the next call.
 */
package com.zalreza.gogodroid.models;

import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserItem {
	private String id;
	private String displayName;
	private String fullName;
	private String pictureLarge;
	private String pictureMedium;
	private String pictureThumb;
	/**
	 * Starts as an empty string, unlike the other String fields, which start as null.
	 */
	private String region = "";
	private String twitterUsername;
	private String fbUid;
	private String fbOauthToken;
	private boolean isFacebookConnected;
	private String fbFirstName;
	private String fbLastName;
	private String tagLine;
	private long relevanceScore;
	private boolean currentUserFollow;
	/**
	 * Counts start at zero, so a user with no data reports 0, never a missing value.
	 */
	private int followers_count = 0;
	private int followingCount = 0;
	private int postcardsCount = 0;
	private int countriesCount = 0;
	private int citiesCount = 0;
	private int reviewsCount = 0;
	private List<TribeItem> tribes = new ArrayList<TribeItem>();
	private int tripsCount = 0;
	private String hometownId;
	private String hometownName;
	private double hometownLat;
	private double hometownLng;
	private List<String> mobilePrefs;
	private boolean isPro;
	private boolean isAdmin;
	/**
	 * Lazy cache of tribe short names built by getUserTribes; null means "not built yet", not "no
	 * tribes".
	 */
	private List<String> mUserTribeList = null;

	public UserItem() {

	}

	public String getFbUid() {
		return fbUid;
	}

	public String getFbOauthToken() {
		return fbOauthToken;
	}

	public void setFbOauthToken(String fbOauthToken) {
		this.fbOauthToken = fbOauthToken;
	}

	public boolean isFacebookConnected() {
		return isFacebookConnected;
	}

	public void setIsFacebookConnected(boolean isFacebookConnected) {
		this.isFacebookConnected = isFacebookConnected;
	}

	public boolean isPro() {
		return isPro;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getFirstName() {
		// Derived from fullName through StringUtils, not from fbFirstName, so the two can differ.
		return StringUtils.getFirstName(this.fullName);
	}

	public String getPictureThumb() {
		return pictureThumb;
	}

	public String getPictureMedium() {
		return pictureMedium;
	}

	public String getPictureLarge() {
		return pictureLarge;
	}

	public String getTwitterUsername() {
		return twitterUsername;
	}

	public String getFbFirstName() {
		return fbFirstName;
	}

	public String getFbLastName() {
		return fbLastName;
	}

	public String getTagLine() {
		return tagLine;
	}

	public long getRelevanceScore() {
		return relevanceScore;
	}

	public boolean isCurrentUserFollow() {
		return currentUserFollow;
	}

	public int getFollowers_count() {
		return followers_count;
	}

	public int getFollowingCount() {
		return followingCount;
	}

	public int getPostcardsCount() {
		return postcardsCount;
	}

	public int getCountriesCount() {
		return countriesCount;
	}

	public int getCitiesCount() {
		return citiesCount;
	}

	public int getReviewsCount() {
		return reviewsCount;
	}

	public int getTripsCount() {
		return tripsCount;
	}

	public String getHometownId() {
		return hometownId;
	}

	public String getHometownName() {
		return hometownName;
	}

	public double getHometownLat() {
		return hometownLat;
	}

	public double getHometownLng() {
		return hometownLng;
	}

	/**
	 * All four hometown values are replaced together, so a caller cannot update only the
	 * coordinates.
	 */
	public void setHometownInfo(String id, String name, double lat, double lng) {
		this.hometownId = id;
		this.hometownName = name;
		this.hometownLat = lat;
		this.hometownLng = lng;
	}

	public List<String> getMobilePrefs() {
		return mobilePrefs;
	}

	/**
	 * Returns the live list; adding to it directly does not reset mUserTribeList, so getUserTribes
	 * may then return stale names.
	 */
	public List<TribeItem> getTribes() {
		return tribes;
	}

	/**
	 * Rebuilds the list from scratch, keeping only tribes where isMember() is true; for example
	 * three tribes with membership true, false, true leave two TribeItems.
	 */
	public void setTribes(List<Tribe> tribeList) {
		this.tribes = new ArrayList<TribeItem>();
		for (Tribe tribe : tribeList) {
			if (tribe.isMember()) {
				this.tribes.add(new TribeItem(tribe));
			}
		}

		// Drops the cached short names so they match the new tribe list.
		mUserTribeList = null;

	}

	public String getRegion() {
		return region;
	}

	/**
	 * On first call after a reset, walks getTribes() in order and collects each short name; later
	 * calls return the same list object until setTribes runs again.
	 */
	public List<String> getUserTribes() {
		if (mUserTribeList == null) {
			mUserTribeList = new ArrayList<String>();
			List<TribeItem> tribes = getTribes();
			if (tribes != null) {
				for (TribeItem item : tribes) {
					mUserTribeList.add(item.getShortName());
				}
			}

		}
		return mUserTribeList;

	}
}
