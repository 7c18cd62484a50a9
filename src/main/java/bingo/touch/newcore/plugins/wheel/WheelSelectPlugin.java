/*
 * Shows wheel-picker dialogs for a Cordova page: a single list, a year/month/day date picker, or
 * an hour/minute time picker. execute reads the JSON arguments, keeps the callback context, and
 * posts the dialog construction to the UI thread. The wheels' change listeners write their
 * positions into instance fields, and the positive button reads those fields to build the JSON
 * reply. These fields are shared by all calls, so each confirm handler reads whatever the last
 * shown dialog and its wheels stored. The cancel buttons send no callback.
 */
package bingo.touch.newcore.plugins.wheel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import bingo.touch.newcore.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WheelSelectPlugin extends CordovaPlugin {

	private static String TAG = "WheelSelectPlugin";
	private Activity activity;
	private CallbackContext callbackContext;
	/**
	 * Position of the single-list wheel, set by its change listener and read when the user
	 * confirms.
	 */
	private int currentIndex;
	/**
	 * Labels "1" to "12", refilled by every showDate; a zero-based month wheel index selects the
	 * label.
	 */
	private String months[] = new String[12];
	// date
	private int selectedYear;
	/**
	 * Zero-based month wheel index, so index 0 is reported as "1".
	 */
	private int selectedMonth;
	/**
	 * One-based day, i.e. day wheel index plus 1.
	 */
	private int selectedDay;
	/**
	 * Lower bound of the year wheel; selectedYear holds an offset from it, not a calendar year.
	 */
	private int minYear;
	// time
	private int selectedHour;
	private int selectedMin;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Kept in a field because the dialog buttons reply after execute has returned.
		this.callbackContext = callbackContext;
		activity = cordova.getActivity();
		// Arguments: [0] array of objects with "key" and "value", [1] key to preselect, [2] title,
		// [3] object with "sureBtn" and "cancelBtn" labels.
		if (action.equals("oneSelect")) {
			// Read on the calling thread, so a missing argument throws out of execute instead of
			// reaching the runnable.
			final JSONArray data = args.getJSONArray(0);
			final String selectedKey = args.getString(1);
			final String title = args.getString(2);
			final JSONObject buttons = args.getJSONObject(3);
			// The dialog is built on the UI thread; the choice arrives later through
			// callbackContext.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						ShowOneWheel(data, selectedKey, title, buttons);
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
						callbackContext.error(e.getMessage());
					}
				}
			});
		} else if (action.equals("date")){
			final JSONObject defaultValue = args.getJSONObject(0);
			final String format = args.getString(1);
			final JSONObject range = args.getJSONObject(2);
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						showDate(defaultValue, format,range);
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
						callbackContext.error(e.getMessage());
					}
				}
			});
		} else if (action.equals("time")) {
			final JSONObject defaultValue = args.getJSONObject(0);
			final String format = args.getString(1);
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showTime(defaultValue, format);
				}
			});
		}
		// Returns true for every action, including unknown ones, which get no dialog and no
		// callback.
		return true;
	}

	private void ShowOneWheel(final JSONArray data, String selectedKey,
			String title, JSONObject buttons) throws JSONException {
		WheelView singileWheel = new WheelView(activity);

		singileWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				currentIndex = newValue;
			}
		});

		singileWheel.setViewAdapter(new OneWheelAdapter(activity, data));
		// Four visible rows for up to four entries, six beyond that; e.g. five entries show six
		// rows.
		int viewLength = 4;
		if (data.length() > 4) {
			viewLength = 6;
		}
		singileWheel.setVisibleItems(viewLength);
		// The last entry whose key matches wins. With no match, currentIndex is 0.
		this.currentIndex = 0;
		for (int i = 0; i < data.length(); i++) {
			if (selectedKey.equals(data.getJSONObject(i).getString("key"))) {
				this.currentIndex = i;
			}
		}
		singileWheel.setCurrentItem(this.currentIndex);
		AlertDialog.Builder build = new AlertDialog.Builder(activity);

		build.setTitle(title);
		build.setView(singileWheel);
		build.setPositiveButton(buttons.getString("sureBtn"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						JSONObject response;
						try {
							// Replies with the whole entry, key and value, at the last wheel
							// position; a failing lookup only prints the stack trace and sends
							// nothing.
							response = data.getJSONObject(currentIndex);
							callbackContext.success(response);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
		build.setNegativeButton(buttons.getString("cancelBtn"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});

		build.create();
		build.show();
	}
	// time
	private void showTime(JSONObject defaultValue, final String format) {
		final WheelView hours = new WheelView(activity);
		// Range 0 to 23 makes the wheel index equal to the hour.
		hours.setViewAdapter(new NumericWheelAdapter(activity, 0, 23));
		hours.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				selectedHour = newValue;
			}
		});

		final WheelView mins = new WheelView(activity);
		// "%02d" shows minutes such as "05"; cyclic lets the wheel wrap from 59 to 0.
		mins.setViewAdapter(new NumericWheelAdapter(activity, 0, 59, "%02d"));
		mins.setCyclic(true);
		mins.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				selectedMin = newValue;
			}
		});
		hours.setLayoutParams(new ViewGroup.LayoutParams(150, ViewGroup.LayoutParams.WRAP_CONTENT));
		mins.setLayoutParams(new ViewGroup.LayoutParams(150, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout container = new LinearLayout(activity);
		container.setGravity(Gravity.CENTER);
		container.addView(hours);
		container.addView(mins);
		try {
			// The fields are read back from the wheels so confirming without touching a wheel
			// still reports the default. If "hour" is missing, both wheels stay unset and the
			// fields keep earlier values.
			hours.setCurrentItem(defaultValue.getInt("hour"));
			mins.setCurrentItem(defaultValue.getInt("minute"));
			selectedHour = hours.getCurrentItem();
			selectedMin = mins.getCurrentItem();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(container);
		builder.setTitle("时间选择");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				JSONObject response = new JSONObject();
				try {
					response.put("hour", selectedHour);
					response.put("minute", selectedMin);
					// "full" uses unpadded numbers, e.g. 9 and 5 give "9:5"; the format match
					// ignores case, and any other format leaves "full" out.
					if(format.equalsIgnoreCase("hh:mm")){
						response.put("full", selectedHour + ":" + selectedMin);
					}else if(format.equalsIgnoreCase("hh-mm")){
						response.put("full", selectedHour + "-" + selectedMin);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callbackContext.success(response);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	private void showDate(JSONObject defaultValue,final String format,JSONObject range) throws JSONException {
		for (int i = 0; i < months.length; i++) {
			months[i] = String.valueOf(i + 1);
		}
		this.minYear = range.getInt("minYear");
		int maxYear = range.getInt("maxYear");
		int curMonth = defaultValue.getInt("month");
		int curYear = defaultValue.getInt("year");
		int curDay = defaultValue.getInt("day");
		// Stored as an offset: minYear 2000 and year 2015 give 15, which is also the year wheel
		// index.
		this.selectedYear = curYear - minYear;
		this.selectedMonth = curMonth;
		this.selectedDay = curDay;
		final WheelView month = new WheelView(activity);
		final WheelView year = new WheelView(activity);
		final WheelView day = new WheelView(activity);
		year.setLayoutParams(new ViewGroup.LayoutParams(240, ViewGroup.LayoutParams.WRAP_CONTENT));
		month.setLayoutParams(new ViewGroup.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT));
		day.setLayoutParams(new ViewGroup.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// curMonth is passed so the starting month is drawn highlighted.
		month.setViewAdapter(new DateArrayAdapter(activity, months,
				curMonth));
		month.setCurrentItem(curMonth);
		month.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// updateDays reads the wheel positions directly, so it does not depend on the
				// field written after it.
				updateDays(year, month, day);
				selectedMonth = newValue;

			}
		});
		year.setViewAdapter(new DateNumericAdapter(activity, minYear, maxYear,
				curYear - minYear));
		year.setCurrentItem(curYear - minYear);
		year.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(year, month, day);
				selectedYear = newValue;
			}
		});

		// Builds the day wheel's items; setCurrentItem below needs them to exist.
		updateDays(year, month, day);

		// Day 15 becomes index 14; selectedDay already holds 15 from the default.
		day.setCurrentItem(curDay - 1);

		day.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				selectedDay = newValue + 1;
			}
		});
		
		LinearLayout container = new LinearLayout(activity);
		container.setGravity(Gravity.CENTER);
		container.addView(year);
		container.addView(month);
		container.addView(day);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(container);
		builder.setTitle("日期选择");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				JSONObject response = new JSONObject();
				try {
					// Example: minYear 2000, selectedYear 15, selectedMonth 2, selectedDay 7 give
					// year 2015, month "3", day 7.
					response.put("year", minYear + selectedYear);
					response.put("month", months[selectedMonth]);
					response.put("day", selectedDay);
					if(format.equalsIgnoreCase("yyyy-mm-dd")){
						// Left-to-right evaluation adds minYear and selectedYear as integers
						// before concatenating, so the result is "2015-3-7", not "200015-3-7".
						response.put("full", minYear + selectedYear + "-" + months[selectedMonth] + "-" + selectedDay);
					}else if(format.equalsIgnoreCase("yyyy:mm:dd")){
						response.put("full", minYear + selectedYear + ":" + months[selectedMonth] + ":" + selectedDay);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callbackContext.success(response);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	/**
	 * Updates day wheel. Sets max days according to selected month and year
	 */
	private void updateDays(WheelView year, WheelView month, WheelView day) {
		// Calendar.MONTH is zero-based, which matches the month wheel index. The highlighted day
		// is today's day of month less 1.
		Calendar calendar = Calendar.getInstance();
		// Read before the calendar is moved to the selected year and month.
		int today = calendar.get(Calendar.DAY_OF_MONTH);
		// Setting day 1 first keeps a later month change from rolling over, e.g. the 31st moved to
		// February would spill into March.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// the year wheel's items start at minYear
		calendar.set(Calendar.YEAR, minYear + year.getCurrentItem());
		calendar.set(Calendar.MONTH, month.getCurrentItem());

		// Length of the selected month, e.g. February 2024 gives 29, April gives 30.
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// A new adapter replaces the day list each time year or month changes.
		day.setViewAdapter(new DateNumericAdapter((Context) cordova, 1, maxDays,
				today - 1));
		// Keeps the chosen day when it exists, else clamps to the last day: the 31st becomes the
		// 30th (index 29) in April; true animates the move.
		int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
		day.setCurrentItem(curDay - 1, true);
	}

	/**
	 * Adapter for onewheel tag of string items
	 */
	public static class OneWheelAdapter extends AbstractWheelTextAdapter {

		// datas
		private List<String> dataItems = new ArrayList<String>();

		/**
		 * Constructor
		 */
		public OneWheelAdapter(Context context, JSONArray data)
				throws JSONException {
			// Each row is inflated from the onewheel layout, with the text in oneWheelText.
			super(context, R.layout.onewheel, R.id.oneWheelText);
			for (int i = 0; i < data.length(); i++) {
				String v = data.getJSONObject(i).getString("value");
				// Only "value" is shown, cut to its first 15 characters; keys are looked up in
				// data when needed.
				if (v.length() > 15) {
					v = v.substring(0, 15);
				}
				dataItems.add(v);
			}
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return dataItems.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return dataItems.get(index);
		}
	}

	/**
	 * Highlights the row whose index equals the value given at construction.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		int currentItem;
		int currentValue;

		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (this.currentItem == this.currentValue) {
				// Draws the highlighted row in opaque blue.
				view.setTextColor(0xFF0000F0);
			}
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Records the index before building the view, since configureTextView receives only
			// the TextView and compares this recorded index with currentValue.
			this.currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Same highlighting for numeric wheels; for the day wheel the highlighted index is today's day
	 * minus 1.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		int currentItem;
		int currentValue;

		public DateNumericAdapter(Context context, int minValue, int maxValue,
				int current) {
			super(context, minValue, maxValue);
			this.currentValue = current;
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (this.currentItem == this.currentValue) {
				view.setTextColor(0xFF0000F0);
			}
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Recorded for configureTextView, as in DateArrayAdapter.
			this.currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

}
