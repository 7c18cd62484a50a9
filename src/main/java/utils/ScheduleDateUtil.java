/*
 * Static date helpers built on the default-timezone Calendar: they format a date as a month-day
 * string or a weekday label, test a moment against the current year or day, compute the start and
 * end of a day, and compare calendar days. Most checks come in a long overload and a Date
 * overload, and the Date overloads of the is-checks return false for a null time. The
 * relative-date overloads fall back to the current time when the reference is null. Day
 * comparisons go field by field on YEAR, MONTH and DATE, so time of day never matters. isInTheTime
 * combines the same-day and before/after checks to test whether a date lies in a span of days.
 */
package utils;

import com.quaviro.sled.util.LogPrint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScheduleDateUtil {


    /**
     * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
     * threads. The default locale and timezone apply, and month and day are zero-padded, e.g. the
     * fifth of March gives 03 and 05 around the literal characters.
     */
    public static String getMonthDayChinese(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        return sdf.format(date);
    }
    /**
     * Turns Calendar's Sunday-first DAY_OF_WEEK into a Monday-first number and passes it to
     * getWeek(int); a null date means now. E.g. Wednesday gives 4, minus 1 is 3; Sunday gives 1,
     * minus 1 is 0, which is then remapped to 7.
     */
    public static String getWeek(Date date) {
        if (date == null) {
            date = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7) whatever the first day of the week is
        int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);
        dayWeek = dayWeek - 1;
        // Sunday ends up as 7 rather than 0, and getWeek(int) maps both 0 and 7 to the same Sunday
        // label.
        if (dayWeek == 0) {
            dayWeek = 7;
        }

        String str = getWeek(dayWeek);

        return str;
    }
    /**
     * 获取星期
     *
     * @param dayOfWeek 星期序号 周一开始 0代表周日
     */
    public static String getWeek(int dayOfWeek) {
        // Any value outside 0..7 matches no case, so the empty string is returned.
        String str = "";
        {
            switch (dayOfWeek) {
                case 0:
                    str = "周日";
                    break;
                case 1:
                    str = "周一";
                    break;
                case 2:
                    str = "周二";
                    break;
                case 3:
                    str = "周三";
                    break;
                case 4:
                    str = "周四";
                    break;
                case 5:
                    str = "周五";
                    break;
                case 6:
                    str = "周六";
                    break;
                case 7:
                    str = "周日";
                    break;
            }

        }
        return str;
    }

    /**
     * 时间是否在当年之前
     */
    public static boolean isBeforeTheYear(long time) {
        Date date = new Date(time);
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(new Date());
        Calendar calendarEq = Calendar.getInstance();
        calendarEq.setTime(date);
        // Only the YEAR fields are compared, so a moment from last year counts as before even if
        // it was minutes ago across the New Year, and any moment in the current year gives false.
        return calendarNow.get(Calendar.YEAR) - calendarEq.get(Calendar.YEAR) > 0;
    }

    /**
     * 时间是否在当年之前
     */
    public static boolean isBeforeTheYear(Date time) {
        if (null != time) {
            Date paramDate = time;
            Calendar calendarNow = Calendar.getInstance();
            calendarNow.setTime(new Date());
            Calendar calendarEq = Calendar.getInstance();
            calendarEq.setTime(paramDate);
            return calendarNow.get(Calendar.YEAR) - calendarEq.get(Calendar.YEAR) > 0;
        }
        return false;
    }

    /**
     * 时间是否在当年之后
     */
    public static boolean isAfterTheYear(long time) {
        Date date = new Date(time);
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(new Date());
        Calendar calendarEq = Calendar.getInstance();
        calendarEq.setTime(date);
        // Mirror of isBeforeTheYear: true only when the time's calendar year is greater than the
        // current year.
        return calendarNow.get(Calendar.YEAR) - calendarEq.get(Calendar.YEAR) < 0;
    }

    /**
     * 时间是否在当年之后
     */
    public static boolean isAfterTheYear(Date time) {
        if (null != time) {
            Date paramDate = time;
            Calendar calendarNow = Calendar.getInstance();
            calendarNow.setTime(new Date());
            Calendar calendarEq = Calendar.getInstance();
            calendarEq.setTime(paramDate);
            return calendarNow.get(Calendar.YEAR) - calendarEq.get(Calendar.YEAR) < 0;
        }
        return false;
    }

    /**
     * 时间是否在今年
     */
    public static boolean isInTheYear(long time) {
        Date date = new Date(time);
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(new Date());
        // Equal years only; month, day and time are ignored.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
    }

    /**
     * 时间是否在今年
     */
    public static boolean isInTheYear(Date time) {
        if (null != time) {
            Date paramDate = time;
            Calendar c1 = Calendar.getInstance();
            c1.setTime(paramDate);
            Calendar c2 = Calendar.getInstance();
            c2.setTime(new Date());
            return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
        }
        return false;
    }

    /**
     * Appends the current wall-clock time, to the millisecond, to the message and sends it to
     * LogPrint.debug under the given tag.
     */
    public static void logRequestTime(String tag, String str) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        LogPrint.debug(tag, str + " Request at :" + df.format(new Date()));// new Date()为获取当前系统时间
    }

    /**
     * 获取某天的开始时间
     *
     * @param nday 给定时间往前推算n天
     */
    public static Date getStartTime(Date date, int nday) {
        Date startTime;
        // A null date returns the current moment unchanged, not midnight, and nday is ignored.
        if (date == null) {
            startTime = new Date();
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar is lenient by default, so a DAY_OF_YEAR below 1 or past the year's end
            // rolls into the adjacent year; e.g. day 3 minus nday 5 is day -2, which resolves to
            // December 29 of the previous year. A negative nday moves forward.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - nday);
            // Zeroing hour, minute, second and millisecond gives 00:00:00.000 of the shifted day
            // in the default timezone.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            startTime = calendar.getTime();
        }
        return startTime;
    }

    /**
     * 获取某天的结束时间
     *
     * @param nday 给定时间往前推算n天
     */
    public static Date getEndTime(Date date, int nday) {
        Date endTime;
        // As in getStartTime, a null date returns the current moment and nday is ignored.
        if (date == null) {
            endTime = new Date();
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - nday);
            // The result is 23:59:59 with millisecond 0, so the last 999 ms of the day fall after
            // the returned time.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 0);
            endTime = calendar.getTime();
        }
        return endTime;
    }

    /**
     * 获取当天的开始时间
     */
    public static Date getTodayStartTime() {
        // An offset of 0 keeps the day itself.
        return getStartTime(new Date(), 0);
    }

    /**
     * 获得当天的结束时间
     */
    public static Date getTodayEndTime() {
        return getEndTime(new Date(), 0);
    }

    /**
     * yyyy-MM-dd 得到的Date会忽略时分秒
     */

    public static Date getYMDDate(Date srcDate) {
        // Truncates to midnight by formatting to yyyy-MM-dd and parsing that text back, both in
        // the default timezone. Any exception is caught: the stack trace is printed and null is
        // returned.
        Date resultDate = null;

        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String dateStrAll = df.format(srcDate);
            resultDate = df.parse(dateStrAll);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultDate;
    }

    /**
     * yyyy-MM-dd的字符转date
     */

    public static Date ymdToDate(String dateStr) {
        // The parser is lenient by default, so out-of-range fields roll over, e.g. a month of 13
        // becomes January of the next year. Any parse failure is caught, printed, and gives null.
        Date resultDate = null;

        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            resultDate = df.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultDate;
    }

    /**
     * 返回在同一个年里startDate减去endDate返回相隔天数
     */
    public static int getIntervalDayInSameYear(Date startDate, Date endDate) {
        // Only DAY_OF_YEAR is used, and the year is not considered. E.g. day 40 minus day 32 gives
        // 8, and an end later than the start gives a negative count. Either argument null gives 0.
        if (startDate != null && endDate != null) {
            int startDay;
            int endDay;
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            startDay = c.get(Calendar.DAY_OF_YEAR);
            c.setTime(endDate);
            endDay = c.get(Calendar.DAY_OF_YEAR);
            return startDay - endDay;
        }
        return 0;
    }

    /**
     * 判断某个时间再当前时间之前
     */
    public static boolean isBeforeToday(long time, Date relDate) {
        Date date = new Date(time);
        Calendar cEq = Calendar.getInstance();
        cEq.setTime(date);
        Calendar cNow = Calendar.getInstance();
        cNow.setTime(null == relDate ? new Date() : relDate);
        // Year, then month, then day of month are compared against the reference day, so an
        // earlier time on the same day is not before it; e.g. yesterday at 23:59 gives true, today
        // at 00:00 gives false.
        if (cEq.get(Calendar.YEAR) < cNow.get(Calendar.YEAR)) {
            return true;
        } else if (cEq.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) && cEq.get(Calendar.MONTH) < cNow.get(Calendar.MONTH)) {
            return true;
        } else if (cEq.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) && cEq.get(Calendar.MONTH) == cNow.get(Calendar.MONTH)
                && cEq.get(Calendar.DATE) < cNow.get(Calendar.DATE)) {
            return true;
        }
        return false;
    }

    /**
     * 判断某个时间再当前时间之前
     */
    public static boolean isBeforeToday(long time) {
        // A null reference makes the comparison run against the current time.
        return isBeforeToday(time, null);
    }

    /**
     * 判断某个时间再当前时间之前
     */
    public static boolean isBeforeToday(Date time, Date relDate) {
        // A null time gives false; otherwise the same year, month and day cascade as the long
        // overload.
        if (null != time) {
            Date date = time;
            Calendar cEq = Calendar.getInstance();
            cEq.setTime(date);
            Calendar cNow = Calendar.getInstance();
            cNow.setTime(null == relDate ? new Date() : relDate);
            if (cEq.get(Calendar.YEAR) < cNow.get(Calendar.YEAR)) {
                return true;
            } else if (cEq.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) && cEq.get(Calendar.MONTH) < cNow.get(Calendar.MONTH)) {
                return true;
            } else if (cEq.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) && cEq.get(Calendar.MONTH) == cNow.get(Calendar.MONTH)
                    && cEq.get(Calendar.DATE) < cNow.get(Calendar.DATE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断某个时间再当前时间之前
     */
    public static boolean isBeforeToday(Date time) {
        return isBeforeToday(time, null);
    }

    /**
     * 判断某个时间再当前时间之后
     */
    public static boolean isAfterToday(long time, Date relDate) {
        Date date = new Date(time);
        Calendar cEq = Calendar.getInstance();
        cEq.setTime(date);
        Calendar cNow = Calendar.getInstance();
        cNow.setTime(null == relDate ? new Date() : relDate);
        // Mirror of isBeforeToday: true only when the time falls on a strictly later calendar day
        // than the reference, so later the same day gives false.
        if (cEq.get(Calendar.YEAR) > cNow.get(Calendar.YEAR)) {
            return true;
        } else if (cEq.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) && cEq.get(Calendar.MONTH) > cNow.get(Calendar.MONTH)) {
            return true;
        } else if (cEq.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) && cEq.get(Calendar.MONTH) == cNow.get(Calendar.MONTH)
                && cEq.get(Calendar.DATE) > cNow.get(Calendar.DATE)) {
            return true;
        }
        return false;
    }

    /**
     * 判断某个时间再当前时间之后
     */
    public static boolean isAfterToday(long time) {
        return isAfterToday(time, null);
    }

    /**
     * 判断某个时间再当前时间之后
     */
    public static boolean isAfterToday(Date time, Date relDate) {
        if (null != time) {
            Calendar cEq = Calendar.getInstance();
            cEq.setTime(time);
            Calendar cNow = Calendar.getInstance();
            cNow.setTime(null == relDate ? new Date() : relDate);
            if (cEq.get(Calendar.YEAR) > cNow.get(Calendar.YEAR)) {
                return true;
            } else if (cEq.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) && cEq.get(Calendar.MONTH) > cNow.get(Calendar.MONTH)) {
                return true;
            } else if (cEq.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) && cEq.get(Calendar.MONTH) == cNow.get(Calendar.MONTH)
                    && cEq.get(Calendar.DATE) > cNow.get(Calendar.DATE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断某个时间再当前时间之后
     */
    public static boolean isAfterToday(Date time) {
        return isAfterToday(time, null);
    }

    /**
     * 判断两个时间是否在同一天
     */
    public static boolean isTheSameDay(Date start, Date end) {
        // Starts true and is cleared when either date is null or any of day of month, month or
        // year differs.
        boolean flag = true;
        if (start != null && end != null) {
            final Date startTime = start;
            final Date endTime = end;

            Calendar startC = Calendar.getInstance();
            Calendar endC = Calendar.getInstance();
            startC.setTime(startTime);
            endC.setTime(endTime);
            if (startC.get(Calendar.DATE) != endC.get(Calendar.DATE)
                    || startC.get(Calendar.MONTH) != endC.get(Calendar.MONTH)
                    || startC.get(Calendar.YEAR) != endC.get(Calendar.YEAR)) {
                flag = false;
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * 判断两个时间是否在同一天
     */
    public static boolean isTheSameDay(long start, long end) {
        // No null case here, since a long always builds a Date; an input of 0 is simply the epoch
        // moment.
        final Date startTime = new Date(start);
        final Date endTime = new Date(end);
        Calendar startC = Calendar.getInstance();
        Calendar endC = Calendar.getInstance();
        startC.setTime(startTime);
        endC.setTime(endTime);
        return startC.get(Calendar.DATE) == endC.get(Calendar.DATE)
                && startC.get(Calendar.MONTH) == endC.get(Calendar.MONTH)
                && startC.get(Calendar.YEAR) == endC.get(Calendar.YEAR);
    }

    /**
     * 时间是否在本天
     */
    public static boolean isInToday(long time) {
        Date date = new Date(time);
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(new Date());
        // Same-day test against the current moment, with all three fields required to match.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.DATE) == c2.get(Calendar.DATE);
    }

    /**
     * 时间是否在本天
     */
    public static boolean isInToday(Date time) {
        // A null nowDate makes the comparison run against the current time.
        return isInToday(time, null);
    }

    public static boolean isInToday(Date time, Date nowDate) {
        if (null != time) {
            Date date = time;
            Calendar c1 = Calendar.getInstance();
            c1.setTime(date);
            Calendar c2 = Calendar.getInstance();
            c2.setTime(null == nowDate ? new Date() : nowDate);
            return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                    c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                    c1.get(Calendar.DATE) == c2.get(Calendar.DATE);
        }
        return false;
    }

    /**
     * 判断某个时间是否再两个时间段内
     */
    public static boolean isInTheTime(Date date, Date startTime, Date endTime) {
        // True when date shares a calendar day with either bound, or when startTime's day is
        // before date's day and endTime's day after it, with date serving as the reference for
        // those two checks. E.g. start on day 1, end on day 5: day 3 passes the third clause, day
        // 1 the first, day 6 none. A null date makes the same-day checks false and compares the
        // bounds against now.
        return isTheSameDay(date, startTime) || isTheSameDay(date, endTime) || (isBeforeToday(startTime, date) && isAfterToday(endTime, date));
    }
}
