/*
 * Splits a time span in milliseconds into whole days, hours, minutes and seconds, where each
 * component holds only the remainder left after the larger units.
 */
package com.quaviro.sled.util;

import java.util.Date;

/**
 * 时间距离
 *
 */
public class DateDistance {

	/**
	 * 计算两个日期之间相差的天数、小时、分钟和秒
	 *
	 * @param beginDate
	 * @param endDate
	 * @return long[4]
	 *         long[0]为相差天数
	 *         long[1]为相差小时
	 *         long[2]为相差分钟
	 *         long[3]为相差秒
	 */
	public static long[] getDistanceTimes(Date beginDate, Date endDate) {
		long diff = endDate.getTime() - beginDate.getTime();

        return getDistanceTimes(diff);
	}

    public static long[] getDistanceTimes(long diff) {
        // For 90061000 ms the steps give 1 day, 25-24=1 hour, 1501-1440-60=1 minute and 1 second.
        // Leftover milliseconds are dropped. A negative span gives components that are negative or
        // zero, because long division truncates toward zero.
        long day = diff / (24 * 60 * 60 * 1000);
        long hour = (diff / (60 * 60 * 1000) - day * 24);
        long min = (diff / (60 * 1000) - day * 24 * 60 - hour * 60);
        long sec = (diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);

        long[] times = {day, hour, min, sec};
        return times;
    }
}
