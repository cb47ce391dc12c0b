/*
 * Shows the current weather and a five-day forecast for one place, from JSON that newIntent packs
 * into intent extras. onCreate parses the extras and reads the temperature in the saved unit.
 * onCreateView tints the screen by weather code, counts the temperature up to its value, and fills
 * the min/max fields and the five day rows. The unit menu item flips the saved unit, redraws every
 * temperature and broadcasts the change. mIsCelsius is read by every method that builds
 * temperature text, so all values switch units together.
 */
package com.zalreza.gogodroid.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.CompatibilityHelper;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.TextViewPlus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFragment extends GogoFragment {
	public final static String TAG = "WEATHER";
	private final static String FORECAST_ARG = "forecast";
	private final static String CURRENT_CONDITIONS_ARG = "currentConditions";
	private final static String PLACE_NAME_ARG = "placeName";
	private final static String PLACE_ID_ARG = "placeId";

	public final static String PARAM_TEMP_F = "temp_f";
	public final static String PARAM_TEMP_C = "temp_c";
	public final static String PARAM_CURRENT_CONDITIONS = "current_conditions";
	public final static String PARAM_FORECAST = "forecast";
	public final static String PARAM_WEATHER_CODE = "weather_code";
	public final static String PARAM_WEATHER_DESCRIPTION = "weather_description";

	private JSONObject mCurrentConditions = null;
	private JSONArray mForecast = null;

	/**
	 * Bound to the looper of the thread that constructs the fragment; updateTempText runs on that
	 * thread.
	 */
	Handler mHandler = new Handler();
	/**
	 * temperature is the target value in the current unit; currTemp is the value shown now.
	 */
	int temperature = 0;
	int currTemp = 0;

	private boolean mAnimate = true;
	private boolean mIsCelsius = false;

	private View mRootView = null;

	TextViewPlus tvTemperature = null;

	/**
	 * Each run adds one to currTemp, shows it, and reposts itself 50 ms later until currTemp
	 * reaches temperature. For example, with a target of 72 and a start of 52, it shows 53 up to
	 * 72 over 20 runs, about one second.
	 */
	Runnable updateTempText = new Runnable()
	{

		@Override
		public void run() {
			if (isAdded()) { // check for if the fragment is added to the visible
								// activity
				currTemp++;
				String temp = getTempString(currTemp);

				tvTemperature.setText(temp);
				if (currTemp < temperature) {
					mHandler.postDelayed(updateTempText, 50);
				}

			}

		}
	};

	/**
	 * Weather codes 5 and 2 pick the dark theme, and every other code the light one. The JSON is
	 * passed as strings because intent extras cannot hold JSONObject. currentConditions and
	 * forecast must be non-null, since toString is called on both.
	 */
	public static Intent newIntent(Context context, JSONObject currentConditions,
			JSONArray forecast, String placeName, String placeId)
	{
		int code = JsonUtils.getJSONInt(currentConditions, PARAM_WEATHER_CODE);
		int theme = R.style.Weather_Light;
		if (code == 5
				|| code == 2) {
			theme = R.style.Weather_Dark;
		}

		Intent weatherIntent = new SimpleFragmentActivity.IntentBuilder(context, WeatherFragment.class)
				.setTheme(theme).setTitle(placeName)
				.create();
		weatherIntent.putExtra(CURRENT_CONDITIONS_ARG, currentConditions.toString());
		weatherIntent.putExtra(FORECAST_ARG, forecast.toString());
		weatherIntent.putExtra(PLACE_NAME_ARG, placeName);
		weatherIntent.putExtra(PLACE_ID_ARG, placeId);

		return weatherIntent;
	}

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIsCelsius = MeasureUnitsManager.isTemperatureInCelsius();

		setRetainInstance(true);

		// Needed so that onCreateOptionsMenu adds the unit toggle.
		setHasOptionsMenu(true);

		// get extras from intent
		Bundle extras = getActivity().getIntent().getExtras();

		if (extras == null) {
			// Without extras the hosting activity is finished and no JSON is parsed.
			getActivity().finish();
		} else {
			String currentConditions = extras.getString(CURRENT_CONDITIONS_ARG);
			String forecast = extras.getString(FORECAST_ARG);

			try {
				mCurrentConditions = new JSONObject(currentConditions);
				mForecast = new JSONArray(forecast);
				// The temperature is stored as a string in the JSON, so it is parsed to an int,
				// picking the key by the saved unit.
				temperature = Integer.parseInt(JsonUtils.getJSONString(
						mCurrentConditions, mIsCelsius
								? PARAM_TEMP_C
								: PARAM_TEMP_F));
				// Starting 20 below the target gives the count-up animation 20 steps.
				currTemp = temperature - 20;
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.weather_fragment, container,
				false);

		int weatherCode = JsonUtils.getJSONInt(mCurrentConditions,
				PARAM_WEATHER_CODE);

		CompatibilityHelper.setStatusBarColor(getActivity(), GogoUIUtils.getWeatherStatusColor(weatherCode));

		ScrollView scrollView = (ScrollView) mRootView.findViewById(R.id.weather_scrollview);
		scrollView.setBackgroundColor(ContextCompat.getColor(getContext(), GogoUIUtils.getWeatherColor(weatherCode)));

		tvTemperature = (TextViewPlus) mRootView.findViewById(R.id.weather_temperature);

		// mAnimate is true only on the first view creation. Because the instance is retained, a
		// recreated view shows currTemp directly instead of restarting the count-up.
		if (mAnimate) {
			if (currTemp < temperature) {
				mHandler.post(updateTempText);
			}
			mAnimate = false;
		} else {
			String temp = getTempString(currTemp);
			tvTemperature.setText(temp);
		}

		TextView tvTempName = (TextView) mRootView
				.findViewById(R.id.weather_temp_name);

		tvTempName.setText(JsonUtils.getJSONString(mCurrentConditions,
				PARAM_WEATHER_DESCRIPTION));
		tvTempName.setCompoundDrawablesWithIntrinsicBounds(GogoUIUtils
				.getWeatherIcon(getActivity(), weatherCode), null, null, null);

		setMinMaxTemps();

		return mRootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// The label names the unit the user would switch to: Fahrenheit while in Celsius, and
		// Celsius while in Fahrenheit.
		menu
				.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_TOGGLE, 0,
							mIsCelsius
									? R.string.fahrenheit
									: R.string.celsius)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (item.getItemId() == GogoGlobals.MENU_TOGGLE) {
			// Toggle the temperature
			MeasureUnitsManager.setTemperatureToCelsius(!mIsCelsius);
			// Same as plain negation. It must happen before toggleTemp, which reads the
			// temperature for the new unit.
			mIsCelsius = !mIsCelsius ? true : false;
			toggleTemp();

			// Update the settings page / tab and the forecast page
			Intent intentWeatherSettings = new Intent(
					"com.zalreza.gogodroid.account.weather");
			// Other screens listening for this action refresh their displayed units.
			getActivity().sendBroadcast(intentWeatherSettings);

			// The label is flipped so it again names the other unit.
			item.setTitle(mIsCelsius
					? R.string.fahrenheit
					: R.string.celsius);
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onNewScreenView() {
		String strRegionId = null, strRegionName = null;

		Bundle extras = getActivity().getIntent().getExtras();

		if (extras != null) {
			strRegionId = extras.getString(PLACE_ID_ARG);
			strRegionName = extras.getString(PLACE_NAME_ARG);
		}

		// A place name with no id is reported to analytics as "current location".
		if (strRegionName != null && strRegionId == null) {
			strRegionId = "current location";
		}

		MixPanelHelper.sendScreenView("weather", null, false, strRegionId,
				strRegionName, null);
	}

	/**
	 * Formats temp with the unit's abbreviation string resource.
	 */
	String getTempString(int temp)
	{
		return getString(mIsCelsius
				? R.string.celsius_abbr
				: R.string.fahrenheit_abbr, temp);
	}

	private void setMinMaxTemps()
	{
		// Forecast entry 0 supplies today's min and max.
		JSONObject currentDay = JsonUtils.getJSONObject(mForecast, 0);

		TextView tvMaxTemp = (TextView) mRootView
				.findViewById(R.id.weather_max_temp);
		TextView tvMinTemp = (TextView) mRootView
				.findViewById(R.id.weather_min_temp);

		tvMaxTemp.setText(JsonUtils.getJSONString(currentDay, mIsCelsius
				? "max_temp_c"
				: "max_temp_f"));

		tvMinTemp.setText(JsonUtils.getJSONString(currentDay, mIsCelsius
				? "min_temp_c"
				: "min_temp_f"));

		// Entries 0 to 4 fill the five day rows, so entry 0 appears both in the header and in the
		// first row.
		displayForecast(mRootView.findViewById(R.id.weather_day_1), 0);
		displayForecast(mRootView.findViewById(R.id.weather_day_2), 1);
		displayForecast(mRootView.findViewById(R.id.weather_day_3), 2);
		displayForecast(mRootView.findViewById(R.id.weather_day_4), 3);
		displayForecast(mRootView.findViewById(R.id.weather_day_5), 4);
	}

	private void toggleTemp()
	{
		temperature = Integer.parseInt(JsonUtils.getJSONString(
				mCurrentConditions, mIsCelsius
						? PARAM_TEMP_C
						: PARAM_TEMP_F));
		// Any pending count-up step is removed, and currTemp is set to the new value.
		mHandler.removeCallbacks(updateTempText);
		currTemp = temperature;
		String temp = getTempString(currTemp);

		tvTemperature.setText(temp);

		// Redraws the min/max fields and all five day rows in the new unit.
		setMinMaxTemps();
	}

	private void displayForecast(View view, int index) {

		JSONObject item = JsonUtils.getJSONObject(mForecast, index);
		int code = JsonUtils.getJSONInt(item, PARAM_WEATHER_CODE);

		TextView tvTempName = (TextView) view
				.findViewById(R.id.weather_day_temp_name);
		TextView tvMaxTemp = (TextView) view
				.findViewById(R.id.weather_day_max_temp);
		TextView tvMinTemp = (TextView) view
				.findViewById(R.id.weather_day_min_temp);

		tvMaxTemp.setText(JsonUtils
				.getJSONString(item, mIsCelsius
						? "max_temp_c"
						: "max_temp_f"));

		tvMinTemp.setText(JsonUtils.getJSONString(item, mIsCelsius
				? "min_temp_c"
				: "min_temp_f"));

		tvTempName.setText(getDayOfTheWeek(JsonUtils.getJSONString(item, "date")));
		tvTempName.setCompoundDrawablesWithIntrinsicBounds(GogoUIUtils
				.getWeatherIcon(getActivity(), code), null, null, null);
	}

	/**
	 * Parses a yyyy-MM-dd string and returns the full weekday name in the app's saved locale. A
	 * null or unparsable input returns null, which leaves the day label empty.
	 */
	private String getDayOfTheWeek(String dateStr) {
		String dayName;
		if (dateStr == null) {
			dayName = null;
		} else {
			Locale localeApp = LanguageManager.getSavedLocale();
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE", localeApp);

			Date date = null;
			try {
				// Locale.US keeps parsing of the fixed numeric format independent of the app's
				// locale.
				date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateStr);
			} catch (ParseException e) {
				Log.e(TAG, e.toString());
			}

			dayName = date != null ? sdf.format(date) : null;
		}
		return dayName;
	}
}
