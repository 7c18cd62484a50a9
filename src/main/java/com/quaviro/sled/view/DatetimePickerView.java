package com.quaviro.sled.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and/or time picker (for a dialog), showing the fields the format has: a date picker when
 * the pattern has a year, month or day, a time picker when it has hours or minutes. getSelectedDate
 * gives the picked moment; fields the format lacks keep the starting value's.
 */
public class DatetimePickerView extends LinearLayout {

	protected DatePicker datePicker;
	protected TimePicker timePicker;
	protected final Calendar calendar = Calendar.getInstance();

	public DatetimePickerView(Context context, Date date, DateFormat format) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		String pattern = format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "yyyy-MM-dd HH:mm";
		boolean hasDate = pattern.matches(".*[yMd].*");
		boolean hasTime = pattern.matches(".*[Hhkm].*");
		if (!hasDate && !hasTime)
			hasDate = true;
		if (hasDate) {
			datePicker = new DatePicker(context);
			datePicker.setCalendarViewShown(false);
			addView(datePicker);
		}
		if (hasTime) {
			timePicker = new TimePicker(context);
			timePicker.setIs24HourView(true);
			addView(timePicker);
		}
		setValue(date);
	}

	public void setValue(Date date) {
		calendar.setTime(date == null ? new Date() : date);
		if (datePicker != null)
			datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		if (timePicker != null) {
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}
	}

	public Date getSelectedDate() {
		Calendar c = (Calendar) calendar.clone();
		if (datePicker != null)
			c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		if (timePicker != null) {
			c.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			c.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		return c.getTime();
	}
}
