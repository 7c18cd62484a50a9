// Thin layer over the served com.roomorama:caldroid 3.0.1 (not a copy of it), written from the app's calls
// (fragment/ScheduleCalendarFragment, fragment/MyCaldroidGridAdapter): the grid of one page, cut to a week strip.
package com.caldroid;

import android.content.Context;

import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The dates of one page. With caldroidData[CaldroidFragment.WEEK_LENGTH] = n &gt; 0 only n weeks are
 * kept: those starting with the week of the first selected date in this month, else of today if it
 * lies in this month, else of the month's first day. The page's height follows (a row per week).
 */
public class CaldroidGridAdapter extends com.roomorama.caldroid.CaldroidGridAdapter {

	public CaldroidGridAdapter(Context context, int month, int year, Map<String, Object> caldroidData,
			Map<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
		cutToWeeks();
	}

	@Override
	public void setCaldroidData(Map<String, Object> caldroidData) {
		super.setCaldroidData(caldroidData);
		cutToWeeks();
	}

	@Override
	public void setAdapterDateTime(DateTime dateTime) {
		super.setAdapterDateTime(dateTime);
		cutToWeeks();
	}

	protected int getWeekLength() {
		Object value = caldroidData == null ? null : caldroidData.get(CaldroidFragment.WEEK_LENGTH);
		return value instanceof Integer ? ((Integer) value).intValue() : 0;
	}

	/** The date the strip is built around (see the class comment). */
	protected DateTime getStripDate() {
		if (selectedDates != null) {
			for (DateTime date : selectedDates)
				if (isOfThisMonth(date) && datetimeList.contains(date))
					return date;
		}
		DateTime today = CalendarHelper.convertDateToDateTime(new Date());
		if (isOfThisMonth(today))
			return today;
		return new DateTime(year, month, 1, 0, 0, 0, 0);
	}

	private boolean isOfThisMonth(DateTime date) {
		return date != null && date.getYear().intValue() == year && date.getMonth().intValue() == month;
	}

	/** Cuts datetimeList in place (the fragment's pager holds the same list). */
	protected void cutToWeeks() {
		int weeks = getWeekLength();
		if (weeks <= 0 || datetimeList == null || datetimeList.size() <= weeks * 7)
			return;
		int index = datetimeList.indexOf(getStripDate());
		int from = index < 0 ? 0 : index - index % 7;
		int to = Math.min(datetimeList.size(), from + weeks * 7);
		ArrayList<DateTime> strip = new ArrayList<DateTime>(datetimeList.subList(from, to));
		datetimeList.clear();
		datetimeList.addAll(strip);
	}
}
