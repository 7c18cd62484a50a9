// Thin layer over the served com.roomorama:caldroid 3.0.1 (not a copy of it), written from the app's calls
// (fragment/ScheduleCalendarFragment): the maker's package name com.caldroid, a week-strip mode and getSelectedDates.
package com.caldroid;

import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Month calendar of roomorama's Caldroid. setWeekLength(n) with n &gt; 0 turns each month page into a
 * strip of n weeks: the weeks around the selected date, or today, or the month's first day (see
 * CaldroidGridAdapter). 0 shows whole months.
 */
public class CaldroidFragment extends com.roomorama.caldroid.CaldroidFragment {

	/** caldroidData key of the number of weeks a page shows (Integer, 0 = the whole month). */
	public static final String WEEK_LENGTH = "weekLength";

	protected int weekLength = 0;

	public void setWeekLength(int weekLength) {
		this.weekLength = weekLength;
	}

	public int getWeekLength() {
		return weekLength;
	}

	@Override
	public Map<String, Object> getCaldroidData() {
		Map<String, Object> data = super.getCaldroidData();
		data.put(WEEK_LENGTH, Integer.valueOf(weekLength));
		return data;
	}

	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		return new CaldroidGridAdapter(getActivity(), month, year, getCaldroidData(), extraData);
	}

	/** The selected dates, first to last. */
	public ArrayList<Date> getSelectedDates() {
		ArrayList<Date> dates = new ArrayList<Date>();
		if (selectedDates != null) {
			for (DateTime dateTime : selectedDates)
				dates.add(CalendarHelper.convertDateTimeToDate(dateTime));
		}
		return dates;
	}
}
