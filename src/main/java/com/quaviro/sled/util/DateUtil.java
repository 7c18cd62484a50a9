/*
 * Formats and parses date strings in fixed patterns and turns a time into a short relative label,
 * with Chinese text, measured against the current moment. The string and long overloads of
 * getDateContent parse or wrap their input and all end in getDateContent(Date, boolean), which
 * calls getTimeTitle, isCurrentWeek, getWeekDay and getDetailedTime. The displayTime family and
 * showTime share the static formatters and branch on the day, hour and minute counts from
 * DateDistance.getDistanceTimes. The other helpers build a fresh SimpleDateFormat on each call,
 * and every method reads the clock and time zone at call time.
 */
package com.quaviro.sled.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class DateUtil {

	/**
	 * Formatters shared by displayTime, displayTime1, displayTime2, showTime and generateDateMap;
	 * the other methods create their own SimpleDateFormat per call.
	 */
	static SimpleDateFormat displayTimeFormat = new SimpleDateFormat(
			"MM-dd HH:mm:ss");
	static SimpleDateFormat minuteDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	static SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
	static SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat(
			"yyyy年MM月dd日 HH:mm");
	static SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat(
			"MM月dd日 HH:mm");

	/**
	 * The name is the second-resolution pattern followed by "_" and the current millisecond
	 * remainder (0–999) with no zero padding, so 7 ms gives the suffix "_7", not "_007".
	 */
	public static String generateFileName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(new Date()) + "_"
				+ (System.currentTimeMillis() % 1000);
	}

	public static String generateMillisecondStr() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss.SSS");
		return sdf.format(new Date());
	}
	
	public static Date longToDate(long millis){
		return new Date(millis);
	}
	
	/**
	 * Returns now minus the parsed time in milliseconds, so a positive value means lastDate is in
	 * the past; the input must match yyyy-MM-dd HH:mm:ss, which is the pattern strToDate parses.
	 */
	public static long compareDate(String lastDate){
		Date last = strToDate(lastDate);
		Date now = new Date();
		return (now.getTime() - last.getTime());
	}
	
	/**
	 * Only the yyyy-MM-dd part comes out, because the value goes through dateToStr; the time of
	 * day is dropped.
	 */
	public static String longToString(long millis){
		Date date = new Date(millis);
		return dateToStr(date);
	}

	public static String dateToString(Date date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(date);
	}

	// 长日期格式转短日期格式
	public static String dateToStr(Date date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(date);
	}

	// 解析 yyyy-MM-dd HH:mm:ss 格式的字符串,失败时返回 null
	public static Date strToDate(String str) {
		Date date = null;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			date = simpleDateFormat.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * A dot in the text selects the millisecond pattern so that strings ending in ".SSS" parse.
	 * Any failure, including a NullPointerException from contains on null input, is caught and
	 * leaves the result at -1.
	 */
	public static long parseMsgStrToLong(String time){
		long time1 = -1;
		try {

			String pattern = "yyyy-MM-dd HH:mm:ss";
			if(time.contains("."))
				pattern = "yyyy-MM-dd HH:mm:ss.SSS";
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			Date date = sdf.parse(time);
			time1 = date.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time1;
	}

	public static String getCurrentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	public static String getTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(new Date());
	}

	/**
	 * Returns 0 for null or unparsable input. DateFormat.parse(String) stops after the seconds
	 * field, so a trailing ".SSS" is accepted but its milliseconds are not read.
	 */
	public static long getMsgTimeLong(String time) {
		if (time != null) {
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				return simpleDateFormat.parse(time).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Single-argument forms pass addTime as false.
	 */
	public static String getDateContent(long target) throws ParseException {
		return getDateContent(target, false);
	}
	
	public static String getDateContent(String target) throws ParseException {
		return getDateContent(target, false);
	}
	
	public static String getDateContent(long time, boolean addTime) throws ParseException {
		Date date = new Date(time);
		return getDateContent(date, addTime);
	}
	
	/**
	 * As in parseMsgStrToLong, a dot selects the millisecond pattern, but here a ParseException
	 * propagates to the caller instead of being caught.
	 */
	public static String getDateContent(String target, boolean addTime) throws ParseException {
		String pattern = "yyyy-MM-dd HH:mm:ss";
		if(target.contains("."))
			pattern = "yyyy-MM-dd HH:mm:ss.SSS";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		Date targetDate = sdf.parse(target);
		return getDateContent(targetDate, addTime);
	}

	// 相对今天描述日期:今天、昨天、本周星期几或日期
	public static String getDateContent(Date old, boolean addTime)
			throws ParseException {
		// Today's midnight is found by formatting now as yyyy-MM-dd and parsing it back, so result
		// is midnight minus the target time. Beyond one day in the future gives the future label;
		// from midnight to tomorrow's midnight gives today; up to one day before midnight gives
		// yesterday; then the current week's weekday; otherwise the plain yyyy-MM-dd date.
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String todayStr = format.format(now);
		Date today = format.parse(todayStr);
		String resultStr;
		// Example: a target of 09:30 today gives -34,200,000 ms, which falls within -86,400,000 to
		// 0 and selects the today branch.
		long result = (today.getTime() - old.getTime());
		if (result < -24 * 60 * 60 * 1000) {
			resultStr = "未来";
		} else if (result >= -24 * 60 * 60 * 1000 && result <= 0) {
			resultStr = getTimeTitle(old)+" "
					+ getDetailedTime(new SimpleDateFormat(
							"yyyy-MM-dd hh:mm:ss").format(old).split(" ")[1]);
			// Returning here means the addTime suffix below is never added to a today result,
			// which already carries its time.
			return resultStr;
		} else if (result > 0 && result <= 24 * 60 * 60 * 1000) {
			resultStr = "昨天  " + getTimeTitle(old);
		} else if (isCurrentWeek(old)) {
			resultStr = getWeekDay(dateToStr(old));
		} else {
			resultStr = dateToString(old).split(" ")[0];
		}
		// The suffix is HH:mm cut from the 24-hour string, so 13:05:22 becomes 13:05.
		resultStr = addTime ? (resultStr+" "+getDetailedTime(dateToString(old).split(" ")[1])) : resultStr;
		return resultStr;
	}
	
	/**
	 * Hour buckets, using Date.getHours in the default time zone: 0–6, 7–8, 9–11, 12–13, 14–18 and
	 * 19–23, each with its own label.
	 */
	private static String getTimeTitle(Date old){
		int hour = old.getHours();
		return hour >= 0 && hour <= 6 ? "凌晨":
				hour > 6 && hour <= 8 ? "早上":
					hour > 8 && hour < 12 ? "上午":
						hour >= 12 && hour < 14 ? "中午":
							hour >= 14 && hour <= 18 ? "下午":
								"晚上";
	}
	
	/**
	 * The week runs from Monday 00:00:00 to Sunday 23:59:59 of the current week, and both ends are
	 * inclusive. Setting Monday as the first day makes DAY_OF_WEEK SUNDAY land at the end of the
	 * week instead of at its start.
	 */
	public static boolean isCurrentWeek(Date oldDate) {
		boolean inWeek = true;
		Calendar currentStartDate = new GregorianCalendar();
		currentStartDate.setFirstDayOfWeek(Calendar.MONDAY);
		currentStartDate.set(Calendar.HOUR_OF_DAY, 0);
		currentStartDate.set(Calendar.MINUTE, 0);
		currentStartDate.set(Calendar.SECOND, 0);
		currentStartDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		Date startDate = (Date) currentStartDate.getTime().clone();

		Calendar currentEndDate = new GregorianCalendar();
		currentEndDate.setFirstDayOfWeek(Calendar.MONDAY);
		currentEndDate.set(Calendar.HOUR_OF_DAY, 23);
		currentEndDate.set(Calendar.MINUTE, 59);
		currentEndDate.set(Calendar.SECOND, 59);
		currentEndDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		Date endDate = (Date) currentEndDate.getTime().clone();

		if (oldDate.getTime() < startDate.getTime()) {
			inWeek = false;
			return inWeek;
		} else if (oldDate.getTime() > endDate.getTime()) {
			inWeek = false;
			return inWeek;
		}
		return inWeek;
	}
	
	/**
	 * "E" formats the weekday in the default locale, and getWeek then maps short Chinese names to
	 * the long form. An unparsable string leaves weekDay empty, so "" is returned.
	 */
	public static String getWeekDay(String DateStr){
		SimpleDateFormat formatYMD = new SimpleDateFormat("yyyy-MM-dd");  
		SimpleDateFormat formatD = new SimpleDateFormat("E");  
		String weekDay = "";  
		try {  
			Date d = formatYMD.parse(DateStr);  
			weekDay = formatD.format(d);  
		} catch (Exception e) {  
			e.printStackTrace();  
		}
		return getWeek(weekDay);
	}

	/**
	 * Keeps everything before the last colon, so 08:15:30 becomes 08:15. A string without a colon
	 * throws, because lastIndexOf returns -1.
	 */
	public static String getDetailedTime(String time){
		return time.substring(0, time.lastIndexOf(":"));
	}
	
	/**
	 * Text other than the seven short forms comes back trimmed but otherwise unchanged.
	 */
	public static String getWeek(String weekText) {

		String s = weekText.trim();

		if (s.equals("周一")) {
			s = "星期一";
		} else if (s.equals("周二")) {
			s = "星期二";
		} else if (s.equals("周三")) {
			s = "星期三";
		} else if (s.equals("周四")) {
			s = "星期四";
		} else if (s.equals("周五")) {
			s = "星期五";
		} else if (s.equals("周六")) {
			s = "星期六";
		} else if (s.equals("周日")) {
			s = "星期天";
		}

		return s;
	}

	/**
	 * Expects at least four space-separated tokens: the day at index 1, the month name at index 2
	 * and the year at index 3; index 0 is ignored. A month name not listed passes through
	 * unchanged.
	 */
	public static String getNewDate(String str) {
		String y;
		String m;
		String d;
		y = str.split(" ")[3];
		m = str.split(" ")[2];
		d = str.split(" ")[1];
		if (m.equals("一月")) {
			m = "01";
		} else if (m.equals("二月")) {
			m = "02";
		} else if (m.equals("三月")) {
			m = "03";
		} else if (m.equals("四月")) {
			m = "04";
		} else if (m.equals("五月")) {
			m = "05";
		} else if (m.equals("六月")) {
			m = "06";
		} else if (m.equals("七月")) {
			m = "07";
		} else if (m.equals("八月")) {
			m = "08";
		} else if (m.equals("九月")) {
			m = "09";
		} else if (m.equals("十月")) {
			m = "10";
		} else if (m.equals("十一月")) {
			m = "11";
		} else if (m.equals("十二月")) {
			m = "12";
		}

		return y + "-" + m + "-" + getRealDay(d.trim());
	}

	/**
	 * Adds a zero when the length is anything other than two, so "5" becomes "05".
	 */
	public static String getRealDay(String day) {
		return day.length()!=2?"0"+day:day;
	}

	/**
	 * A different calendar year gives the full yyyy-MM-dd HH:mm:ss. In the same year, a future
	 * time gives the just-now label. Otherwise, any whole day gives MM-dd HH:mm:ss, then hours,
	 * then minutes only when the count is above 1.
	 */
	public static String displayTime(Date dt) {
		Date now = new Date();
		String returnValue;
		if (now.getYear() != dt.getYear()) {
			returnValue = dateTimeFormat.format(dt);
		} else {
			long diffMillis = now.getTime() - dt.getTime();
			if (diffMillis < 0) {
				returnValue = "刚刚";
			} else {

				long[] distance = DateDistance.getDistanceTimes(diffMillis);
				if (distance[0] > 0) {
					returnValue = displayTimeFormat.format(dt);
				} else if (distance[1] > 0) {
					returnValue = distance[1] + "小时前";
				} else if ((distance[2] > 1)) {
					returnValue = distance[2] + "分钟前";
				} else {
					returnValue = "刚刚";
				}
			}
		}

		return returnValue;
	}
	
	/**
	 * Same year test as displayTime, but day counts over 30 become months by integer division: 45
	 * days gives 1 month, and 1–30 days are shown as days.
	 */
	public static String displayTime1(Date dt) {
		Date now = new Date();
		String returnValue;
		if (now.getYear() != dt.getYear()) {
			returnValue = minuteDateFormat.format(dt);
		} else {
			long diffMillis = now.getTime() - dt.getTime();
			if (diffMillis < 0) {
				returnValue = "刚刚";
			} else {

				long[] distance = DateDistance.getDistanceTimes(diffMillis);
				if (distance[0] > 30) {
					returnValue = (distance[0] / 30) + "个月前";
				} else if (distance[0] > 0) {
					returnValue = distance[0] + "天前";
				} else if (distance[1] > 0) {
					returnValue = distance[1] + "小时前";
				} else if ((distance[2] > 1)) {
					returnValue = distance[2] + "分钟前";
				} else {
					returnValue = "刚刚";
				}
			}
		}

		return returnValue;
	}
	
	public static String displayTime2(Date dt) {
		Date now = new Date();
		String returnValue;
		if (now.getYear() != dt.getYear()) {
			returnValue = minuteDateFormat.format(dt);
		} else {
			long diffMillis = now.getTime() - dt.getTime();
			if (diffMillis < 0) {
				returnValue = "刚刚";
			} else {
				Date dayBegin = getDayBegin(dt);
				// The distance is measured from the start of dt's day rather than from dt, so it
				// counts calendar days: dt at 23:50 yesterday with now at 00:10 gives 24 h 20 min,
				// so distance[0] is 1 and the yesterday label is used.
				long[] distance = DateDistance.getDistanceTimes((now.getTime() - dayBegin.getTime()));
				// Three or more days back shows the month-day form.
				if (distance[0] > 2) {
					returnValue = shortDateTimeFormat.format(dt);
				} else if (distance[0] > 1) {
					returnValue = "前天 " + hourMinuteFormat.format(dt);
				} else if (distance[0] > 0) {
					returnValue = "昨天 " + hourMinuteFormat.format(dt);
				} else {
					returnValue = "今天 " + hourMinuteFormat.format(dt);
				}
			}
		}

		return returnValue;
	}

	/**
	 * Whether dt falls in the current year decides between the format with the year and the
	 * month-day form.
	 */
	public static String showTime(Date dt) {
		Date now = new Date();
		String returnValue;
		if (now.getYear() != dt.getYear()) {
			returnValue = fullDateTimeFormat.format(dt);
		} else {
			returnValue = shortDateTimeFormat.format(dt);
		}

		return returnValue;
	}

	/**
	 * Keys are yyyy-MM-dd for today and the two days before. Calendar.add crosses month and year
	 * boundaries, so on the 1st of a month the other two keys fall in the previous month.
	 */
	public static Map<String, String> generateDateMap() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		Map<String, String> map = new HashMap<String, String>();
		map.put(dateFormat.format(calendar.getTime()), "今天");
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		map.put(dateFormat.format(calendar.getTime()), "昨天");
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		map.put(dateFormat.format(calendar.getTime()), "前天");

		return map;
	}

	/**
	 * Zeroes the hour, minute, second and millisecond in the default time zone, which gives local
	 * midnight of that day.
	 */
	public static Date getDayBegin(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
