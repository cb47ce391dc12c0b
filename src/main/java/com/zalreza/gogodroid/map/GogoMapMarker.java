/*
 * Builds Google Maps marker options for places and picks or draws their pin bitmaps. Place
 * metadata (id, type, category, list flag, optional marker text) is packed as JSON into the
 * marker's snippet string, and later calls parse that string back to choose a pin. A non-blank
 * category id takes priority through CategoryData's pin resources. Otherwise the place type picks
 * a restaurant, attraction or hotel pin, with a star pin for any other type. Hotels with marker
 * text get the text drawn onto the hotel pin background, shortened with an ellipsis until it fits.
 */
package com.zalreza.gogodroid.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.categories.CategoryData;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

public class GogoMapMarker
{
	/**
	 * Key names in the snippet JSON; the getters below read the same keys back, so the two must
	 * stay in step.
	 */
	private static final String PLACE_ID = "placeId";
	private static final String PLACE_TYPE = "placeType";
	private static final String CATEGORY_ID = "categoryId";
	private static final String IS_LIST = "isList";
	private static final String MARKER_TEXT = "markerText";

	public static String getSnippet(String placeId, String placeType, String categoryId, boolean isList)
	{
		return getSnippet(placeId, placeType, categoryId, isList, null);
	}


	/**
	 * The snippet is the only data a marker keeps for getPlaceId, isListPin, getMapPin and
	 * getSelectedPinForType, so every field needed to choose a pin must be written here.
	 */
	public static String getSnippet(String placeId, String placeType, String categoryId, boolean isList, String markerText)
	{
		JSONObject snippet = new JSONObject();
		JsonUtils.putJSONString(snippet, PLACE_ID, placeId);
		JsonUtils.putJSONString(snippet, PLACE_TYPE, placeType);
		JsonUtils.putJSONString(snippet, CATEGORY_ID, categoryId);
		JsonUtils.putJSONBool(snippet, IS_LIST, isList);
		JsonUtils.putJSONString(snippet, MARKER_TEXT, markerText);

		return snippet.toString();
	}

	public static MarkerOptions getMarkerOption(LatLng position, String title, String placeId, String placeType,String categoryId, boolean isList, String markerText)
	{
		String snippet = getSnippet(placeId, placeType, categoryId, isList, markerText);

		return getMarkerOption(position,title,snippet);
	}

	public static MarkerOptions getMarkerOption(LatLng position, String title, String snippet)
	{
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(position);
		markerOption.title(title);
		markerOption.snippet(snippet);
		// Anchor (0, 1) puts the icon's bottom-left corner on the map position.
		markerOption.anchor(0f,1f);
		// The icon comes from the snippet, so the snippet passed in must hold a placeType.
		Bitmap bitmap = getPinBitmap(snippet);
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
		markerOption.icon(icon);

		return markerOption;
	}

	private static String getPlaceType(JSONObject obj)
	{
		return JsonUtils.getJSONString(obj, PLACE_TYPE);
	}
	private static String getCategoryId(JSONObject obj)
	{
		return JsonUtils.getJSONString(obj, CATEGORY_ID);
	}
	private static boolean isList(JSONObject obj)
	{
		return JsonUtils.getJSONBool(obj, IS_LIST);
	}
	private static String getMarkerText(JSONObject obj)
	{
		return JsonUtils.getJSONString(obj, MARKER_TEXT);
	}

	public static String getPlaceId(String snippet)
	{
		return JsonUtils.getJSONString(JsonUtils.createJSONObject(snippet), GogoMapMarker.PLACE_ID);
	}

	public static boolean isListPin(String snippet)
	{
		JSONObject obj = JsonUtils.createJSONObject(snippet);
		return isList(obj);
	}


	public static int getMapPin(String snippet)
	{
		JSONObject obj = JsonUtils.createJSONObject(snippet);
		String placeType = getPlaceType(obj);
		String categoryId = getCategoryId(obj);
		return getNormalPin(placeType, categoryId);
	}

	/**
	 * A category pin wins when CategoryData returns a non-zero id, and zero means it has none. For
	 * example, blank category and type "Hotel" gives map_pin_hotel_noprice, and type "Museum"
	 * keeps the default star.
	 */
	private static int getNormalPin(String placeType, String categoryId)
	{
		int pinResource = 0;
		if(!StringUtils.isNullOrBlank(categoryId))
		{
			pinResource = CategoryData.getPinResourceId(categoryId);
			if(pinResource != 0) return pinResource;
		}

		pinResource = R.drawable.map_pin_default_star;
		switch(placeType)
		{
			case "Restaurant":
				pinResource = R.drawable.map_pin_eat_default;
				break;
			case "Attraction":
				pinResource = R.drawable.map_pin_play_default;
				break;
			case "Hotel":
				pinResource = R.drawable.map_pin_hotel_noprice;
				break;
		}
		return pinResource;

	}

	public static int getSelectedPinForType(String snippet)
	{
		JSONObject obj = JsonUtils.createJSONObject(snippet);
		String placeType = getPlaceType(obj);
		String categoryId = getCategoryId(obj);

		return getSelectedNormalPinForType(placeType, categoryId);
	}

	/**
	 * Same order as getNormalPin, using the active (selected) pin resources.
	 */
	private static int getSelectedNormalPinForType(String placeType, String categoryId)
	{
		int pinResource = 0;
		if(!StringUtils.isNullOrBlank(categoryId))
		{
			pinResource = CategoryData.getSelectedPinResourceId(categoryId);
			if(pinResource != 0) return pinResource;
		}

		pinResource = R.drawable.map_pin_default_star_active;
		switch(placeType)
		{
			case "Restaurant":
				pinResource = R.drawable.map_pin_eat_default_active;
				break;
			case "Attraction":
				pinResource = R.drawable.map_pin_play_default_active;
				break;
			case "Hotel":
				pinResource = R.drawable.map_pin_hotel_active_noprice;
				break;
		}
		return pinResource;
	}

	/**
	 * Star pins depend on the place type alone; the category is not consulted.
	 */
	public static int getStarMapPin(String placeType)
	{
		int pinResource = R.drawable.map_pin_default_star;
		switch(placeType)
		{
			case "Restaurant":
				pinResource = R.drawable.map_pin_eat_star;
				break;
			case "Attraction":
				pinResource = R.drawable.map_pin_play_star;
				break;
			case "Hotel":
				pinResource = R.drawable.map_pin_hotel_star;
				break;
		}
		return pinResource;
	}


	public static int getStarActiveMapPin(String placeType)
	{
		int pinResource = R.drawable.map_pin_default_star_active;
		switch(placeType)
		{
			case "Restaurant":
				pinResource = R.drawable.map_pin_eat_active_star;
				break;
			case "Attraction":
				pinResource = R.drawable.map_pin_play_active_star;
				break;
			case "Hotel":
				pinResource = R.drawable.map_pin_hotel_active_star;
				break;
		}
		return pinResource;
	}

	public static Bitmap getPinBitmap(String snippet)
	{
		GogoDroidApplication app = GogoDroidApplication.getApp();
		JSONObject obj = JsonUtils.createJSONObject(snippet);
		String strPlaceType = getPlaceType(obj);
		String strMarkerText = getMarkerText(obj);

		Bitmap bitmap;
		// Only hotels with non-blank marker text get a drawn bitmap; all other places use a stock
		// drawable resource.
		if (strPlaceType.equals("Hotel") && !StringUtils.isNullOrBlank(strMarkerText))
		{
			bitmap = buildBitmapWithText(strMarkerText, R.drawable.map_pin_hotel,  R.color.default_white);
		}
		else
		{
			int iPinResourceId = getMapPin(snippet);
			Drawable selectedDrawable = ContextCompat.getDrawable(app, iPinResourceId);
			// getCurrent picks the drawable for the current state, which must be a BitmapDrawable
			// for this cast to work.
			bitmap = ((BitmapDrawable) selectedDrawable.getCurrent()).getBitmap();
		}

		return bitmap;
	}

	public static Bitmap getSelectedPinBitmap(String snippet)
	{
		GogoDroidApplication app = GogoDroidApplication.getApp();
		JSONObject obj = JsonUtils.createJSONObject(snippet);
		String strPlaceType = getPlaceType(obj);
		String strMarkerText = getMarkerText(obj);

		Bitmap bitmap;
		if (strPlaceType.equals("Hotel") && !StringUtils.isNullOrBlank(strMarkerText))
		{
			// The selected hotel pin uses the active background and the hotels colour for the
			// text, not white.
			bitmap = buildBitmapWithText(strMarkerText, R.drawable.map_pin_hotel_active, R.color.hotels_color);
		}
		else
		{
			int iPinResourceId = getSelectedPinForType(snippet);
			Drawable selectedDrawable = ContextCompat.getDrawable(app, iPinResourceId);
			bitmap = ((BitmapDrawable) selectedDrawable.getCurrent()).getBitmap();
		}

		return bitmap;
	}


	/**
	 * Appended after each trim, so shortened text always ends with an ellipsis.
	 */
	private static final String ELLIPSIS = "…";
	/**
	 * Pixels left clear at each side, so text may be at most markerWidth - 4 wide.
	 */
	private static final int SIDE_MARGIN = 2;
	public static Bitmap buildBitmapWithText(String strMarkerText, int iBackgroundResourceId, int iTextColorResourceId)
	{
		// Configuration
		GogoDroidApplication app = GogoDroidApplication.getApp();
		Resources resources = app.getResources();

		Bitmap markerBitmap = BitmapFactory.decodeResource(resources, iBackgroundResourceId);
		// Drawing needs a mutable bitmap, so the decoded resource is copied as mutable ARGB_8888
		// and the original is not drawn on.
		Bitmap mutableBitmap = markerBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int iTextColor = ContextCompat.getColor(app, iTextColorResourceId);

		int markerWidth = mutableBitmap.getWidth();
		int markerHeight = mutableBitmap.getHeight();
		int markerCenterY = markerHeight / 2;

		// Text size follows the pin height: a 90 px tall pin gives 30 px text.
		int iTextSize = markerHeight / 3;

		// Build Text Objects
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(iTextSize);
		textPaint.setColor(iTextColor);

		// Adjust the Text to fit in the marker bitmap.
		boolean bDoesNotFit = true;
		Rect textBounds = new Rect();
		String strDisplayText = strMarkerText;
		int iCharactersRemoved = 0;
		// Each pass measures the current text. If it is too wide, one more character is cut from
		// the original text and the ellipsis is added again. With a 60 px wide pin the limit is 56
		// px, so trimming goes on until the shortened text plus ellipsis measures 56 px or less.
		while (bDoesNotFit)
		{
			textPaint.getTextBounds(strDisplayText,0,strDisplayText.length(),textBounds);
			if (textBounds.width() > (markerWidth - (SIDE_MARGIN * 2)))
			{
				iCharactersRemoved++;
				strDisplayText = strMarkerText.substring(0,strMarkerText.length() - iCharactersRemoved);
				strDisplayText += ELLIPSIS;
			}
			else
			{
				bDoesNotFit = false;
			}
		}

		// Centres using the last measured bounds. With a 60 px wide, 90 px tall pin and text 40 px
		// wide and 22 px high, x = (60 - 40) / 2 = 10 and the baseline y = 45 + 11 = 56.
		int iTextX = (markerWidth - textBounds.width()) / 2;
		int iTextY = markerCenterY + (textBounds.height() / 2);

		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawText(strDisplayText, iTextX, iTextY, textPaint);

		return mutableBitmap;
	}
}
